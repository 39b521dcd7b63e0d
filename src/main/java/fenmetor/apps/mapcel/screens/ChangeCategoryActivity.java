/*
 * Lists point-of-interest categories read from PointOfInterestDS, plus an extra "all categories"
 * entry, and returns the tapped category's id as "SELECTED" with RESULT_OK. The adapter holds the
 * same _categories list, so a tapped position maps directly onto it, appended entry included.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class ChangeCategoryActivity extends AppCompatActivity {

    ArrayList<PointOfInterestDS.Category> _categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_category);
        setTitle(" Categorías PDI");
        getSupportActionBar().setLogo(R.mipmap.contacts_list);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        PointOfInterestDS dataSource = new PointOfInterestDS(this);
        // The data source is open only long enough to load the categories.
        dataSource.open();
        _categories = dataSource.getCategories();
        dataSource.close();

        // The extra entry uses id 0 and is appended last, so it is the final row; the adapter
        // treats any id 0 as this entry.
        PointOfInterestDS.Category cat = new PointOfInterestDS.Category();
        cat.setId(0);
        cat.setName("Todas las categorías");
        _categories.add(cat);

        ListAdapter adapter = new ListAdapter(this, _categories);

        ListView listView = (ListView) findViewById(R.id.lvItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                handleItemSelected(position);
            }
        });
    }

    public void handleItemSelected(int position) {

        Intent intent = this.getIntent();
        // The position indexes _categories directly because the adapter shows the same list in the
        // same order; choosing the last row returns 0.
        intent.putExtra("SELECTED", _categories.get(position).getId());

        setResult(RESULT_OK, intent);
        finish();
    }

    public static class ListAdapter extends BaseAdapter {

        private final Activity _context;
        private ArrayList<PointOfInterestDS.Category> _items;

        public ListAdapter(Activity context, ArrayList<PointOfInterestDS.Category> items) {
            _context = context;
            _items = items;
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Object getItem(int i) {
            return _items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the category id, so the appended entry reports 0.
            return _items.get(i).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are reused, so both branches below set the secondary text and its visibility
            // instead of relying on the inflated defaults.
            if (convertView == null)
                convertView = _context.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, null);

            PointOfInterestDS.Category item = _items.get(position);

            TextView textField = (TextView) convertView.findViewById(android.R.id.text1);
            TextView textSecondary = (TextView) convertView.findViewById(android.R.id.text2);

            textField.setText(item.getName());

            if(item.getId() != 0) {
                // For example, a category with 3 processed out of 5 points shows "Visitados: 3/5".
                textSecondary.setText("Visitados: " + item.getTotalProcessed() + "/" + item.getPdis().size());
                textSecondary.setVisibility(View.VISIBLE);
            }
            else {
                textSecondary.setText("");
                textSecondary.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
