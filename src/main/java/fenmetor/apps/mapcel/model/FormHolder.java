/*
 * Serializable, mutable container for one filled-in form: its form id, version and name, field
 * values in entry order, pictures grouped by field, a relation string, an optional location and a
 * dsId. The values map and pictures list are returned live, so callers fill them in place rather
 * than through setters.
 */
package fenmetor.apps.mapcel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public class FormHolder implements Serializable {

    /**
     * Random UUID per instance with no setter, so a holder keeps the id it was created with.
     */
    private String _id = UUID.randomUUID().toString();
    private int _formId;
    private String _formVersion = "";
    private String _formName = "";
    /**
     * LinkedHashMap keeps keys in insertion order, so iteration follows the order in which fields
     * were added.
     */
    private LinkedHashMap<String, String> _values = new LinkedHashMap<>();
    private ArrayList<PictureData> _pictures = new ArrayList<>();
    private String _relation = "";
    private Location _location;
    private long _dsId;

    public String getId() {
        return _id;
    }

    public int getFormId() {
        return _formId;
    }

    public void setFormId(int value) {
        _formId = value;
    }

    public String getFormVersion() {
        return _formVersion;
    }

    public void setFormVersion(String value) {
        _formVersion = value;
    }

    public String getFormName() {
        return _formName;
    }

    public void setFormName(String value) {
        _formName = value;
    }

    public LinkedHashMap<String, String> getValues() {
        return _values;
    }

    public ArrayList<PictureData> getPictures() {
        return _pictures;
    }

    public String getRelation() {
        return _relation;
    }

    public void setRelation(String value) {
        _relation = value;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location value) {
        _location = value;
    }

    public long getDsId() {
        return _dsId;
    }

    public void setDsId(long value) {
        _dsId = value;
    }

    public static class PictureData implements Serializable {

        private String _fieldId;
        /**
         * Image entries for one field, appended in place through getImages.
         */
        private ArrayList<String> _images = new ArrayList<>();

        public PictureData(String fieldId) {
            _fieldId = fieldId;
        }

        public String getFieldId() {
            return _fieldId;
        }

        public ArrayList<String> getImages() {
            return _images;
        }
    }
}
