/*
 * Serializable, mutable position fix: latitude, longitude, HDOP, satellite count, provider and two
 * timestamps, plus a last-position flag. Clone returns a separate copy so holders such as
 * DataHolder can keep their own.
 */
package fenmetor.apps.mapcel.model;

import java.io.Serializable;

public class Location implements Serializable {

    private double _latitude;
    private double _longitude;
    private double _hdop;
    private long _obtainedAt;
    private long _time;
    /**
     * Set through setLastPosition and carried over by Clone, but no getter reads it.
     */
    private boolean _lastPosition;
    private int _satellites;
    private String _provider;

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

    public double getHDOP() {
        return _hdop;
    }

    public void setHDOP(double value) {
        _hdop = value;
    }

    public long getObtainedAt() {
        return _obtainedAt;
    }

    public void setObtainedAt(long value) {
        _obtainedAt = value;
    }

    public long getTime() {
        return _time;
    }

    public void setTime(long value) {
        _time = value;
    }

    public void setLastPosition(boolean value) {
        _lastPosition = value;
    }

    public int getSatellites() {
        return _satellites;
    }

    public void setSatellites(int value) {
        _satellites = value;
    }

    public String getProvider() {
        return _provider;
    }

    public void setProvider(String value) {
        _provider = value;
    }

    /**
     * Copies all eight fields, including the flag that has no getter; the provider string is
     * shared, which is fine because strings are immutable.
     */
    public Location Clone() {
        Location loc = new Location();
        loc._latitude = _latitude;
        loc._longitude = _longitude;
        loc._hdop = _hdop;
        loc._obtainedAt = _obtainedAt;
        loc._time = _time;
        loc._lastPosition = _lastPosition;
        loc._satellites = _satellites;
        loc._provider = _provider;
        return loc;
    }
}
