/*
 * Shows a numbered list of pages and returns the tapped one to the caller. onCreate builds one
 * label per page from the TOTAL_PAGES extra and the adapter draws them. A tap stores the row index
 * as SELECTED_PAGE and finishes with RESULT_OK.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;

public class ListPagesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listpages);

        Intent intent = getIntent();

        // A missing extra gives 0, which leaves the list empty.
        int totalPages = intent.getIntExtra("TOTAL_PAGES", 0);
        ArrayList<String> pages = new ArrayList<>();

        for (int i = 0; i < totalPages; i++) {
            // Labels count from 1 while the returned index counts from 0. With TOTAL_PAGES 3 the
            // rows read Página 1 to Página 3, and tapping Página 2 returns 1.
            pages.add("Página " + (i + 1));
        }

        // Creating the list adapter
        ListAdapter listAdapter = new ListAdapter(this, pages);

        // Data list
        ListView lstOptions = (ListView) findViewById(R.id.listpages_optionlist);
        lstOptions.setAdapter(listAdapter);

        lstOptions.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SelectPage(i);
            }
        });

        // View configuration
        setTitle(" Páginas");
        getSupportActionBar().setLogo(R.drawable.ic_view_list_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void SelectPage(int page) {
        // The launching intent goes back as the result, carrying its own extras along with
        // SELECTED_PAGE.
        Intent intent = getIntent();
        intent.putExtra("SELECTED_PAGE", page);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static class ListAdapter extends ArrayAdapter<String> {

        private final Activity _context;
        private final ArrayList<String> _items;

        public ListAdapter(Activity context, ArrayList<String> list) {
            super(context, R.layout.listpages_item, list);
            _context = context;
            _items = list;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused as they are, and only their label text is replaced.
            if (view == null) {
                LayoutInflater inflater = _context.getLayoutInflater();
                view = inflater.inflate(R.layout.listpages_item, null);
            }

            String page = _items.get(position);

            if (page != null) {
                TextView txt = (TextView) view.findViewById(R.id.listpageslayout_label);
                txt.setText(page);
            }

            return view;
        }
    }
}
