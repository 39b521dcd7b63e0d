/*
 * Serializable, mutable bag of values for one captured record: activity numbers, code, status,
 * comments, battery level, location and transaction fields, plus an id and a dsId. Clone gives an
 * independent copy and duplicates the Location, so later edits to either copy's position do not
 * leak into the other.
 */
package fenmetor.apps.mapcel.model;

import java.io.Serializable;
import java.util.UUID;

public class DataHolder implements Serializable {

    /**
     * Each new instance gets a fresh random UUID string; setId or Clone can replace it, so two
     * holders may share an id.
     */
    private String _id = UUID.randomUUID().toString();
    private int _activity;
    /**
     * String fields start as "" rather than null, so readers need no null checks unless a setter
     * stores null.
     */
    private String _code = "";
    private String _status = "";
    private String _comments = "";
    private int _activityAsoc;
    private double _batteryLevel;
    /**
     * Starts null; Clone keeps it null rather than creating an empty Location.
     */
    private Location _location;
    private boolean _insideBuilding;
    private String _pdiName = "";
    private String _quantity = "";
    private String _total = "";
    private String _transactionNumber = "";
    /**
     * Stays 0 until setDsId is called.
     */
    private long _dsId;

    public String getId() {
        return _id;
    }

    public void setId(String value) {
        _id = value;
    }

    public int getActivity() {
        return _activity;
    }

    public void setActivity(int value) {
        _activity = value;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String value) {
        _code = value;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String value) {
        _status = value;
    }

    public String getComments() {
        return _comments;
    }

    public void setComments(String value) {
        _comments = value;
    }

    public int getActivityAsoc() {
        return _activityAsoc;
    }

    public void setActivityAsoc(int value) {
        _activityAsoc = value;
    }

    public double getBatteryLevel() {
        return _batteryLevel;
    }

    public void setBatteryLevel(double value) {
        _batteryLevel = value;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location value) {
        _location = value;
    }

    public boolean isInsideBuilding() {
        return _insideBuilding;
    }

    public void setInsideBuilding(boolean value) {
        _insideBuilding = value;
    }

    public String getPdiName() {
        return _pdiName;
    }

    public void setPdiName(String value) {
        _pdiName = value;
    }

    public String getQuantity() {
        return _quantity;
    }

    public void setQuantity(String value) {
        _quantity = value;
    }

    public String getTotal() {
        return _total;
    }

    public void setTotal(String value) {
        _total = value;
    }

    public String getTransactionNumber() {
        return _transactionNumber;
    }

    public void setTransactionNumber(String value) {
        _transactionNumber = value;
    }

    public long getDsId() {
        return _dsId;
    }

    public void setDsId(long value) {
        _dsId = value;
    }

    /**
     * Copies every field one by one and keeps the same id; strings are shared, which is harmless
     * because Java strings are immutable.
     */
    public DataHolder Clone() {
        DataHolder dh = new DataHolder();
        dh._id = _id;
        dh._activity = _activity;
        dh._code = _code;
        dh._status = _status;
        dh._comments = _comments;
        dh._activityAsoc = _activityAsoc;
        dh._batteryLevel = _batteryLevel;
        // Location is mutable, so it is cloned rather than shared.
        dh._location = _location != null ? _location.Clone() : null;
        dh._insideBuilding = _insideBuilding;
        dh._pdiName = _pdiName;
        dh._quantity = _quantity;
        dh._total = _total;
        dh._transactionNumber = _transactionNumber;
        dh._dsId = _dsId;
        return dh;
    }
}
