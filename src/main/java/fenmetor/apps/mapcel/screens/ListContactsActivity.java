/*
 * Shows the contacts of one point of interest and opens a detail screen for the tapped contact.
 * onCreate reads the id from the "ID" extra (default 0) and loads that record with
 * PointOfInterestDS. It binds its contacts list to ListAdapter and titles the screen with the
 * record's code. A tap looks the contact up by position in the same record and starts
 * ContactDetailActivity with request code 100. Each row shows the name, the position text only
 * when it is non-empty, and only the first phone.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PointOfInterestDS;

public class ListContactsActivity extends AppCompatActivity {

    /**
     * Held so the click handler can look up a contact by list position in the same contacts the
     * adapter shows.
     */
    private PointOfInterestDS.PDI _pdi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_contacts);
        int id = getIntent().getIntExtra("ID", 0);
        PointOfInterestDS ds = new PointOfInterestDS(this);
        // The data source is opened only for this lookup and closed right after; the returned
        // record is used afterwards.
        ds.open();
        _pdi = ds.getPDIById(0, id);
        ds.close();
        ListAdapter adapter = new ListAdapter(this, _pdi.getContacts());
        ListView list = (ListView) findViewById(R.id.lvItems);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onContactSelected(position);
            }
        });
        // The title is set after loading because it includes the record's code.
        setTitle(" Contactos: " + _pdi.getCode());
        getSupportActionBar().setLogo(R.drawable.ic_person_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void onContactSelected(int position) {
        Intent intent = new Intent(this, ContactDetailActivity.class);
        PointOfInterestDS.Contact contact = _pdi.getContacts().get(position);
        // The detail screen receives a serialized copy, not this object.
        intent.putExtra("CONTACT", contact);
        // Request code 100 tags this launch.
        startActivityForResult(intent, 100);
    }

    private static class ListAdapter extends BaseAdapter {

        private final Activity _context;
        private ArrayList<PointOfInterestDS.Contact> _items;

        public ListAdapter(Activity context, ArrayList<PointOfInterestDS.Contact> items) {
            this._context = context;
            this._items = items;
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Object getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return _items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both branches of each check below set text and visibility, so a recycled row never
            // keeps a previous contact's values.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflator = _context.getLayoutInflater();
                view = inflator.inflate(R.layout.item_list_contacts, null);
            }

            PointOfInterestDS.Contact item = _items.get(position);

            TextView lblName = view.findViewById(R.id.lblName);
            TextView lblPuesto = view.findViewById(R.id.lblPuesto);
            TextView lblNumber = view.findViewById(R.id.lblNumber);

            lblName.setText(item.getName());
            // An empty position string hides the label with GONE, which also removes its space
            // from the row.
            if (item.getPosition().length() > 0) {
                lblPuesto.setText(item.getPosition());
                lblPuesto.setVisibility(View.VISIBLE);
            } else {
                lblPuesto.setText("");
                lblPuesto.setVisibility(View.GONE);
            }

            // Only the first phone is shown, as "type: number"; for a phone with type "Home" and
            // number "123" the label reads "Home: 123".
            if (item.getPhones().size() > 0) {
                lblNumber.setText(item.getPhones().get(0).getType() + ": " + item.getPhones().get(0).getNumber());
                lblNumber.setVisibility(View.VISIBLE);
            } else {
                lblNumber.setText("");
                lblNumber.setVisibility(View.GONE);
            }

            return view;
        }
    }

}
