/*
 * Starts the app with the intro enabled and checks the intro page and its fifteen tile images. It
 * then moves to the tabs page, plans a route between two searched stations and picks the second
 * route. The activity is destroyed, MyApplication's static route state is wiped and the main
 * activity is launched again. The test then checks that the route list, the selected index and
 * both station names come back. pick types into a search field and takes its first drop-down item.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** the intro's flipping tiles on a first start, then the five tabs; a planned route is kept when the app is left and started again. */
public class StartTest extends AppTestBase {
    @Test
    public void introThenTabsAndRouteKeptOverPause() {
        MainIntroActivity.skipIntro = false;
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
        MainIntroActivity activity = controller.get();
        // After 3.2 s of simulated time at least two of the fifteen tiles are expected to show a
        // nonzero Y rotation.
        idle(3200);
        ViewPager pages = activity.findViewById(R.id.container);
        assertEquals(0, pages.getCurrentItem());
        int flipped = 0;
        // The ids are built from the index, img0 to img14 and limg0 to limg14, so they are
        // resolved by name.
        for (int i = 0; i < 15; i++) {
            assertNotNull(((ImageView) activity.findViewById(id(activity, "img" + i))).getDrawable());
            if (activity.findViewById(id(activity, "limg" + i)).getRotationY() != 0) flipped++;
        }
        assertTrue("tiles flip", flipped >= 2);

        // Moving to page 1 is expected to set skipIntro and lock the pager against swiping back to
        // page 0.
        pages.setCurrentItem(1, true);
        idle(600);
        assertTrue(MainIntroActivity.skipIntro);
        assertFalse("no swiping back to the intro", pages.canScrollHorizontally(-1));
        assertEquals(5, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().size());
        pick(activity.findViewById(R.id.from), "Phra");
        pick(activity.findViewById(R.id.to), "Siam");
        ((ViewPager) activity.findViewById(R.id.bigpager)).setCurrentItem(1); // the second of two routes
        idle(1000);

        controller.pause().stop().destroy();
        // Clearing the static route state means the checks after relaunch show that the route was
        // restored, not left in memory.
        MyApplication.overlays.clear();
        MyApplication.selectedIndex = -1;
        MyApplication.departureId = MyApplication.destinationId = "";
        activity = launchMain();
        // Index 1 is the second route chosen on the big pager before the activity was destroyed.
        assertEquals(1, MyApplication.selectedIndex);
        assertEquals(2, MyApplication.overlays.size());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.bigpager)).getCurrentItem());
        // Typing "Phra" gave "Phra Ram 9" as the first suggestion.
        assertEquals("Phra Ram 9", ((TextView) activity.findViewById(R.id.from)).getText().toString());
        assertEquals("Siam", ((TextView) activity.findViewById(R.id.to)).getText().toString());
        assertTrue(activity.findViewById(R.id.sharebutton).isShown());
    }

    /**
     * getIdentifier returns 0 when no id has that name.
     */
    private static int id(MainIntroActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Types into a search field and takes the first suggestion. */
    static void pick(InstantAutoComplete field, String text) {
        // After the text is set, 500 ms are given to the filter before the drop-down is shown and
        // its first item clicked.
        field.requestFocus();
        field.setText(text);
        idle(500);
        field.showDropDown();
        idle(100);
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        idle(1000);
    }
}
