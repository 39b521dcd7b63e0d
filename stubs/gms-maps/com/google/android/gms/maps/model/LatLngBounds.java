// Stand-in for Google Maps (com.google.android.gms:play-services-maps), model.LatLngBounds.
// The real library needs the Google Play services app, which no machine here has; this one is
// written from the app's calls and keeps everything in memory, drawing nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double _south = Double.POSITIVE_INFINITY;
        private double _north = Double.NEGATIVE_INFINITY;
        private double _west = Double.POSITIVE_INFINITY;
        private double _east = Double.NEGATIVE_INFINITY;

        public Builder() {
        }

        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            _west = Math.min(_west, point.longitude);
            _east = Math.max(_east, point.longitude);
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (_south > _north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
