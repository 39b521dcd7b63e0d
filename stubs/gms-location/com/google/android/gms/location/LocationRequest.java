// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// LocationRequest. The real client needs the Google Play services app, which no machine here
// has; this one is written from the app's calls and only keeps the values it is given
// (FusedLocationProviderClient does not apply them).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long _interval;
    long _fastestInterval;
    int _priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }
}
