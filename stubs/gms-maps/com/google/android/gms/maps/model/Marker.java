// Stand-in for Google Maps (com.google.android.gms:play-services-maps), model.Marker.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap _map;
    private final LatLng _position;
    private final String _title;
    private final BitmapDescriptor _icon;
    private Object _tag;
    private boolean _visible = true;
    private boolean _infoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        _map = map;
        _position = options._position;
        _title = options._title;
        _icon = options._icon;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    /** The icon it was given (for tests). */
    public BitmapDescriptor getIcon() {
        return _icon;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(boolean visible) {
        _visible = visible;
    }

    public void showInfoWindow() {
        _infoWindowShown = true;
        _map.onInfoWindowShown(this);
    }

    /** Closing an open info window tells the map's OnInfoWindowCloseListener. */
    public void hideInfoWindow() {
        if (_infoWindowShown) {
            _infoWindowShown = false;
            _map.onInfoWindowClosed(this);
        }
    }

    public boolean isInfoWindowShown() {
        return _infoWindowShown;
    }
}
