/*
 * Stores synced categories and PDIs in pois.db and rebuilds them as objects. A sync runs reset,
 * then insert for each category and each PDI; reads join pdis with category_pdis for per-category
 * order and with processed to fill each PDI's processed flag. PDIs are written with Java
 * serialization into a BLOB, so reading needs the stored bytes to match the current PDI class.
 * open must be called before any other method, because all of them use _db.
 */
package fenmetor.apps.mapcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

/**
 * Categories and points of interest (PDIs) synced from the server. Each PDI row keeps the whole
 * PDI (with its contacts and phones) serialized. The "processed" (visited) marks live in their own
 * table keyed by PDI id, so reset() and a new sync keep them.
 */
public class PointOfInterestDS {

    public static final String DATABASE_NAME = "pois.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Age limit for purgeLocationUpdates, in days.
     */
    private static final int LOCATION_UPDATES_DAYS = 30;

    private final DBHelper _helper;
    /**
     * Null until open; every query and write goes through it.
     */
    private SQLiteDatabase _db;

    public PointOfInterestDS(Context context) {
        _helper = new DBHelper(context);
    }

    /**
     * Creates pois.db and its tables on the first call, through DBHelper.onCreate.
     */
    public void open() {
        _db = _helper.getWritableDatabase();
    }

    /**
     * Closing the helper also closes the database object from open; call open again before reuse.
     */
    public void close() {
        _helper.close();
    }

    /**
     * Empties the synced categories and PDIs. Processed marks are kept.
     */
    public void reset() {
        // The tables declare no foreign keys, so these three deletes can run in any order without
        // constraint errors.
        _db.delete("category_pdis", null, null);
        _db.delete("categories", null, null);
        _db.delete("pdis", null, null);
    }

    /**
     * Replaces the category row by id, then appends one category_pdis row per PDIOrder. Those link
     * rows are never replaced, so inserting the same category twice without reset stores its links
     * twice, and they then show up twice in getPdisByCategory and in Category counts.
     */
    public void insert(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        values.put("code", category.getCode());
        _db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        for (PDIOrder order : category.getPdis()) {
            ContentValues ov = new ContentValues();
            ov.put("category_id", category.getId());
            ov.put("pdi_id", order.getId());
            ov.put("idx", order.getIndex());
            _db.insert("category_pdis", null, ov);
        }
    }

    /**
     * Serializes the whole PDI graph, including contacts and phones, into the data BLOB and keys
     * the row by id, replacing any older row with the same id. The code column is copied out so
     * queries can filter by code without deserializing. If serialization fails, the error is
     * logged and nothing is stored.
     */
    public void insert(PDI pdi) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(pdi);
            // Closing flushes the object stream, so toByteArray then holds the complete object.
            out.close();

            ContentValues values = new ContentValues();
            values.put("id", pdi.getId());
            values.put("code", pdi.getCode());
            values.put("data", bytes.toByteArray());
            _db.insertWithOnConflict("pdis", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.e("POI", "Cannot save PDI " + pdi.getId() + ". Error: " + e.toString());
        }
    }

    /**
     * Drops the processed marks of PDIs that are no longer stored.
     */
    public void purgeProcessed() {
        // Run after a sync has refilled pdis; running it right after reset, while pdis is empty,
        // deletes every mark.
        _db.delete("processed", "pdi_id NOT IN (SELECT id FROM pdis)", null);
    }

    /**
     * Drops the PDI location updates older than LOCATION_UPDATES_DAYS.
     */
    public void purgeLocationUpdates() {
        // 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, over the int limit, so 24L makes the
        // arithmetic long.
        long limit = System.currentTimeMillis() - LOCATION_UPDATES_DAYS * 24L * 60 * 60 * 1000;
        // The cutoff is in epoch milliseconds, so date must use the same unit for the limit to
        // mean 30 days.
        _db.delete("location_updates", "date < ?", new String[]{String.valueOf(limit)});
    }

    public int getTotalCategories() {
        Cursor c = _db.rawQuery("SELECT COUNT(*) FROM categories", null);
        // COUNT(*) yields one row; the 0 fallback covers an empty cursor.
        int total = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return total;
    }

    /**
     * Sorted by name; each category comes with its ordered PDI links and processed count.
     */
    public ArrayList<Category> getCategories() {
        return queryCategories("SELECT id, name, code FROM categories ORDER BY name", null);
    }

    /**
     * Returns null when no category has that id.
     */
    public Category getCategoryById(int id) {
        ArrayList<Category> categories = queryCategories("SELECT id, name, code FROM categories WHERE id = ?",
                new String[]{String.valueOf(id)});
        return categories.size() > 0 ? categories.get(0) : null;
    }

    /**
     * Every stored PDI sorted by code. The second column is an SQLite IN test, evaluating to 1 or
     * 0, that queryPdis copies into each PDI's processed flag.
     */
    public ArrayList<PDI> getPdis() {
        return queryPdis("SELECT p.data, p.id IN (SELECT pdi_id FROM processed) FROM pdis p ORDER BY p.code", null);
    }

    /**
     * The inner join keeps only links whose PDI row exists, so ids listed for the category but not
     * synced are dropped; rows come in idx order.
     */
    public ArrayList<PDI> getPdisByCategory(int categoryId) {
        return queryPdis("SELECT p.data, p.id IN (SELECT pdi_id FROM processed) FROM pdis p "
                + "JOIN category_pdis cp ON cp.pdi_id = p.id WHERE cp.category_id = ? ORDER BY cp.idx",
                new String[]{String.valueOf(categoryId)});
    }

    /**
     * catId 0 searches every PDI. Gives null when there is none.
     */
    public PDI getPDIByCode(int catId, String code) {
        // Delegates to findPdi with the code bound; for example getPDIByCode(0, "A1") looks in all
        // PDIs, while getPDIByCode(5, "A1") looks only in category 5.
        return findPdi(catId, "p.code = ?", code);
    }

    /**
     * catId 0 searches every PDI. Gives null when there is none.
     */
    public PDI getPDIById(int catId, int id) {
        // The id is passed as text and bound to the placeholder; SQLite applies the id column's
        // integer affinity to it, so "5" matches id 5.
        return findPdi(catId, "p.id = ?", String.valueOf(id));
    }

    /**
     * Clears the processed marks of the PDIs of a category.
     */
    public void resetCategory(int id) {
        // Matches through category_pdis, so a PDI linked to several categories loses its mark in
        // all of them.
        _db.delete("processed", "pdi_id IN (SELECT pdi_id FROM category_pdis WHERE category_id = ?)",
                new String[]{String.valueOf(id)});
    }

    /**
     * Marks as processed (visited) the PDI(s) with that code.
     */
    public void setProcessed(String code) {
        // processed.pdi_id is the primary key, so OR IGNORE makes marking an already processed PDI
        // a no-op; a code not found in pdis inserts nothing.
        _db.execSQL("INSERT OR IGNORE INTO processed (pdi_id) SELECT id FROM pdis WHERE code = ?", new Object[]{code});
    }

    /**
     * condition is a fixed SQL fragment with one placeholder, pasted into the query; value fills
     * that placeholder, after catId when a category filter applies. There is no ORDER BY, so with
     * several matches the returned one is whichever row SQLite yields first.
     */
    private PDI findPdi(int catId, String condition, String value) {
        ArrayList<PDI> pdis;
        if (catId == 0) {
            pdis = queryPdis("SELECT p.data, p.id IN (SELECT pdi_id FROM processed) FROM pdis p WHERE " + condition,
                    new String[]{value});
        } else {
            pdis = queryPdis("SELECT p.data, p.id IN (SELECT pdi_id FROM processed) FROM pdis p "
                    + "JOIN category_pdis cp ON cp.pdi_id = p.id WHERE cp.category_id = ? AND " + condition,
                    new String[]{String.valueOf(catId), value});
        }
        return pdis.size() > 0 ? pdis.get(0) : null;
    }

    /**
     * Expects column 0 to be the serialized PDI and column 1 the processed test. A row that fails
     * to read, such as bytes written by an incompatible PDI class, is logged and skipped, so the
     * list can be shorter than the row count.
     */
    private ArrayList<PDI> queryPdis(String sql, String[] args) {
        ArrayList<PDI> pdis = new ArrayList<>();
        Cursor c = _db.rawQuery(sql, args);
        while (c.moveToNext()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0)));
                // The cast assumes the blob holds a PDI; any other object throws and is caught
                // below.
                PDI pdi = (PDI) in.readObject();
                in.close();
                // The processed value saved inside the blob is overwritten here, so the processed
                // table is the only source of the flag.
                pdi._processed = c.getInt(1) != 0;
                pdis.add(pdi);
            } catch (Exception e) {
                Logger.e("POI", "Cannot read PDI. Error: " + e.toString());
            }
        }
        c.close();
        return pdis;
    }

    /**
     * Two passes: the category rows are read and their cursor closed, then one extra query per
     * category loads its links, so N categories cost N+1 queries.
     */
    private ArrayList<Category> queryCategories(String sql, String[] args) {
        ArrayList<Category> categories = new ArrayList<>();
        Cursor c = _db.rawQuery(sql, args);
        while (c.moveToNext()) {
            Category category = new Category();
            category.setId(c.getInt(0));
            category.setName(c.getString(1));
            category.setCode(c.getString(2));
            categories.add(category);
        }
        c.close();

        for (Category category : categories) {
            // Column 2 tests the link's pdi_id against processed directly, without checking pdis,
            // so a kept mark for a PDI not currently stored still counts.
            Cursor o = _db.rawQuery("SELECT pdi_id, idx, pdi_id IN (SELECT pdi_id FROM processed) FROM category_pdis "
                    + "WHERE category_id = ? ORDER BY idx", new String[]{String.valueOf(category.getId())});
            while (o.moveToNext()) {
                PDIOrder order = new PDIOrder();
                order.setId(o.getInt(0));
                order.setIndex(o.getInt(1));
                category.getPdis().add(order);
                if (o.getInt(2) != 0) {
                    // Example: links to PDIs 3, 7 and 9 with only 7 marked give three PDIOrder
                    // entries and a total of 1.
                    category._totalProcessed++;
                }
            }
            o.close();
        }
        return categories;
    }

    /**
     * Category with its PDI links in idx order; the processed total has no setter and is filled
     * only by queryCategories.
     */
    public static class Category {

        private int _id;
        private String _name = "";
        private String _code = "";
        private ArrayList<PDIOrder> _pdis = new ArrayList<>();
        /**
         * Counted per link row, so a marked PDI linked twice counts twice.
         */
        private int _totalProcessed;

        public int getId() {
            return _id;
        }

        public void setId(int value) {
            _id = value;
        }

        public String getName() {
            return _name;
        }

        public void setName(String value) {
            _name = value;
        }

        public String getCode() {
            return _code;
        }

        public void setCode(String value) {
            _code = value;
        }

        public ArrayList<PDIOrder> getPdis() {
            return _pdis;
        }

        public int getTotalProcessed() {
            return _totalProcessed;
        }
    }

    /**
     * One category-to-PDI link: the PDI id and its position within the category.
     */
    public static class PDIOrder {

        private int _id;
        private int _index;

        public int getId() {
            return _id;
        }

        public void setId(int value) {
            _id = value;
        }

        public int getIndex() {
            return _index;
        }

        public void setIndex(int value) {
            _index = value;
        }
    }

    /**
     * Serialized whole into pdis.data. No serialVersionUID is declared, so Java derives one from
     * the class shape; adding, removing or retyping fields changes it, and stored blobs then fail
     * to read and are skipped by queryPdis until a new sync replaces them.
     */
    public static class PDI implements Serializable {

        private int _id;
        private String _code = "";
        private String _name = "";
        private String _email = "";
        private String _url = "";
        private int _lastTrans;
        private double _lastQuantity;
        private double _lastTotal;
        private double _saldo;
        private double _latitude;
        private double _longitude;
        private String _calle = "";
        private String _numero = "";
        private String _interior = "";
        private String _cruce1 = "";
        private String _cruce2 = "";
        private String _colonia = "";
        private String _cp = "";
        private String _localidad = "";
        private String _municipio = "";
        private String _estado = "";
        private String _localidadCode = "";
        private String _addressComments = "";
        private int _dirExactitud;
        private String _comments = "";
        private String _a1 = "";
        private String _a2 = "";
        private String _a3 = "";
        private String _a4 = "";
        private String _a5 = "";
        private String _areaInteres = "";
        private String _referido = "";
        private String _prospOtrs = "";
        private String _description = "";
        private String _asignado = "";
        private String _emailSuperv = "";
        private int _visDistMax;
        private int _visPermProm;
        private String _statusDate = "";
        private String _lastVisited = "";
        private String _f1 = "";
        private String _f2 = "";
        private String _f3 = "";
        private String _f4 = "";
        private String _vtsTerrId = "";
        private double _vtsPorcProbVta;
        private double _vtaAcumAnual;
        private double _vtaAcumMultiAnual;
        private String _status = "";
        /**
         * Contacts and their phones are stored inside the same blob, so they need no tables of
         * their own.
         */
        private ArrayList<Contact> _contacts = new ArrayList<>();
        /**
         * Set by queryPdis from the processed table on every read; a PDI built in memory stays
         * false.
         */
        private boolean _processed;

        public int getId() {
            return _id;
        }

        public void setId(int value) {
            _id = value;
        }

        public String getCode() {
            return _code;
        }

        public void setCode(String value) {
            _code = value;
        }

        public String getName() {
            return _name;
        }

        public void setName(String value) {
            _name = value;
        }

        public String getEmail() {
            return _email;
        }

        public void setEmail(String value) {
            _email = value;
        }

        public String getURL() {
            return _url;
        }

        public void setURL(String value) {
            _url = value;
        }

        public int getLastTrans() {
            return _lastTrans;
        }

        public void setLastTrans(int value) {
            _lastTrans = value;
        }

        public double getLastQuantity() {
            return _lastQuantity;
        }

        public void setLastQuantity(double value) {
            _lastQuantity = value;
        }

        public double getLastTotal() {
            return _lastTotal;
        }

        public void setLastTotal(double value) {
            _lastTotal = value;
        }

        public double getSaldo() {
            return _saldo;
        }

        public void setSaldo(double value) {
            _saldo = value;
        }

        public double getLatitude() {
            return _latitude;
        }

        public void setLatitude(double value) {
            _latitude = value;
        }

        public double getLongitude() {
            return _longitude;
        }

        public void setLongitude(double value) {
            _longitude = value;
        }

        public void setCalle(String value) {
            _calle = value;
        }

        public void setNumero(String value) {
            _numero = value;
        }

        public void setInterior(String value) {
            _interior = value;
        }

        public void setCruce1(String value) {
            _cruce1 = value;
        }

        public void setCruce2(String value) {
            _cruce2 = value;
        }

        public void setColonia(String value) {
            _colonia = value;
        }

        public void setCp(String value) {
            _cp = value;
        }

        public void setLocalidad(String value) {
            _localidad = value;
        }

        public void setMunicipio(String value) {
            _municipio = value;
        }

        public void setEstado(String value) {
            _estado = value;
        }

        public void setLocalidadCode(String value) {
            _localidadCode = value;
        }

        public void setAddressComments(String value) {
            _addressComments = value;
        }

        public int getDirExactitud() {
            return _dirExactitud;
        }

        public void setDirExactitud(int value) {
            _dirExactitud = value;
        }

        public String getComments() {
            return _comments;
        }

        public void setComments(String value) {
            _comments = value;
        }

        public String getA1() {
            return _a1;
        }

        public void setA1(String value) {
            _a1 = value;
        }

        public String getA2() {
            return _a2;
        }

        public void setA2(String value) {
            _a2 = value;
        }

        public String getA3() {
            return _a3;
        }

        public void setA3(String value) {
            _a3 = value;
        }

        public String getA4() {
            return _a4;
        }

        public void setA4(String value) {
            _a4 = value;
        }

        public String getA5() {
            return _a5;
        }

        public void setA5(String value) {
            _a5 = value;
        }

        public void setAreaInteres(String value) {
            _areaInteres = value;
        }

        public void setReferido(String value) {
            _referido = value;
        }

        public void setProspOtrs(String value) {
            _prospOtrs = value;
        }

        public void setDescription(String value) {
            _description = value;
        }

        public String getAsignado() {
            return _asignado;
        }

        public void setAsignado(String value) {
            _asignado = value;
        }

        public void setEmailSuperv(String value) {
            _emailSuperv = value;
        }

        public void setVisDistMax(int value) {
            _visDistMax = value;
        }

        public void setVisPermProm(int value) {
            _visPermProm = value;
        }

        public void setStatusDate(String value) {
            _statusDate = value;
        }

        public String getLastVisited() {
            return _lastVisited;
        }

        public void setLastVisited(String value) {
            _lastVisited = value;
        }

        public String getF1() {
            return _f1;
        }

        public void setF1(String value) {
            _f1 = value;
        }

        public String getF2() {
            return _f2;
        }

        public void setF2(String value) {
            _f2 = value;
        }

        public String getF3() {
            return _f3;
        }

        public void setF3(String value) {
            _f3 = value;
        }

        public String getF4() {
            return _f4;
        }

        public void setF4(String value) {
            _f4 = value;
        }

        public void setVtsTerrId(String value) {
            _vtsTerrId = value;
        }

        public void setVtsPorcProbVta(double value) {
            _vtsPorcProbVta = value;
        }

        public void setVtaAcumAnual(double value) {
            _vtaAcumAnual = value;
        }

        public void setVtaAcumMultiAnual(double value) {
            _vtaAcumMultiAnual = value;
        }

        public String getStatus() {
            return _status;
        }

        public void setStatus(String value) {
            _status = value;
        }

        public ArrayList<Contact> getContacts() {
            return _contacts;
        }

        public boolean isProcessed() {
            return _processed;
        }

        /**
         * The address parts that are present: "calle numero Int. interior, colonia, C.P. cp,
         * localidad, municipio, estado".
         */
        public String getAddress() {
            // The labels are added only when their part is present, so an empty interior or cp
            // leaves no stray "Int." or "C.P.". Example: calle "Oak", numero "12", colonia
            // "Centro", cp "45000" and the rest blank give street "Oak 12" and the result "Oak 12,
            // Centro, C.P. 45000".
            String street = join(" ", _calle, _numero, present(_interior) ? "Int. " + _interior : "");
            return join(", ", street, _colonia, present(_cp) ? "C.P. " + _cp : "", _localidad, _municipio, _estado);
        }

        /**
         * Null, empty and whitespace-only strings count as absent.
         */
        private static boolean present(String value) {
            return value != null && value.trim().length() > 0;
        }

        /**
         * Skips absent parts and trims the rest, putting the separator only between kept parts, so
         * there are no leading, trailing or doubled separators; if every part is absent the result
         * is an empty string.
         */
        private static String join(String separator, String... parts) {
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (present(part)) {
                    if (sb.length() > 0) {
                        sb.append(separator);
                    }
                    sb.append(part.trim());
                }
            }
            return sb.toString();
        }
    }

    /**
     * A PDI contact with its phones, serialized as part of the owning PDI.
     */
    public static class Contact implements Serializable {

        private int _id;
        private String _name = "";
        private String _position = "";
        private String _asistName = "";
        private String _asisMsg = "";
        private String _department = "";
        private String _supervisor = "";
        private String _comments = "";
        private String _email = "";
        /**
         * Phones are appended in place through getPhones.
         */
        private ArrayList<Phone> _phones = new ArrayList<>();

        public int getId() {
            return _id;
        }

        public void setId(int value) {
            _id = value;
        }

        public String getName() {
            return _name;
        }

        public void setName(String value) {
            _name = value;
        }

        public String getPosition() {
            return _position;
        }

        public void setPosition(String value) {
            _position = value;
        }

        public String getAsistName() {
            return _asistName;
        }

        public void setAsistName(String value) {
            _asistName = value;
        }

        public String getAsisMsg() {
            return _asisMsg;
        }

        public void setAsisMsg(String value) {
            _asisMsg = value;
        }

        public String getDepartment() {
            return _department;
        }

        public void setDepartment(String value) {
            _department = value;
        }

        public String getSupervisor() {
            return _supervisor;
        }

        public void setSupervisor(String value) {
            _supervisor = value;
        }

        public String getComments() {
            return _comments;
        }

        public void setComments(String value) {
            _comments = value;
        }

        public String getEmail() {
            return _email;
        }

        public void setEmail(String value) {
            _email = value;
        }

        public ArrayList<Phone> getPhones() {
            return _phones;
        }
    }

    /**
     * One phone entry of a contact; the id can be set but has no getter here.
     */
    public static class Phone implements Serializable {

        private int _id;
        private String _type = "";
        private String _lada = "";
        private String _number = "";

        public void setId(int value) {
            _id = value;
        }

        public String getType() {
            return _type;
        }

        public void setType(String value) {
            _type = value;
        }

        public String getLada() {
            return _lada;
        }

        public void setLada(String value) {
            _lada = value;
        }

        public String getNumber() {
            return _number;
        }

        public void setNumber(String value) {
            _number = value;
        }
    }

    /**
     * Creates the five tables the first time pois.db is opened.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, name TEXT, code TEXT)");
            // No key or uniqueness here, so the same category/PDI pair can be stored more than
            // once.
            db.execSQL("CREATE TABLE category_pdis (category_id INTEGER, pdi_id INTEGER, idx INTEGER)");
            // id comes from the synced PDI rather than autoincrement, so insert's CONFLICT_REPLACE
            // swaps the row for a PDI already present.
            db.execSQL("CREATE TABLE pdis (id INTEGER PRIMARY KEY, code TEXT, data BLOB)");
            // One row per marked PDI id; the primary key is what makes setProcessed's OR IGNORE
            // skip repeats.
            db.execSQL("CREATE TABLE processed (pdi_id INTEGER PRIMARY KEY)");
            // Within this class only purgeLocationUpdates touches this table, removing rows once
            // their date passes the cutoff.
            db.execSQL("CREATE TABLE location_updates (id INTEGER PRIMARY KEY AUTOINCREMENT, pdi_id INTEGER, "
                    + "latitude REAL, longitude REAL, date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
