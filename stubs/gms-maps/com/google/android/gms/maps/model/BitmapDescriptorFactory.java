// Stand-in for Google Maps (com.google.android.gms:play-services-maps), model.BitmapDescriptorFactory.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
