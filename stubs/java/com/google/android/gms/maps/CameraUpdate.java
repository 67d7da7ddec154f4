/* Plain stand-in for Google Maps' CameraUpdate (play-services-maps): a change of the stand-in map's camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> apply;

    CameraUpdate(UnaryOperator<CameraPosition> apply) {
        this.apply = apply;
    }
}
