/*
 * Sets a last known passive location, taps the scheme tab's location button and checks the
 * fine-location request. It then grants the permission and replays onRequestPermissionsResult by
 * hand. The app must store that location and open the info bubble for station 108 inside the
 * station map view. One location listener must be registered, and closing the activity must remove
 * it.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dordafen.metro.bangkok.R;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** the scheme's location button asks for the permission, and once granted opens the nearest station. */
public class LocationTest extends AppTestBase {
    /**
     * Shared with PermissionRefusedTest, both as the expected request and as the permissions
     * argument of the replayed result.
     */
    static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void locationButtonOpensNearestStation() throws JSONException {
        MainIntroActivity activity = launchMain();
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(13.7372);
        here.setLongitude(100.5600);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        MetroFragment scheme = LinkShareTest.tab(activity, 0);
        scheme.getView().findViewById(R.id.loc).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(FINE, request.requestedPermissions);

        // Granting in the shadow application calls nothing back, so the result is handed to the
        // activity directly; 0 is PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(FINE);
        activity.onRequestPermissionsResult(request.requestCode, FINE, new int[]{0});
        idle(1000);
        assertEquals(here, activity.app.location);
        assertEquals("108", scheme.stationInfoBubble.data.getString("station_id"));
        assertSame(scheme.stationMapView, scheme.stationInfoBubble.getParent());

        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size()); // the map tab follows the location
        close(activity);
        assertEquals(0, shadowOf(locations).getRequestLocationUpdateListeners().size());
    }
}
