package com.dordafen.metro;

import com.dordafen.metro.overlay.StationMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

// Selects the station's marker, shows its details and zooms the map onto it.
class MarkerFocusRunnable implements Runnable {
    final MarkerShowRunnable r;

    MarkerFocusRunnable(MarkerShowRunnable r) {
        this.r = r;
    }

    @Override
    public void run() {
        Marker marker = (Marker) r.r.stationMarkers.get(r.stationId);
        r.r.selectMarker(marker, false);
        ((InfoWindowFragment)r.r.infoWindow.getWindowFragment()).hideButtons();
        StationMarker stationMarker = (StationMarker) r.r.offlineStationMarkers.get(r.stationId);
        r.r.showStation(stationMarker);

        if (r.r.infoGoogleMap != null){
            r.r.infoGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0f));
        }
    }
}
