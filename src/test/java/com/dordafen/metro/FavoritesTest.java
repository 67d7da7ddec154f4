/*
 * Saves two routes, one with the scheme tab's favourite button and one from the second page of the
 * slide-down pager. It then opens the favourites list with the intent the first button started and
 * checks that the later save is listed first. Swiping the first row away deletes it from the
 * in-memory favourites and from the preferences. Tapping the remaining row returns its key to the
 * launcher, which restores the route's stations, selected overlay and time.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** favourites saved from the scheme tab and the slide-down view, listed newest first, swiped away, tapped to restore. */
public class FavoritesTest extends AppTestBase {
    @Test
    public void savedRoutesListNewestFirstSwipeDeletesTapRestores() throws Exception {
        MainIntroActivity a = launchMain();
        RoutesTest.pick((InstantAutoComplete) a.findViewById(R.id.from), "Phra");
        RoutesTest.pick((InstantAutoComplete) a.findViewById(R.id.to), "Siam");
        // The click both stores the route and starts the list for a result; the list is launched
        // below from this recorded intent so its result can be fed back under the same request.
        a.findViewById(R.id.fav).performClick(); // saves route 1 and opens the list
        ShadowActivity.IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(111, list.requestCode);
        ViewPager pages = a.findViewById(R.id.bigpager);
        pages.setCurrentItem(1);
        idle(1000);
        // Saved second, so this route must appear above route 1 in the list.
        RoutesTest.page(pages, 1).findViewById(R.id.showFav).performClick(); // saves route 2, later

        MainFav fav = launch(MainFav.class, list.intent);
        RecyclerView rows = fav.findViewById(R.id.list);
        // Row 0 holds the later save at 00:29 and row 1 the first route, Phra Ram 9 to Siam, at
        // 00:20.
        assertEquals("00:29", RoutesTest.text(rows.getChildAt(0), R.id.vTime));
        assertEquals("00:20", RoutesTest.text(rows.getChildAt(1), R.id.vTime));
        long day = 86400000L; // a month apart too
        // sortByField is called directly on two entries of one day and 31 days in milliseconds;
        // the larger value must come first, so newest-first holds across a month as well.
        assertEquals(31 * day, FavoritesAdapter.sortByField(new JSONArray().put(new JSONObject().put("n", day)).put(new JSONObject().put("n", 31 * day)), "n").getJSONObject(0).getLong("n"));

        View first = rows.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A synthetic swipe: down at x 10 on the middle of the first row, ten moves of 30 px at 10
        // ms steps, then up at x 310, which is 300 px to the right in 120 ms.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) rows.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 30, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 310, y, 0));
        // Idling lets the swipe-away handling finish before the deletion is checked.
        idle(2000);
        assertEquals("[\"301-104-0\"]", MyApplication.favorites.names().toString());
        // The stored "favs" string equals the in-memory JSON, so the deletion was persisted as
        // well.
        assertEquals(MyApplication.favorites.toString(), MyApplication.prefs.getString("favs", ""));

        rows.getChildAt(0).performClick();
        Intent result = shadowOf(fav).getResultIntent();
        assertEquals("301-104-0", result.getStringExtra("fav"));
        // Emptied first so the overlay checked below can only come from restoring the returned
        // favourite.
        MyApplication.overlays.clear();
        // Delivers the list's result to the launcher under the recorded request, as the system
        // would when the list finishes.
        shadowOf(a).receiveResult(list.intent, Activity.RESULT_OK, result);
        idle(1000);
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals("00:20", MyApplication.overlays.get(0).time);
        View screen = a.getWindow().getDecorView();
        assertEquals("Phra Ram 9 Siam", RoutesTest.text(screen, R.id.from) + " " + RoutesTest.text(screen, R.id.to));
        assertEquals("00:20", RoutesTest.text(pages, R.id.time));
    }
}
