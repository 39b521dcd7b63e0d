/*
 * Lists the point-of-interest categories, followed by an extra "all categories" row with id 0, and
 * lets the user pick one; the choice is saved under the shared preference key
 * "CATPDI_CURRENT_CATEGORY". onCreate loads the categories from PointOfInterestDS, appends the
 * id-0 row and binds ListAdapter. It then checks the row whose id equals the saved id. A tap
 * updates _selected and the preference, and shows the reset action only when a real category is
 * chosen. Confirming that action resets the category in the data source, then reloads the counts
 * into the adapter's own list.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.PointOfInterestDS;

/**
 * Actividad para la gestión de categorías.
 */
public class ListCategoriesActivity extends AppCompatActivity {

    /**
     * Id of the chosen category, where 0 means all categories; the reset action and its visibility
     * both depend on it.
     */
    private int _selected;
    /**
     * Kept from onCreateOptionsMenu so handleCategorySelected can toggle the reset item; it stays
     * null until the menu has been created.
     */
    private Menu _menu;
    private ArrayList<PointOfInterestDS.Category> _categories;
    private ListAdapter _adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_categories);
        setTitle(" Categorías PDI");
        getSupportActionBar().setLogo(R.mipmap.contacts_list);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no stored value the default 0 selects the "all categories" row.
        _selected = pref.getInt("CATPDI_CURRENT_CATEGORY", 0);

        PointOfInterestDS ds = new PointOfInterestDS(this);
        ds.open();
        _categories = ds.getCategories();
        ds.close();

        PointOfInterestDS.Category all = new PointOfInterestDS.Category();
        all.setId(0);
        all.setName("Todas las categorías");
        // The row is appended, so "all categories" is always last in the list.
        _categories.add(all);

        _adapter = new ListAdapter(this, _categories);
        ListView list = (ListView) findViewById(R.id.lvCategories);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleCategorySelected(position);
            }
        });

        // Marks the row whose id matches the saved one; if the saved id matches no loaded
        // category, no row is checked.
        for (int i = 0; i < _categories.size(); i++) {
            if (_categories.get(i).getId() == _selected) {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listcategories, menu);
        _menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on each menu preparation, so the reset action stays hidden while the id-0 row is
        // selected.
        if (_selected == 0) {
            menu.findItem(R.id.mnResetProcessed).setVisible(false);
        } else {
            menu.findItem(R.id.mnResetProcessed).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnResetProcessed) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage("¿Está seguro de que desea marcar como no visitados a todos los PDIs de la categoría actual?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Reiniciar", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetCategory();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            alertDialog.show();
        }
        return true;
    }

    /**
     * Guarda la elección del usuario.
     * @param position Posición en la lista del elemento seleccionado
     */
    private void handleCategorySelected(int position) {
        PointOfInterestDS.Category selected = _categories.get(position);
        _selected = selected.getId();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("CATPDI_CURRENT_CATEGORY", selected.getId());
        // commit writes synchronously, so the choice is already stored when the next screen reads
        // the preference.
        edit.commit();
        if (_selected == 0) {
            _menu.findItem(R.id.mnResetProcessed).setVisible(false);
        } else {
            _menu.findItem(R.id.mnResetProcessed).setVisible(true);
        }
    }

    /**
     * Marca todos los pdis de esta categoría como no procesados.
     */
    private void resetCategory() {
        // With id 0 there is no single category to reset, so nothing happens.
        if (_selected != 0) {
            PointOfInterestDS ds = new PointOfInterestDS(this);
            ds.open();
            ds.resetCategory(_selected);
            // Reloads after the reset so the visited counts shown for every category reflect the
            // change.
            _categories = ds.getCategories();
            ds.close();

            PointOfInterestDS.Category all = new PointOfInterestDS.Category();
            all.setId(0);
            all.setName("Todas las categorías");
            _categories.add(all);
            // The adapter still holds the list object passed in onCreate, not the newly fetched
            // one, so that list is cleared and refilled in place before notifying.
            _adapter.getItems().clear();
            _adapter.getItems().addAll(_categories);
            _adapter.notifyDataSetChanged();

        }
    }

    /**
     *  Clase de adaptador para la lista de categorías.
     */
    public class ListAdapter extends BaseAdapter {

        private final Activity _context;
        public final ArrayList<PointOfInterestDS.Category> _items;

        public ArrayList<PointOfInterestDS.Category> getItems() {
            return _items;
        }

        public ListAdapter(Activity context, ArrayList<PointOfInterestDS.Category> items) {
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
            // Returns the category id rather than the position, so the "all categories" row has id
            // 0.
            return _items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflator = _context.getLayoutInflater();
                view = inflator.inflate(R.layout.item_category_choice, null);
            }
            PointOfInterestDS.Category item = _items.get(position);
            TextView text1 = (TextView) view.findViewById(R.id.text1);
            TextView text2 = (TextView) view.findViewById(R.id.text2);

            text1.setText(item.getName());
            // For the id-0 row the counter line is blank; otherwise a category with
            // getTotalProcessed 3 and 10 entries in getPdis shows "Visitados: 3/10".
            if (item.getId() != 0) {
                text2.setText("Visitados: " + String.valueOf(item.getTotalProcessed()) + "/" + item.getPdis().size());
            } else {
                text2.setText("");
            }
            return view;
        }
    }

}
