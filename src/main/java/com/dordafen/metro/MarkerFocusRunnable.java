/*
 * Runs on the UI thread, where MarkerShowRunnable posts it through runOnUiThread. It uses the map
 * fragment and station id held by that task: it selects the station's marker, hides the info
 * window's From/To buttons, shows the station's offline marker details and, when the second map
 * exists, jumps the camera to it.
 */
package com.dordafen.metro;

import com.dordafen.metro.overlay.StationMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;

// Selects the station's marker, shows its details and zooms the map onto it.
class MarkerFocusRunnable implements Runnable {
    final MarkerShowRunnable showTask;

    MarkerFocusRunnable(MarkerShowRunnable showTask) {
        this.showTask = showTask;
    }

    @Override
    public void run() {
        // The station id keys both marker maps, the online markers here and the offline markers
        // below.
        Marker marker = showTask.mapFragment.stationMarkers.get(showTask.stationId);
        showTask.mapFragment.selectMarker(marker, false);
        ((InfoWindowFragment)showTask.mapFragment.infoWindow.getWindowFragment()).hideButtons();
        StationMarker stationMarker = showTask.mapFragment.offlineStationMarkers.get(showTask.stationId);
        showTask.mapFragment.showStation(stationMarker);

        // moveCamera jumps straight to zoom 17 without animation, and only when the map is
        // available.
        if (showTask.mapFragment.infoGoogleMap != null){
            showTask.mapFragment.infoGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 17.0f));
        }
    }
}
