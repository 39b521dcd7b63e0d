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

        ((TextView) findViewById(R.id.contactdetail_name)).setText(text(_contact.getName()));
        ((TextView) findViewById(R.id.contactdetail_position)).setText("Puesto: " + text(_contact.getPosition()));
        ((TextView) findViewById(R.id.contactdetail_department)).setText("Departamento: " + text(_contact.getDepartment()));
        ((TextView) findViewById(R.id.contactdetail_email)).setText("Correo: " + text(_contact.getEmail()));
        ((TextView) findViewById(R.id.contactdetail_asistName)).setText("Asistente: " + text(_contact.getAsistName()));
        ((TextView) findViewById(R.id.contactdetail_asisMsg)).setText("Mensaje del asistente: " + text(_contact.getAsisMsg()));
        ((TextView) findViewById(R.id.contactdetail_supervisor)).setText("Supervisor: " + text(_contact.getSupervisor()));
        ((TextView) findViewById(R.id.contactdetail_comments)).setText("Comentarios: " + text(_contact.getComments()));

        ArrayList<String> phones = new ArrayList<>();
        for (PointOfInterestDS.Phone phone : _contact.getPhones()) {
            phones.add(text(phone.getType()) + ": " + text(phone.getLada()) + " " + text(phone.getNumber()));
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

    private void onPhoneSelected(int position) {
        PointOfInterestDS.Phone phone = _contact.getPhones().get(position);
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text(phone.getLada()) + text(phone.getNumber())));
        startActivity(intent);
    }

    private String text(String value) {
        return value == null ? "" : value;
    }
}
