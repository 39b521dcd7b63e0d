// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// FusedLocationProviderClient. The real client needs the Google Play services app, which no
// machine here has; this one is written from the app's calls. It hands each request on to the
// platform LocationManager's GPS provider (a Robolectric test feeds it with
// ShadowLocationManager.simulateLocation) and delivers each fix as a LocationResult.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    // The platform listener standing for each callback, so that removal can find it.
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    private final LocationManager _locationManager;

    FusedLocationProviderClient(Context context) {
        _locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Delivers each fix of the GPS provider to the callback, on the given looper (null: the
     * calling thread's looper). The request's intervals and priority are not applied: whoever
     * feeds the provider decides the rate. Requesting again with the same callback replaces the
     * earlier request.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            // Needed below API 30, where these have no default body.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (_listeners) {
            LocationListener old = _listeners.put(callback, listener);
            if (old != null) {
                _locationManager.removeUpdates(old);
            }
        }
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (_listeners) {
            listener = _listeners.remove(callback);
        }
        if (listener != null) {
            _locationManager.removeUpdates(listener);
        }
    }
}
