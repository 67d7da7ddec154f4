/* Plain stand-in for Google Maps' LatLngBounds (play-services-maps): Google Play services is not on this machine. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = east = lng;
            } else if (!(west <= east ? west <= lng && lng <= east : west <= lng || lng <= east)) {
                // Grow on the side that needs less, which may cross the antimeridian (west > east).
                if ((west - lng + 360.0) % 360.0 < (lng - east + 360.0) % 360.0)
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
