// Stand-in for Google Maps (com.google.android.gms:play-services-maps), CameraUpdate.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng _target;
    final Float _zoom;

    CameraUpdate(LatLng target, Float zoom) {
        _target = target;
        _zoom = zoom;
    }
}
