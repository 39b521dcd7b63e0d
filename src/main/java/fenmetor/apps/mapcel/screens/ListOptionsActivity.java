/*
 * Lets the user pick one or several entries from a list of options passed in as JSON, and hands
 * the chosen state back to the caller encoded the same way. onCreate reads the label, the help
 * text, the MULTIPLE flag and the JSON from the launching intent. It decodes them into an
 * OptionsList and gives its items to ListAdapter, which draws either checkbox rows or plain rows
 * and narrows them as the search text changes. In multiple mode ticks go straight onto the items
 * and OK returns them. In single mode a tap marks one item and returns at once.
 */
package fenmetor.apps.mapcel.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.model.OptionsList;

public class ListOptionsActivity extends AppCompatActivity {

    /**
     * Set once from the MULTIPLE extra; it decides the row layout, whether the OK and Cancel
     * buttons are shown, and whether row taps or checkboxes make the choice.
     */
    private boolean _multiple;
    private OptionsList _options;
    private ListAdapter _listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listoptions);

        Intent intent = getIntent();
        String raw = intent.getStringExtra("RAW_ITEMS");
        String name = intent.getStringExtra("NAME");
        String help = intent.getStringExtra("HELP");
        _multiple = intent.getBooleanExtra("MULTIPLE", false);
        // Every exit path sends back this object re-encoded, so it holds the checked state that
        // the caller receives. A recreated screen takes back the ticks made before.
        _options = OptionsList.fromJSON(savedInstanceState != null ? savedInstanceState.getString("RAW_ITEMS") : raw);

        SearchView searchView = (SearchView) findViewById(R.id.svSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke re-runs the filter over the full item list, not over the current
                // result, so deleting characters widens the list again.
                _listAdapter.getItemFilter().filter(s);
                return false;
            }
        });

        // Form fields
        TextView nameLabel = (TextView) findViewById(R.id.lblField);
        TextView helpLabel = (TextView) findViewById(R.id.lblHelp);

        // We show the values
        nameLabel.setText(name);
        helpLabel.setText(help);

        // Buttons
        Button btnOk = (Button) findViewById(R.id.btnOk);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);

        // In single mode the choice is made by tapping a row, so the buttons are hidden instead of
        // wired.
        if (_multiple) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HandleBtnOk();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HandleBtnCancel();
                }
            });

        } else {
            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }

        // The adapter must be assigned here because the search listener above reaches it through
        // this field whenever the query changes.
        _listAdapter = new ListAdapter(this, _multiple, _options.getItems());
        ListView listView = (ListView) findViewById(R.id.lstOptions);
        listView.setAdapter(_listAdapter);
        // In multiple mode no row click listener is set; the choice is made only through each
        // row's checkbox.
        if (!_multiple) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleOptionSelected(position);
                }
            });
        }

        // View configuration
        setTitle(" Opciones");
        getSupportActionBar().setLogo(R.drawable.ic_view_list_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current checked state under the same key that onCreate reads back when a
        // saved state exists.
        outState.putString("RAW_ITEMS", _options.toJson());
    }

    /**
     * position counts rows of the filtered list, and getItem maps it through that list to the
     * right object. For example, with items A, B and C and a search that matches only C, tapping
     * row 0 checks C. Earlier checks are cleared first, so only the tapped item is set by this
     * call.
     */
    private void handleOptionSelected(int position) {
        for (OptionsList.Item item : _options.getItems()) {
            item.setChecked(false);
        }
        _listAdapter.getItem(position).setChecked(true);
        Intent intent = getIntent();
        // The launching intent is reused as the result, so the extras it already carried go back
        // to the caller together with the new RAW_ITEMS.
        intent.putExtra("RAW_ITEMS", _options.toJson());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void HandleBtnOk() {
        Intent intent = getIntent();
        intent.putExtra("RAW_ITEMS", _options.toJson());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void HandleBtnCancel() {
        // No setResult call here, so the caller receives RESULT_CANCELED and none of the ticks.
        finish();
    }

    /**
     * Filtering replaces only _itemsFiltered, while _itemsOriginal stays the full list. Both hold
     * the same Item objects, so checks made under a search remain on the items after the search is
     * cleared. Count, item lookup and row drawing all read the filtered list, not the list handed
     * to the superclass.
     */
    public static class ListAdapter extends ArrayAdapter<OptionsList.Item> implements Filterable {

        private final Activity _context;
        private final ArrayList<OptionsList.Item> _itemsOriginal;
        private ArrayList<OptionsList.Item> _itemsFiltered;
        private ItemFilter _itemFilter;
        private final boolean _multiple;

        public ListAdapter(Activity context, boolean multiple, ArrayList<OptionsList.Item> list) {
            super(context, R.layout.listmultioption_item, list);
            _context = context;
            _itemsOriginal = list;
            _itemsFiltered = list;
            _multiple = multiple;
            _itemFilter = new ItemFilter();
        }

        public static class ViewHolderSimple {
            public TextView TextView;
        }

        public static class ViewHolder {
            public TextView TextView;
            public CheckBox CheckBoxView;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // position indexes the filtered list, matching what getCount and getItem report to the
            // ListView.
            final OptionsList.Item item = _itemsFiltered.get(position);

            if (_multiple) {
                ViewHolder viewHolder = null;

                if (view == null) {
                    LayoutInflater layoutInflater = _context.getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.listmultioption_item, null);

                    viewHolder = new ViewHolder();
                    viewHolder.TextView = (TextView) view.findViewById(R.id.listmultioption_item_label);
                    viewHolder.CheckBoxView = (CheckBox) view.findViewById(R.id.listmultioption_item_check);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // We set the text...
                viewHolder.TextView.setText(item.getDescription());

                final ViewHolder finalViewHolder = viewHolder;
                // The listener is attached before setChecked. On a recycled row the old listener
                // still points at the row's previous position, so setting the box first would
                // write this item's state onto that other item. With the new listener in place,
                // setChecked only writes the item's own value back.
                viewHolder.CheckBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        _itemsFiltered.get(position).setChecked(finalViewHolder.CheckBoxView.isChecked());
                    }
                });
                viewHolder.CheckBoxView.setChecked(item.isChecked());

            } else {
                ViewHolderSimple viewHolderSimple = null;

                if (view == null) {
                    LayoutInflater layoutInflater = _context.getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.listmultioption_simple, null);

                    viewHolderSimple = new ViewHolderSimple();
                    viewHolderSimple.TextView = (TextView) view.findViewById(R.id.listmultioption_item_label);

                    view.setTag(viewHolderSimple);
                } else {
                    viewHolderSimple = (ViewHolderSimple) view.getTag();
                }

                // We set the text...
                viewHolderSimple.TextView.setText(item.getDescription());

                // Single mode has no checkbox, so the chosen item is marked by drawing its text in
                // the accent colour.
                if (item.isChecked()) {
                    viewHolderSimple.TextView.setTextColor(_context.getResources().getColor(R.color.accent));
                } else {
                    viewHolderSimple.TextView.setTextColor(_context.getResources().getColor(R.color.primary_text));
                }

            }

            return view;
        }

        public ItemFilter getItemFilter()
        {
            return _itemFilter;
        }

        @Override
        public int getCount() {
            return _itemsFiltered.size();
        }

        @Override
        public OptionsList.Item getItem(int position)
        {
            return _itemsFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the filter changes the
            // list.
            return position;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test on the description; for example,
                // the query "ca" keeps "Casa" and "Barca". This method builds a new list without
                // touching the adapter's fields, and publishResults is where the swap happens.
                String filterString = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();
                ArrayList<OptionsList.Item> originalItems = _itemsOriginal;
                int count = originalItems.size();
                ArrayList<OptionsList.Item> filteredItems = new ArrayList<>(count);
                OptionsList.Item filterableItem;
                for (int index = 0; index < count; index++) {
                    filterableItem = originalItems.get(index);
                    if (filterableItem.getDescription().toLowerCase().contains(filterString)) {
                        filteredItems.add(filterableItem);
                    }
                }
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the reference rather than editing a list in place leaves
                // _itemsOriginal whole for the next query.
                _itemsFiltered = (ArrayList<OptionsList.Item>) results.values;
                notifyDataSetChanged();
            }
        }

    }
}
