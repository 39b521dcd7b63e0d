/*
 * Converts a list of options between a JSON array of objects with value, description and checked
 * fields and a list of Item objects. Both directions log failures through Logger instead of
 * throwing, so callers still get a result back.
 */
package fenmetor.apps.mapcel.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

public class OptionsList {

    private ArrayList<Item> _items = new ArrayList<>();

    public ArrayList<Item> getItems() {
        return _items;
    }

    /**
     * Each array element must be an object; missing keys default to "" or false. Any exception,
     * such as malformed JSON or a non-object element, stops parsing and leaves the items read
     * before it.
     */
    public static OptionsList fromJSON(String raw) {
        OptionsList list = new OptionsList();
        try {
            JSONArray items = new JSONArray(raw);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                list._items.add(new Item(item.optString("value", ""), item.optString("description", ""),
                        item.optBoolean("checked", false)));
            }
        } catch (Exception e) {
            Logger.e("OPTIONS", "Cannot parse options JSON. Error: " + e.getMessage());
        }
        return list;
    }

    /**
     * Writes the items in list order; on an error the array holds the items written so far.
     */
    public String toJson() {
        JSONArray items = new JSONArray();
        try {
            for (Item item : _items) {
                JSONObject obj = new JSONObject();
                obj.put("value", item.getValue());
                obj.put("description", item.getDescription());
                obj.put("checked", item.isChecked());
                items.put(obj);
            }
        } catch (Exception e) {
            Logger.e("OPTIONS", "Cannot write options JSON. Error: " + e.getMessage());
        }
        return items.toString();
    }

    /**
     * Value and description are fixed after construction; only checked can change.
     */
    public static class Item {

        private String _value;
        private String _description;
        private boolean _checked;

        public Item(String value, String description, boolean checked) {
            _value = value;
            _description = description;
            _checked = checked;
        }

        public String getValue() {
            return _value;
        }

        public String getDescription() {
            return _description;
        }

        public boolean isChecked() {
            return _checked;
        }

        public void setChecked(boolean value) {
            _checked = value;
        }
    }
}
