/*
 * Feeds a ListView from a list of MenuListItem, inflating item_menu_list only when no recycled row
 * is offered and filling its icon and name from the item at that position. Each item also carries
 * an activity number that the adapter never reads; callers get it back through getItem.
 */
package fenmetor.apps.mapcel.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fenmetor.apps.mapcel.R;

/**
 * Rows of icon + name for the menu lists of MainActivity and NewActivity.
 */
public class MenuListAdapter extends BaseAdapter {

    private final Activity _context;
    /**
     * The caller's list is held as given, so later changes to it show once the view refreshes.
     */
    private ArrayList<MenuListItem> _items;

    public MenuListAdapter(Activity context, ArrayList<MenuListItem> items) {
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
        // The position doubles as the id, so an id follows the row, not the item, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row already holds both views and only needs rebinding.
        if (view == null) {
            LayoutInflater inflator = _context.getLayoutInflater();
            view = inflator.inflate(R.layout.item_menu_list, parent, false);
        }

        MenuListItem item = _items.get(position);

        ImageView imgIcon = view.findViewById(R.id.menulist_icon);
        TextView lblName = view.findViewById(R.id.menulist_name);

        imgIcon.setImageResource(item.getImage());
        lblName.setText(item.getName());

        return view;
    }

    /**
     * Holder of a display name, a drawable resource id and an activity number that has no setter.
     */
    public static class MenuListItem {
        private String _name;
        private int _image;
        private int _activity;

        public MenuListItem(String name, int image, int activity) {
            _name = name;
            _image = image;
            _activity = activity;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public int getImage() {
            return _image;
        }

        public void setImage(int image) {
            _image = image;
        }

        public int getActivity() {
            return _activity;
        }
    }
}
