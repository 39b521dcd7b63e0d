/*
 * Parses a field's JSON attribute string into typed settings, using defaults for keys that are
 * absent or JSON null, and keeps the raw text for getRaw. The constructor reads each key in a
 * fixed order and logs errors instead of throwing. A bad value therefore leaves that field, and
 * every field read after it, at its Java default. An optional "scan" object becomes a nested
 * ScanAttribute, whose all-available flag and formats list decide through capture() whether
 * scanning captures.
 */
package fenmetor.apps.mapcel.model;

import java.util.ArrayList;

import fenmetor.apps.mapcel.logic.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FieldAttributes {

    private String _raw;
    private int _version;
    private boolean _password;
    private boolean _writeable;
    private String _photoSource;
    private boolean _validateDistance;
    private boolean _validateCF;
    private ScanAttribute _scanAttribute;

    /**
     * raw must not be null, since isEmpty is called on it. An empty string skips parsing entirely.
     * That leaves version 0, writeable false, photoSource null and no scan attribute. This differs
     * from the JSON path below, where a missing writeable becomes true and a missing photoSource
     * becomes "CAMERA".
     */
    public FieldAttributes(String raw){
        _raw = raw;
        if (!raw.isEmpty()) {
            try {
                JSONObject attribute = new JSONObject(_raw);

                _version = attribute.isNull("ver") ? 0 : attribute.getInt("ver");
                // ScanAttribute catches errors inside the scan object itself, so those errors do
                // not stop the keys below from being read.
                _scanAttribute = attribute.isNull("scan") ? null : new ScanAttribute(attribute.getJSONObject("scan"));
                _password = attribute.isNull("password") ? false : attribute.getBoolean("password");
                _writeable = attribute.isNull("writeable") ? true : attribute.getBoolean("writeable");
                _photoSource = attribute.isNull("photoSource") ? "CAMERA" : attribute.getString("photoSource");
                _validateDistance = attribute.isNull("validateDistance") ? false : attribute.getBoolean("validateDistance");
                _validateCF = attribute.isNull("validateCF") ? false : attribute.getBoolean("validateCF");

            } catch (Exception ex) {
                Logger.e("FIELD ATTS", "Error trying to parse field attributes Json. Error: " + ex.getMessage());
            }
        }
    }

    public String getRaw() {
        return _raw;
    }

    public int getVersion() {
        return _version;
    }

    public boolean isPassword() {
        return _password;
    }

    public boolean isWriteable() {
        return _writeable;
    }

    public String getPhotoSource(){
        return _photoSource;
    }

    public boolean isValidateDistance() {
        return _validateDistance;
    }

    public void setValidateDistance(boolean value) {
        _validateDistance = value;
    }

    public boolean isValidateCF(){
        return _validateCF;
    }
    public void setValidateCF(boolean value){
        _validateCF = value;
    }
    public ScanAttribute getScanAttribute(){
        return _scanAttribute;
    }


    public static class ScanAttribute {

        public static class Format {

            private String _name;
            private boolean _capture;

            public Format(String name, boolean capture) {
                _name = name;
                _capture = capture;
            }

            public String getName() {
                return _name;
            }

            public boolean isCapture() {
                return _capture;
            }
        }

        private boolean _all;
        private ArrayList<Format> _formats;

        /**
         * allavailable defaults to false. If it fails to parse, _formats is never created and
         * stays null. A failure inside the loop keeps the formats read up to that point. Each
         * format entry needs both a "format" key and a "value" key.
         */
        public ScanAttribute(JSONObject scanAttribute) {
            try {
                _all = scanAttribute.isNull("allavailable") ? false : scanAttribute.getBoolean("allavailable");

                _formats = new ArrayList<>();
                if (!scanAttribute.isNull("formats")) {
                    JSONArray formats = scanAttribute.getJSONArray("formats");
                    for (int i = 0; i < formats.length(); i++) {
                        JSONObject format = formats.getJSONObject(i);
                        _formats.add(new Format(format.getString("format"), format.getBoolean("value")));
                    }
                }

            } catch (Exception ex) {
                Logger.e("FIELD ATTS", "Error trying to parse scan attributes Json. Error: " + ex.getMessage());
            }
        }

        /**
         * Returns true when all formats are allowed or at least one listed format has its capture
         * flag set. With all false and an empty list, for example {"formats": []}, it returns
         * false.
         */
        public boolean capture() {
            if (_all)
                return true;

            for (int i = 0; i < _formats.size(); i++)
                if (_formats.get(i).isCapture())
                    return true;

            return false;
        }

        public boolean isAll() {
            return _all;
        }

        public void setAll(boolean all) {
            _all = all;
        }

        public ArrayList<Format> getFormats() {
            return _formats;
        }

        public void setFormats(ArrayList<Format> formats) {
            _formats = formats;
        }
    }
}
