package com.dordafen.metro;

// Hands the marker focus over to the UI thread while the fragment is attached.
class MarkerShowRunnable implements Runnable {
    final String stationId;
    final MetroMapFragment r;

    MarkerShowRunnable(MetroMapFragment mapFragment, String stationId) {
        this.r = mapFragment;
        this.stationId = stationId;
    }

    @Override
    public void run() {
        if (r.getActivity() == null) {
            return;
        }
        r.getActivity().runOnUiThread(new MarkerFocusRunnable(this));
    }
}
