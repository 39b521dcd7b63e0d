// Stand-in for Google Maps (com.google.android.gms:play-services-maps), model.BitmapDescriptor.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float _hue;

    BitmapDescriptor(float hue) {
        _hue = hue;
    }

    /** The hue of the default marker it stands for (for tests). */
    public float getHue() {
        return _hue;
    }
}
