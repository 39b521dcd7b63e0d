// Stand-in for Google Maps (com.google.android.gms:play-services-maps), model.MarkerOptions.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    String _title;
    String _snippet;
    BitmapDescriptor _icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }
}
