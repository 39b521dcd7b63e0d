/*
 * Stores precaptured folios in one SQLite table, each row holding the folio's fields plus its
 * free-form values serialized as JSON text in a single column. open() must run before any other
 * call, because every read and write goes through the database it obtains, and close() releases
 * it. insert writes a Folio, the getters rebuild Folio objects through the shared query routine in
 * ord then id order, and the other methods change the active and sent flags, change the order or
 * purge rows. A folio normally goes from active and unsent, to sent, to inactive, and finally to
 * deletion once it is old enough.
 */
package fenmetor.apps.mapcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import fenmetor.apps.mapcel.logic.Logger;

/**
 * Precaptured folios: forms partly filled by the company for a PDI, to be completed on site.
 */
public class PrecaptureDS {

    public static final String DATABASE_NAME = "precapture.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Column order here is the contract for query(), which reads each field by its position in
     * this list, so reordering or inserting a name shifts every index there.
     */
    private static final String COLUMNS = "id, ord, form_id, form_name, pdi_code, pdi_name, pdi_latitude, "
            + "pdi_longitude, vals, active, sent, date";

    private final DBHelper _helper;
    /**
     * Null until open() runs; all data methods use it directly.
     */
    private SQLiteDatabase _db;

    public PrecaptureDS(Context context) {
        _helper = new DBHelper(context);
    }

    public void open() {
        _db = _helper.getWritableDatabase();
    }

    public void close() {
        _helper.close();
    }

    /**
     * A folio whose id is already stored is left as it is.
     */
    public void insert(Folio folio) {
        // Values go into a JSON object so the whole map fits in the single vals text column; if a
        // put fails, the error is logged and whatever was added so far is still stored.
        JSONObject vals = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : folio.getValues().entrySet()) {
                vals.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Logger.e("PRECAPTURE", "Cannot write folio values. Error: " + e.getMessage());
        }

        ContentValues values = new ContentValues();
        values.put("id", folio.getId());
        values.put("ord", folio.getOrder());
        values.put("form_id", folio.getFormId());
        values.put("form_name", folio.getFormName());
        values.put("pdi_code", folio.getPdiCode());
        values.put("pdi_name", folio.getPdiName());
        values.put("pdi_latitude", folio.getPdiLatitude());
        values.put("pdi_longitude", folio.getPdiLongitude());
        values.put("vals", vals.toString());
        values.put("active", folio.isActive() ? 1 : 0);
        values.put("sent", folio.isSent() ? 1 : 0);
        // A zero date means none was set, so the insert time is used; this stamp is what
        // deleteInactiveFoliosOlderThan later compares against.
        values.put("date", folio.getDate() != 0 ? folio.getDate() : System.currentTimeMillis());
        // With id as primary key, CONFLICT_IGNORE turns a repeated insert of the same id into a
        // silent no-op, so the stored order, flags and values are not overwritten.
        _db.insertWithOnConflict("folios", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Folio> getActiveFolios() {
        // Returns only folios still pending: active and not yet sent.
        return query("active = 1 AND sent = 0", null);
    }

    public ArrayList<Folio> getFoliosByPdi(String code) {
        return query("pdi_code = ?", new String[]{code});
    }

    public Folio getFolio(long id) {
        ArrayList<Folio> folios = query("id = ?", new String[]{String.valueOf(id)});
        // Returns null when no row has that id; at most one can, since id is the primary key.
        return folios.size() > 0 ? folios.get(0) : null;
    }

    /**
     * A folio not sent yet is deleted; a sent one is only marked inactive.
     */
    public void deleteIfNotSent(long id) {
        String[] args = new String[]{String.valueOf(id)};
        // Deleting first leaves the update below to touch only a row that survived, which must be
        // a sent one; for an unsent folio the update then matches nothing.
        _db.delete("folios", "id = ? AND sent = 0", args);
        ContentValues values = new ContentValues();
        values.put("active", 0);
        _db.update("folios", values, "id = ?", args);
    }

    public void setFolioOrder(long id, int order) {
        ContentValues values = new ContentValues();
        values.put("ord", order);
        _db.update("folios", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void setSent(long id) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        _db.update("folios", values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteInactiveFoliosOlderThan(int days) {
        // The 24L makes the product long, so a large day count does not overflow int; for 7 days
        // the limit is now minus 604,800,000 ms. Only inactive rows older than that are removed,
        // so active folios stay whatever their age.
        long limit = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        _db.delete("folios", "active = 0 AND date < ?", new String[]{String.valueOf(limit)});
    }

    private ArrayList<Folio> query(String where, String[] args) {
        ArrayList<Folio> folios = new ArrayList<>();
        // The where text is spliced in as given, so the callers pass fixed SQL with ? placeholders
        // and put the values in args; ordering by ord and then id keeps rows with equal ord in a
        // stable order.
        Cursor c = _db.rawQuery("SELECT " + COLUMNS + " FROM folios WHERE " + where + " ORDER BY ord, id", args);
        while (c.moveToNext()) {
            Folio folio = new Folio();
            folio.setId(c.getLong(0));
            folio.setOrder(c.getInt(1));
            folio.setFormId(c.getInt(2));
            folio.setFormName(c.getString(3));
            folio.setPdiCode(c.getString(4));
            folio.setPdiName(c.getString(5));
            folio.setPdiLatitude(c.getDouble(6));
            folio.setPdiLongitude(c.getDouble(7));
            // A vals text that does not parse is logged and the folio is still returned, holding
            // only the values read before the failure.
            try {
                JSONObject vals = new JSONObject(c.getString(8));
                Iterator<String> keys = vals.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    folio.getValues().put(key, vals.getString(key));
                }
            } catch (Exception e) {
                Logger.e("PRECAPTURE", "Cannot read folio values. Error: " + e.getMessage());
            }
            folio.setActive(c.getInt(9) != 0);
            folio.setSent(c.getInt(10) != 0);
            folio.setDate(c.getLong(11));
            folios.add(folio);
        }
        // Closed only after the loop has built every folio, so nothing reads the cursor
        // afterwards.
        c.close();
        return folios;
    }

    public static class Folio {

        private long _id;
        private int _order;
        private int _formId;
        /**
         * Strings default to empty and _active to true, so a Folio built without setters is stored
         * as an active, unsent folio with blank names.
         */
        private String _formName = "";
        private String _pdiCode = "";
        private String _pdiName = "";
        private double _pdiLatitude;
        private double _pdiLongitude;
        private boolean _active = true;
        private boolean _sent;
        private long _date;
        /**
         * Returned directly by getValues(), so callers and query() fill this map in place;
         * LinkedHashMap keeps insertion order, which is the order insert() writes the keys into
         * the JSON.
         */
        private LinkedHashMap<String, String> _values = new LinkedHashMap<>();

        public long getId() {
            return _id;
        }

        public void setId(long value) {
            _id = value;
        }

        public int getOrder() {
            return _order;
        }

        public void setOrder(int value) {
            _order = value;
        }

        public int getFormId() {
            return _formId;
        }

        public void setFormId(int value) {
            _formId = value;
        }

        public String getFormName() {
            return _formName;
        }

        public void setFormName(String value) {
            _formName = value;
        }

        public String getPdiCode() {
            return _pdiCode;
        }

        public void setPdiCode(String value) {
            _pdiCode = value;
        }

        public String getPdiName() {
            return _pdiName;
        }

        public void setPdiName(String value) {
            _pdiName = value;
        }

        public double getPdiLatitude() {
            return _pdiLatitude;
        }

        public void setPdiLatitude(double value) {
            _pdiLatitude = value;
        }

        public double getPdiLongitude() {
            return _pdiLongitude;
        }

        public void setPdiLongitude(double value) {
            _pdiLongitude = value;
        }

        public boolean isActive() {
            return _active;
        }

        public void setActive(boolean value) {
            _active = value;
        }

        public boolean isSent() {
            return _sent;
        }

        public void setSent(boolean value) {
            _sent = value;
        }

        public long getDate() {
            return _date;
        }

        public void setDate(long value) {
            _date = value;
        }

        public LinkedHashMap<String, String> getValues() {
            return _values;
        }
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is an INTEGER PRIMARY KEY, which SQLite treats as the row id, so the folio ids
            // supplied by insert() are unique per row.
            db.execSQL("CREATE TABLE folios (id INTEGER PRIMARY KEY, ord INTEGER, form_id INTEGER, form_name TEXT, "
                    + "pdi_code TEXT, pdi_name TEXT, pdi_latitude REAL, pdi_longitude REAL, vals TEXT, "
                    + "active INTEGER, sent INTEGER, date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
