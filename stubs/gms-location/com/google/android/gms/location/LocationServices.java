// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// LocationServices. The real client needs the Google Play services app, which no machine here
// has; this one is written from the app's calls and hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
