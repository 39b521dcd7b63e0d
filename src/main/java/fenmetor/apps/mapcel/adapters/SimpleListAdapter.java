/*
 * Wraps a string list in an ArrayAdapter that draws each entry with the platform's one-line
 * spinner item layout.
 */
package fenmetor.apps.mapcel.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Spinner adapter of plain strings.
 */
public class SimpleListAdapter extends ArrayAdapter<String> {

    public SimpleListAdapter(Context context, ArrayList<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }
}
