/* Plain stand-in for Google Maps' BitmapDescriptor (play-services-maps): nothing draws the marker image. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
