/*
 * Shows the Contact passed as the serializable extra "CONTACT", with its name and labelled details
 * in text views and its phones in a list. Touching a phone row opens the dialer for that phone.
 * The row position is used to look the phone up again in the same contact's phone list.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PointOfInterestDS;

/**
 * Detalle de un contacto de PDI (extra "CONTACT"). Cada teléfono se marca al tocarlo.
 */
public class ContactDetailActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent and read again by onPhoneSelected, so it is kept as a
     * field rather than a local.
     */
    private PointOfInterestDS.Contact _contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactdetail);

        _contact = (PointOfInterestDS.Contact) getIntent().getSerializableExtra("CONTACT");

        setTitle(" Contacto");
        getSupportActionBar().setLogo(R.drawable.ic_person_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((TextView) findViewById(R.id.contactdetail_name)).setText(_contact.getName());
        ((TextView) findViewById(R.id.contactdetail_position)).setText("Puesto: " + _contact.getPosition());
        ((TextView) findViewById(R.id.contactdetail_department)).setText("Departamento: " + _contact.getDepartment());
        ((TextView) findViewById(R.id.contactdetail_email)).setText("Correo: " + _contact.getEmail());
        ((TextView) findViewById(R.id.contactdetail_asistName)).setText("Asistente: " + _contact.getAsistName());
        ((TextView) findViewById(R.id.contactdetail_asisMsg)).setText("Mensaje del asistente: " + _contact.getAsisMsg());
        ((TextView) findViewById(R.id.contactdetail_supervisor)).setText("Supervisor: " + _contact.getSupervisor());
        ((TextView) findViewById(R.id.contactdetail_comments)).setText("Comentarios: " + _contact.getComments());

        // Rows are added in the order of getPhones(), so list position n maps back to
        // getPhones().get(n) in onPhoneSelected.
        ArrayList<String> phones = new ArrayList<>();
        for (PointOfInterestDS.Phone phone : _contact.getPhones()) {
            // Display text joins type, lada and number with separators; for example, type "Móvil",
            // lada "55" and number "1234" give "Móvil: 55 1234".
            phones.add(phone.getType() + ": " + phone.getLada() + " " + phone.getNumber());
        }

        ListView list = (ListView) findViewById(R.id.contactdetail_lvPhones);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, phones));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPhoneSelected(position);
            }
        });
    }

    /**
     * Builds the tel: URI from lada and number with no space between them, so "55" and "1234" give
     * "tel:551234". ACTION_DIAL only fills in the dialer and does not place the call.
     */
    private void onPhoneSelected(int position) {
        PointOfInterestDS.Phone phone = _contact.getPhones().get(position);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.getLada() + phone.getNumber()));
        startActivity(intent);
    }
}
