// Stand-in for Google Play services location (com.google.android.gms:play-services-location),
// LocationResult. The real client needs the Google Play services app, which no machine here
// has; this one is written from the app's calls.
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {
    private final List<Location> _locations;

    LocationResult(List<Location> locations) {
        _locations = new ArrayList<>(locations);
    }

    /** The newest fix, or null when there is none. */
    public Location getLastLocation() {
        return _locations.isEmpty() ? null : _locations.get(_locations.size() - 1);
    }
}
