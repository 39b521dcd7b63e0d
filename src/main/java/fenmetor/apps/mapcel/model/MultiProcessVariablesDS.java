/*
 * Reads and writes string values by key in variables.db through one connection; open must run
 * before set or get, since both use _db.
 */
package fenmetor.apps.mapcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value pairs kept in SQLite so that a service running in another process can read them.
 */
public class MultiProcessVariablesDS {

    public static final String DATABASE_NAME = "variables.db";
    private static final int DATABASE_VERSION = 1;

    private final DBHelper _helper;
    private SQLiteDatabase _db;

    public MultiProcessVariablesDS(Context context) {
        _helper = new DBHelper(context);
    }

    public void open() {
        _db = _helper.getWritableDatabase();
    }

    public void close() {
        _helper.close();
    }

    /**
     * key is the primary key, so CONFLICT_REPLACE overwrites an existing value instead of failing;
     * the last set for a key wins.
     */
    public void set(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        _db.insertWithOnConflict("variables", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns "" both for a missing key and for a stored NULL, so callers cannot tell those apart
     * from an empty value.
     */
    public String get(String key) {
        String value = "";
        Cursor cursor = _db.rawQuery("SELECT value FROM variables WHERE key = ?", new String[]{key});
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key on key is what lets set replace rows.
            db.execSQL("CREATE TABLE variables (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
