/*
 * Keeps a SQLite log of outgoing records in one datasent table and maps its rows to and from
 * DataSent objects. Open must be called before any other method, because every query and write
 * goes through _db, which stays null until then; Close releases the connection through the helper.
 * Writes build ContentValues and store Boolean flags as 0/1 integers; reads go through the single
 * query method, which turns each row back into a DataSent with flags as booleans. Flags are later
 * changed one row at a time by id, or in bulk by record number for closing events and form
 * external data.
 */
package fenmetor.apps.mapcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One record per event (type 0) or form (type 1) sent or queued to send.
 */
public class DataSentDS {

    public static final String DATABASE_NAME = "datasent.db";
    private static final int DATABASE_VERSION = 1;
    private static final int PURGE_DAYS = 30;
    /**
     * Shared ordering for list queries: latest date first, ties broken by the higher,
     * later-inserted autoincrement id.
     */
    private static final String NEWEST_FIRST = "date DESC, id DESC";

    /**
     * The order here fixes the cursor indexes read in query: index 0 is id and index 18 is
     * posible_error. Adding or moving a column means updating both this list and those indexes.
     */
    private static final String COLUMNS = "id, type, event, number, pdi, date, pos_date, pos_hdop, pos_latitude, "
            + "pos_longitude, form_name, raw_data, raw_images, fld_relation, external_data, sent, closed, corrupt, "
            + "posible_error";

    private final DBHelper _helper;
    /**
     * Null until Open; every data method dereferences it.
     */
    private SQLiteDatabase _db;

    public DataSentDS(Context context) {
        _helper = new DBHelper(context);
    }

    public void Open() {
        _db = _helper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database returned by getWritableDatabase, so Open must be
     * called again before further use.
     */
    public void Close() {
        _helper.close();
    }

    public void PurgeOldRecords() {
        // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, more than Integer.MAX_VALUE
        // (2,147,483,647), so the 24L makes the product long and avoids int overflow. Rows whose
        // date is older than this cutoff are deleted.
        long limit = System.currentTimeMillis() - PURGE_DAYS * 24L * 60 * 60 * 1000;
        _db.delete("datasent", "date < ?", new String[]{String.valueOf(limit)});
    }

    public ArrayList<DataSent> getAll() {
        return query(null, null, NEWEST_FIRST);
    }

    /**
     * Includes both events and forms whose sent flag is 0.
     */
    public ArrayList<DataSent> getNoSent() {
        return query("sent = 0", null, NEWEST_FIRST);
    }

    /**
     * Only events not yet closed; forms never appear here.
     */
    public ArrayList<DataSent> getNoClosed() {
        return query("type = 0 AND closed = 0", null, NEWEST_FIRST);
    }

    public ArrayList<DataSent> getCorrupt() {
        return query("corrupt = 1", null, NEWEST_FIRST);
    }

    public ArrayList<DataSent> getPosibleError() {
        return query("posible_error = 1", null, NEWEST_FIRST);
    }

    /**
     * Both bounds are inclusive and must use the same units as the date column; sorted oldest
     * first, unlike the other lists.
     */
    public ArrayList<DataSent> getClosingEvents(long from, long to) {
        return query("type = 0 AND date >= ? AND date <= ?", new String[]{String.valueOf(from), String.valueOf(to)},
                "date ASC, id ASC");
    }

    /**
     * Updates every form row whose number equals the record id; if none match, nothing changes and
     * no error is raised.
     */
    public void UpdateFormExternalData(FormDataUpdate data) {
        ContentValues values = new ContentValues();
        values.put("external_data", data.getData());
        _db.update("datasent", values, "type = 1 AND number = ?", new String[]{data.getRecordId()});
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails; the record's own id is not
     * written, so the table's autoincrement assigns it.
     */
    public long Insert(DataSent record) {
        ContentValues values = new ContentValues();
        values.put("type", record.getType());
        values.put("event", record.getEvent());
        values.put("number", record.getNumber());
        values.put("pdi", record.getPdi());
        values.put("date", record.getDate());
        values.put("pos_date", record.getPosDate());
        values.put("pos_hdop", record.getPosHDOP());
        values.put("pos_latitude", record.getPosLatitude());
        values.put("pos_longitude", record.getPosLongitude());
        values.put("form_name", record.getFormName());
        values.put("raw_data", record.getRawData());
        values.put("raw_images", record.getRawImages());
        values.put("fld_relation", record.getFldRelation());
        values.put("external_data", record.getExternalData());
        // A null flag is stored as 0, the same as false.
        values.put("sent", flag(record.getSent()));
        values.put("closed", flag(record.getClosed()));
        values.put("corrupt", flag(record.getCorrupt()));
        values.put("posible_error", flag(record.getPosibleError()));
        return _db.insert("datasent", null, values);
    }

    /**
     * Targets a single row by its numeric id, as returned by Insert or read back by query.
     */
    public void SetSent(long id, boolean sent) {
        setFlag(id, "sent", sent);
    }

    public void SetPosibleError(long id, boolean value) {
        setFlag(id, "posible_error", value);
    }

    public void SetCorrupt(long id, boolean value) {
        setFlag(id, "corrupt", value);
    }

    /**
     * Closes every event row with this number; form rows with the same number are left alone.
     */
    public void CloseEvent(String number) {
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        _db.update("datasent", values, "type = 0 AND number = ?", new String[]{number});
    }

    /**
     * Sets one flag column to 1 or 0 on the row with this id; an unknown id updates nothing.
     */
    private void setFlag(long id, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        _db.update("datasent", values, "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Maps Boolean to the stored integer: true gives 1, while false and null give 0.
     */
    private static int flag(Boolean value) {
        return value != null && value ? 1 : 0;
    }

    /**
     * Builds SELECT ... FROM datasent [WHERE where] ORDER BY order; where and order are pasted
     * into the SQL text while args bind its ? placeholders, so where may be null and args must
     * match its placeholder count.
     */
    private ArrayList<DataSent> query(String where, String[] args, String order) {
        ArrayList<DataSent> items = new ArrayList<>();
        String sql = "SELECT " + COLUMNS + " FROM datasent" + (where != null ? " WHERE " + where : "")
                + " ORDER BY " + order;
        Cursor c = _db.rawQuery(sql, args);
        while (c.moveToNext()) {
            DataSent ds = new DataSent();
            ds.setId(c.getLong(0));
            // type and event keep SQL NULL as a null Integer instead of 0.
            ds.setType(c.isNull(1) ? null : c.getInt(1));
            ds.setEvent(c.isNull(2) ? null : c.getInt(2));
            ds.setNumber(c.getString(3));
            ds.setPdi(c.getString(4));
            ds.setDate(c.getLong(5));
            ds.setPosDate(c.getLong(6));
            ds.setPosHDOP(c.getDouble(7));
            ds.setPosLatitude(c.getDouble(8));
            ds.setPosLongitude(c.getDouble(9));
            ds.setFormName(c.getString(10));
            ds.setRawData(c.getString(11));
            ds.setRawImages(c.getString(12));
            ds.setFldRelation(c.getString(13));
            ds.setExternalData(c.getString(14));
            // Any nonzero stored value reads as true.
            ds.setSent(c.getInt(15) != 0);
            ds.setClosed(c.getInt(16) != 0);
            ds.setCorrupt(c.getInt(17) != 0);
            ds.setPosibleError(c.getInt(18) != 0);
            items.add(ds);
        }
        c.close();
        return items;
    }

    /**
     * Plain serializable row object; type, event and the four flags are boxed, so they start null
     * until set, and Insert turns null flags into 0.
     */
    public static class DataSent implements Serializable {

        /**
         * Filled from the database by query; Insert ignores it.
         */
        private long _id;
        private Integer _type;
        private Integer _event;
        private String _number;
        private String _pdi;
        private long _date;
        private long _posDate;
        private double _posHDOP;
        private double _posLatitude;
        private double _posLongitude;
        private String _formName;
        private String _rawData;
        private String _rawImages;
        private String _fldRelation;
        private String _externalData;
        private Boolean _sent;
        private Boolean _closed;
        private Boolean _corrupt;
        private Boolean _posibleError;

        public long getId() {
            return _id;
        }

        public void setId(long value) {
            _id = value;
        }

        public Integer getType() {
            return _type;
        }

        public void setType(Integer value) {
            _type = value;
        }

        public Integer getEvent() {
            return _event;
        }

        public void setEvent(Integer value) {
            _event = value;
        }

        public String getNumber() {
            return _number;
        }

        public void setNumber(String value) {
            _number = value;
        }

        public String getPdi() {
            return _pdi;
        }

        public void setPdi(String value) {
            _pdi = value;
        }

        public long getDate() {
            return _date;
        }

        public void setDate(long value) {
            _date = value;
        }

        public long getPosDate() {
            return _posDate;
        }

        public void setPosDate(long value) {
            _posDate = value;
        }

        public double getPosHDOP() {
            return _posHDOP;
        }

        public void setPosHDOP(double value) {
            _posHDOP = value;
        }

        public double getPosLatitude() {
            return _posLatitude;
        }

        public void setPosLatitude(double value) {
            _posLatitude = value;
        }

        public double getPosLongitude() {
            return _posLongitude;
        }

        public void setPosLongitude(double value) {
            _posLongitude = value;
        }

        public String getFormName() {
            return _formName;
        }

        public void setFormName(String value) {
            _formName = value;
        }

        public String getRawData() {
            return _rawData;
        }

        public void setRawData(String value) {
            _rawData = value;
        }

        public String getRawImages() {
            return _rawImages;
        }

        public void setRawImages(String value) {
            _rawImages = value;
        }

        public String getFldRelation() {
            return _fldRelation;
        }

        public void setFldRelation(String value) {
            _fldRelation = value;
        }

        public String getExternalData() {
            return _externalData;
        }

        public void setExternalData(String value) {
            _externalData = value;
        }

        public Boolean getSent() {
            return _sent;
        }

        public void setSent(Boolean value) {
            _sent = value;
        }

        public Boolean getClosed() {
            return _closed;
        }

        public void setClosed(Boolean value) {
            _closed = value;
        }

        public Boolean getCorrupt() {
            return _corrupt;
        }

        public void setCorrupt(Boolean value) {
            _corrupt = value;
        }

        public Boolean getPosibleError() {
            return _posibleError;
        }

        public void setPosibleError(Boolean value) {
            _posibleError = value;
        }
    }

    /**
     * Creates the datasent table the first time datasent.db is opened at version 1.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Must contain every column named in COLUMNS; id is an AUTOINCREMENT primary key, so
            // ids are not reused after deletes.
            db.execSQL("CREATE TABLE datasent (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, event INTEGER, "
                    + "number TEXT, pdi TEXT, date INTEGER, pos_date INTEGER, pos_hdop REAL, pos_latitude REAL, "
                    + "pos_longitude REAL, form_name TEXT, raw_data TEXT, raw_images TEXT, fld_relation TEXT, "
                    + "external_data TEXT, sent INTEGER, closed INTEGER, corrupt INTEGER, posible_error INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
