/*
 * Clicks the map tab's marker for station 108 and presses the station panel's map button. It then
 * launches SecondMapActivity with the intent that press started and checks that its map's camera
 * sits at 13.737, 100.5604, zoom 17.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dordafen.metro.bangkok.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;

public class SecondMapTest extends MapTestBase {
    /** the station panel's map button opens the station on a map of its own. */
    @Test
    public void panelMapButtonShowsStation() {
        MainIntroActivity activity = launchMain();
        MetroMapFragment map = openMapTab(activity);
        // The marker click comes first, so the panel holds station 108 when its map button is
        // pressed.
        map.infoGoogleMap.performMarkerClick(marker(map.infoGoogleMap, "108"));
        map.getView().findViewById(R.id.mapsclick).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        SecondMapActivity second = launch(SecondMapActivity.class, intent);
        GoogleMap google = googleMap((SupportMapFragment) second.getSupportFragmentManager().findFragmentById(R.id.botmap));
        CameraPosition camera = google.getCameraPosition();
        // The position is compared within 1e-9 and the zoom exactly, so no rounding of the
        // coordinates is allowed.
        assertEquals(13.737, camera.target.latitude, 1e-9);
        assertEquals(100.5604, camera.target.longitude, 1e-9);
        assertEquals(17f, camera.zoom, 0);
    }
}
