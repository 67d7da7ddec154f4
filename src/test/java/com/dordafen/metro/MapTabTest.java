/*
 * Exercises the Google map in the map tab, with location permission granted and a last known
 * location set before the tab opens. A click on marker 101 shows its info window and fills the
 * collapsed station panel with name, distance and open hours. Choosing From on 101 and To on 103
 * plans a route: the route's markers get z-index 10 and the others drop to 1. The map-type buttons
 * switch to hybrid and back to normal. The location button turns on my-location and moves the
 * camera to the set point at zoom 14.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.dordafen.metro.bangkok.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;

import java.util.Arrays;

public class MapTabTest extends MapTestBase {
    /** station markers, info window with From/To (a route greys the others), station panel, map types, location. */
    @Test
    public void mapTab() throws Exception {
        MainIntroActivity activity = launchMain();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(13.75);
        here.setLongitude(100.53);
        // mapFragment finds the fragment before the tab is opened, so the location is already in
        // its LocationManager when the tab first reads it.
        shadowOf(mapFragment(activity).locationManager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        MetroMapFragment map = openMapTab(activity);
        GoogleMap google = map.infoGoogleMap;
        assertEquals(27, google.getMarkers().size());

        assertTrue(google.performMarkerClick(marker(google, "101")));
        drawFrames(activity);
        InfoWindowFragment window = (InfoWindowFragment) map.infoWindow.getWindowFragment();
        assertTrue(window.getView().isShown());
        assertEquals("Victory Monument", window.titleView.getText().toString());
        assertEquals(PanelState.COLLAPSED, map.slidingLayout.getPanelState());
        assertTrue(map.stationNameView.getText().toString().startsWith("Victory Monument"));
        // The distance is measured from the set location (13.75, 100.53) to station 101.
        assertEquals("1.6 km", map.distanceView.getText().toString());
        assertEquals(View.VISIBLE, map.openHoursView.getVisibility());

        window.fromButton.performClick();
        google.performMarkerClick(marker(google, "103"));
        ((InfoWindowFragment) map.infoWindow.getWindowFragment()).toButton.performClick();
        idle(1000);
        assertEquals(0, MyApplication.selectedIndex);
        for (Marker marker : google.getMarkers()) {
            // Marker snippets hold station ids; 101, 102 and 103 are the stations of the planned
            // route.
            boolean onRoute = Arrays.asList("101", "102", "103").contains(marker.getSnippet());
            assertEquals(marker.getSnippet(), onRoute ? 10f : 1f, marker.getZIndex(), 0);
        }

        map.satelliteButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
        map.mapTypeButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());

        map.getView().findViewById(R.id.loc).performClick();
        assertTrue(google.isMyLocationEnabled());
        assertEquals(13.75, google.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14f, google.getCameraPosition().zoom, 0);
    }
}
