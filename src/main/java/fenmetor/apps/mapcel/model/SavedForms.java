/*
 * Keeps a list of form entries, each an id, a version text and a used flag, and persists the whole
 * object with Java serialization to a file in the app's private files directory. Load rebuilds it,
 * callers change the items and flags, and Save writes it back over the previous file.
 */
package fenmetor.apps.mapcel.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

public class SavedForms implements Serializable {

    private static final String FILE_NAME = "forms.bin";

    private ArrayList<Item> _forms = new ArrayList<>();

    public ArrayList<Item> getForms() {
        return _forms;
    }

    public void ResetUsed() {
        // Clears every used flag in place; the change lasts across restarts only if Save is called
        // afterwards.
        for (Item item : _forms) {
            item.setUsed(false);
        }
    }

    public static SavedForms Load(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing file, an unreadable file or a class mismatch all end in a fresh empty
        // instance, so callers never get null.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (SavedForms) in.readObject();
            } catch (Exception e) {
                Logger.e("FORMS", "Cannot read saved forms. Error: " + e.toString());
            }
        }
        return new SavedForms();
    }

    public void Save(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // Write errors are only logged, so the caller cannot tell whether the file was saved.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (Exception e) {
            Logger.e("FORMS", "Cannot save saved forms. Error: " + e.toString());
        }
    }

    /**
     * Must stay Serializable because the items are written as part of the outer object.
     */
    public static class Item implements Serializable {

        private int _id;
        private String _version;
        private boolean _used;

        public Item(int id, String version, boolean used) {
            _id = id;
            _version = version;
            _used = used;
        }

        public int getId() {
            return _id;
        }

        public String getVersion() {
            return _version;
        }

        public boolean getUsed() {
            return _used;
        }

        public void setUsed(boolean value) {
            _used = value;
        }
    }
}
