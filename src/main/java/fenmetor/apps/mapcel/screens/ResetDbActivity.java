/*
 * Asks for confirmation as soon as the screen opens; Yes runs HandleReset and No closes the
 * screen. HandleReset deletes the local databases of DataSentDS, PointOfInterestDS and
 * PrecaptureDS, sets CATPDI_CURRENT_CATEGORY back to 0, logs the reset and shows a message whose
 * OK closes the screen.
 */
package fenmetor.apps.mapcel.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.Logger;
import fenmetor.apps.mapcel.model.DataSentDS;
import fenmetor.apps.mapcel.model.PointOfInterestDS;
import fenmetor.apps.mapcel.model.PrecaptureDS;

/**
 * Reinicia (borra) las bases de datos locales: registros enviados, PDIs y folios, previa confirmación.
 */
public class ResetDbActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetdb);

        setTitle(" Reiniciar bases de datos");
        getSupportActionBar().setLogo(R.mipmap.gear_big);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so Back or a touch outside cannot dismiss it; one of the two buttons
        // must be pressed.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Atención!");
        alertDialog.setMessage("¿Está seguro de que desea reiniciar las bases de datos? Se borrarán los registros de eventos enviados, los PDIs y los folios guardados en el equipo.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                HandleReset();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    private void HandleReset() {
        // Deletes by file name through the Context, so no store has to be opened first; each
        // call's boolean result is ignored and the flow continues either way.
        deleteDatabase(DataSentDS.DATABASE_NAME);
        deleteDatabase(PointOfInterestDS.DATABASE_NAME);
        deleteDatabase(PrecaptureDS.DATABASE_NAME);
        // The saved category index is reset along with the data, so it does not keep a value
        // chosen among the deleted PDIs.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("CATPDI_CURRENT_CATEGORY", 0).apply();
        Logger.AppendLog("LOCAL DATABASES RESET");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Bases de datos reiniciadas.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }
}
