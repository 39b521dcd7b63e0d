// Stand-in for Google Maps (com.google.android.gms:play-services-maps), OnMapReadyCallback.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
