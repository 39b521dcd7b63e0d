// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// LocationCallback. The real client needs the Google Play services app, which no machine here
// has; this one is written from the app's calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
