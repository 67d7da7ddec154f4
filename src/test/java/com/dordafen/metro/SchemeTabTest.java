/*
 * Tests the scheme tab from the user's position through to a zoom. The test grants the
 * fine-location permission, plants a last known passive fix and presses the locate button. It then
 * taps one point of the tile view and checks the callout and the station panel shown for station
 * 202. Next it presses the panel's three buttons and reads the intents they start. Finally it
 * draws the scheme at two scales to check the stroke cap, then double-taps the same point and
 * checks the zoom.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;

import lib.map.tiles.TileView;

/** the scheme tab's tile view, a tap on a station's hotspot (callout and station panel), compact drawing when zoomed out. */
public class SchemeTabTest extends AppTestBase {
    @Test
    public void hotspotOpensStationAndZoomOutDrawsCompact() {
        MainIntroActivity a = launchMain();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(13.748);
        here.setLongitude(100.5343);
        // Robolectric's shadow keeps the fix per provider, so it is set on the passive provider,
        // the same one the Location was built with.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        a.findViewById(R.id.loc).performClick(); // the user locates himself: the scheme centres the nearest station, Siam
        idle(1000);

        TileView tiles = a.findViewById(R.id.tileview_id);
        // 757, 710 is a point in the tile view's content. Subtracting the scroll the locate step
        // left turns it into touch coordinates within the view.
        float x = 757 - tiles.getScrollX(), y = 710 - tiles.getScrollY();
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and are 50 ms apart, well under the long-press
        // timeout, so the pair counts as a tap.
        tiles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tiles.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);

        // The callout is expected as the tile view's last child, the place a newly added view
        // takes.
        CalloutView callout = (CalloutView) tiles.getChildAt(tiles.getChildCount() - 1);
        assertEquals("202", callout.data.optString("station_id"));
        assertEquals(View.VISIBLE, callout.fromButton.getVisibility());
        assertEquals("SIL", text(a, R.id.botLineMark));
        assertEquals("BTS Silom Line", text(a, R.id.botLineName));
        assertEquals("Open 05:15 – 24:00", text(a, R.id.botOpenHours));
        assertEquals("SUK", ((TextView) ((ViewGroup) a.findViewById(R.id.transferslist)).getChildAt(0).findViewById(R.id.transferLineMark)).getText().toString());
        // 266 m follows from the planted fix 13.748, 100.5343 and the destination 13.7456,
        // 100.5343 checked below: same longitude, 0.0024° of latitude at about 111 km per degree.
        assertEquals("266 m", text(a, R.id.distkm));
        assertTrue(a.findViewById(R.id.dist).isShown());

        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // before the next click.
        a.findViewById(R.id.schemeButton).performClick();
        assertEquals("202", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
        a.findViewById(R.id.naviButton).performClick();
        Intent walk = shadowOf(a).getNextStartedActivity();
        assertEquals("walking", walk.getData().getQueryParameter("travelmode"));
        assertEquals("13.7456,100.5343", walk.getData().getQueryParameter("destination"));
        a.findViewById(R.id.mapsclick).performClick();
        assertEquals("202", shadowOf(a).getNextStartedActivity().getStringExtra("active_station"));

        // The MetroView is the first child of the tile view's child at index 3; the zoom check at
        // the end reads the scale of that same child.
        MetroView scheme = (MetroView) ((ViewGroup) tiles.getChildAt(3)).getChildAt(0);
        // An 8 by 8 bitmap is enough, since only the paint's stroke cap after drawing is checked,
        // not pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // draw follows each setScale because the cap is read from the paint as the last draw left
        // it: square at 0.2, round at 1.
        tiles.setScale(0.2f);
        scheme.draw(canvas);
        assertEquals(Paint.Cap.SQUARE, scheme.paint.getStrokeCap());
        tiles.setScale(1f);
        scheme.draw(canvas);
        assertEquals(Paint.Cap.ROUND, scheme.paint.getStrokeCap());

        t = SystemClock.uptimeMillis();
        // The two taps are 100 ms apart, each with the same 50 ms down-up gap as the single tap.
        for (long at : new long[] {0, 100}) { // a double tap zooms in
            tiles.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, x, y, 0));
            tiles.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(1000);
        // From scale 1 the double tap is expected to leave child 3 at scale 2, within 0.001.
        assertEquals(2f, tiles.getChildAt(3).getScaleX(), 0.001f);
    }

    private static String text(MainIntroActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
