/*
 * Shows one point of interest read from PointOfInterestDS by the int extra "ID": its fixed fields,
 * the non-empty free fields A1 to A5 and F1 to F4, and two buttons. The contacts button opens
 * ListContactsActivity for the same PDI, and the map button sends a geo: URI to whatever app
 * handles it. Each button is hidden when it has nothing to show. When no PDI is found, a message
 * closes the screen instead.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.Locale;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PointOfInterestDS;

/**
 * Detalle de un PDI (extra "ID") tal como lo guardó la sincronización, con acceso a sus contactos y
 * al mapa.
 */
public class PDIDetailActivity extends AppCompatActivity {

    private PointOfInterestDS.PDI _pdi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdidetail);

        getSupportActionBar().setLogo(R.mipmap.contacts_list);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A missing extra gives 0, which is passed to the lookup like any other id; the store is
        // opened only for this one read and closed right after.
        int id = getIntent().getIntExtra("ID", 0);
        PointOfInterestDS ds = new PointOfInterestDS(this);
        ds.open();
        _pdi = ds.getPDIById(0, id);
        ds.close();

        // Everything below depends on _pdi, so the method returns before any view is filled; the
        // screen stays open behind the dialog until OK calls finish.
        if (_pdi == null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("PDI no encontrado.");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();
            return;
        }

        // The amounts below use Locale.US and two decimals, so 1234.5 shows as "1234.50" whatever
        // the device language.
        setTitle(" PDI: " + _pdi.getCode());

        ((TextView) findViewById(R.id.pdidetail_code)).setText("Clave: " + _pdi.getCode());
        ((TextView) findViewById(R.id.pdidetail_name)).setText(_pdi.getName());
        ((TextView) findViewById(R.id.pdidetail_address)).setText("Dirección: " + _pdi.getAddress());
        ((TextView) findViewById(R.id.pdidetail_exactitud)).setText("Exactitud de la dirección: " + getDirExactitud(_pdi.getDirExactitud()));
        ((TextView) findViewById(R.id.pdidetail_comments)).setText("Comentarios: " + _pdi.getComments());
        ((TextView) findViewById(R.id.pdidetail_email)).setText("Correo: " + _pdi.getEmail());
        ((TextView) findViewById(R.id.pdidetail_url)).setText("URL: " + _pdi.getURL());
        ((TextView) findViewById(R.id.pdidetail_lastVisited)).setText("Última visita: " + _pdi.getLastVisited());
        ((TextView) findViewById(R.id.pdidetail_lastTrans)).setText("Última transacción: " + _pdi.getLastTrans());
        ((TextView) findViewById(R.id.pdidetail_lastQuantity)).setText(String.format(Locale.US, "Última cantidad: %.2f", _pdi.getLastQuantity()));
        ((TextView) findViewById(R.id.pdidetail_lastTotal)).setText(String.format(Locale.US, "Último total: %.2f", _pdi.getLastTotal()));
        ((TextView) findViewById(R.id.pdidetail_saldo)).setText(String.format(Locale.US, "Saldo: %.2f", _pdi.getSaldo()));
        ((TextView) findViewById(R.id.pdidetail_status)).setText("Estatus: " + _pdi.getStatus());
        ((TextView) findViewById(R.id.pdidetail_asignado)).setText("Asignado: " + _pdi.getAsignado());

        // Sólo los campos libres que tienen valor.
        LinearLayout pnlFree = (LinearLayout) findViewById(R.id.pdidetail_pnlFree);
        // names and values are parallel arrays matched by index, so a new free field needs an
        // entry at the same position in both. For example, A2 = "Norte" adds a line "A2: Norte",
        // while an empty value adds nothing.
        String[] names = {"A1", "A2", "A3", "A4", "A5", "F1", "F2", "F3", "F4"};
        String[] values = {_pdi.getA1(), _pdi.getA2(), _pdi.getA3(), _pdi.getA4(), _pdi.getA5(),
                _pdi.getF1(), _pdi.getF2(), _pdi.getF3(), _pdi.getF4()};
        for (int i = 0; i < names.length; i++) {
            if (values[i].length() > 0) {
                TextView field = new TextView(this);
                field.setText(names[i] + ": " + values[i]);
                pnlFree.addView(field);
            }
        }

        Button btnContacts = (Button) findViewById(R.id.pdidetail_btnContacts);
        // With an empty contact list the button is removed from the layout (GONE) rather than left
        // without a listener.
        if (_pdi.getContacts().size() > 0) {
            btnContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PDIDetailActivity.this, ListContactsActivity.class);
                    intent.putExtra("ID", _pdi.getId());
                    startActivity(intent);
                }
            });
        } else {
            btnContacts.setVisibility(View.GONE);
        }

        Button btnMap = (Button) findViewById(R.id.pdidetail_btnMap);
        // Both coordinates must be non-zero, so a PDI never geolocated (0,0), or one with either
        // axis at exactly 0, gets no map button.
        if (_pdi.getLatitude() != 0 && _pdi.getLongitude() != 0) {
            btnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Igual que ListPDIsActivity: Locale.ENGLISH para el punto decimal y el nombre
                    // codificado dentro de la consulta.
                    String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(%s)",
                            _pdi.getLatitude(), _pdi.getLongitude(), _pdi.getLatitude(),
                            _pdi.getLongitude(), URLEncoder.encode(_pdi.getName()));
                    // %f writes six decimals, e.g. latitude 19.5 becomes "19.500000". URLEncoder
                    // turns a name like "Casa Azul" into "Casa+Azul" so it fits the label in
                    // parentheses.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                    startActivity(intent);
                }
            });
        } else {
            btnMap.setVisibility(View.GONE);
        }
    }

    /**
     * Los mismos códigos que muestra el listado de PDIs: 1 a 9, cualquier otro valor es "NC".
     */
    private String getDirExactitud(int dirExactitud) {
        // Plain lookup from the stored integer code to its label, e.g. 4 gives "CVP"; 0, negative
        // values and anything above 9 fall through to the default.
        if (dirExactitud == 1) return "CF";
        else if (dirExactitud == 2) return "CV";
        else if (dirExactitud == 3) return "CA";
        else if (dirExactitud == 4) return "CVP";
        else if (dirExactitud == 5) return "CVC";
        else if (dirExactitud == 6) return "CVA";
        else if (dirExactitud == 7) return "BAP";
        else if (dirExactitud == 8) return "BAC";
        else if (dirExactitud == 9) return "BAA";

        return "NC";
    }
}
