package com.dordafen.metro;

// Hands the marker focus over to the UI thread while the fragment is attached.
class MarkerShowRunnable implements Runnable {
    final String stationId;
    final MetroMapFragment mapFragment;

    MarkerShowRunnable(MetroMapFragment mapFragment, String stationId) {
        this.mapFragment = mapFragment;
        this.stationId = stationId;
    }

    @Override
    public void run() {
        if (mapFragment.getActivity() == null) {
            return;
        }
        mapFragment.getActivity().runOnUiThread(new MarkerFocusRunnable(this));
    }
}
