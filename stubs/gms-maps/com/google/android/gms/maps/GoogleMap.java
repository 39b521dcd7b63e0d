// Stand-in for Google Maps (com.google.android.gms:play-services-maps), GoogleMap.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
// Markers, camera, the my-location flag and the listeners are kept so that a test can read them
// (getMarkers(), getCameraPosition()) and fire the marker click listener itself
// (getOnMarkerClickListener()).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface CancelableCallback {
    }

    private final List<Marker> _markers = new ArrayList<>();
    private final UiSettings _uiSettings = new UiSettings();
    private CameraPosition _cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private boolean _myLocationEnabled;
    private OnMarkerClickListener _onMarkerClickListener;
    private OnInfoWindowCloseListener _onInfoWindowCloseListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        _markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        _markers.clear();
    }

    /** The markers on the map, in the order they were added (for tests). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(_markers));
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = update._zoom != null ? update._zoom : _cameraPosition.zoom;
        _cameraPosition = new CameraPosition(update._target, zoom);
    }

    /** Moves at once (the app passes no callback). */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return _onMarkerClickListener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        _onInfoWindowCloseListener = listener;
    }

    /** Called by Marker.showInfoWindow: only one info window is open at a time. */
    public void onInfoWindowShown(Marker shown) {
        for (Marker marker : new ArrayList<>(_markers)) {
            if (marker != shown && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
    }

    /** Called by Marker.hideInfoWindow when its info window closed. */
    public void onInfoWindowClosed(Marker marker) {
        if (_onInfoWindowCloseListener != null) {
            _onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }
}
