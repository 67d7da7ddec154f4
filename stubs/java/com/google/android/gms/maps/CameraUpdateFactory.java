/*
 * Plain stand-in for Google Maps' CameraUpdateFactory (play-services-maps): Google Play services is not on this
 * machine. Camera changes use Web Mercator arithmetic on a world 256 pixels wide at zoom 0.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double WORLD = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(c -> {
            double west = bounds.southwest.longitude;
            double lngSpan = (bounds.northeast.longitude - west + 360.0) % 360.0;
            double south = y(bounds.southwest.latitude), north = y(bounds.northeast.latitude);
            double zoomX = log2(Math.max(1, width - 2 * padding) / (lngSpan / 360.0 * WORLD));
            double zoomY = log2(Math.max(1, height - 2 * padding) / ((north - south) * WORLD));
            LatLng centre = new LatLng(latitude((south + north) / 2), west + lngSpan / 2);
            return CameraPosition.fromLatLngZoom(centre, (float) Math.min(zoomX, zoomY));
        });
    }

    /** Moves the camera by screen pixels (x right, y down) at the current zoom. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(c -> {
            double world = WORLD * Math.pow(2, c.zoom);
            LatLng target = new LatLng(latitude(y(c.target.latitude) - yPixel / world),
                    c.target.longitude + xPixel / world * 360.0);
            return CameraPosition.fromLatLngZoom(target, c.zoom);
        });
    }

    /** Mercator y of a latitude as a fraction of the world's height, growing northwards. */
    private static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * y)));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
