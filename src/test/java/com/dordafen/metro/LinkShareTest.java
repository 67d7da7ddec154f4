/*
 * Drives MainIntroActivity with view intents whose URI fragment names a tab and two station ids,
 * first at launch and then through onNewIntent. Each link must switch the pager to its tab, fill
 * the From or To field and show that tab's share button. The share click starts an activity whose
 * EXTRA_INTENT is an ACTION_SEND intent carrying the route link. After each cancel, a full
 * leave-and-return cycle and then a later plain ACTION_MAIN intent must leave
 * MyApplication.selectedIndex at -1.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** a route link opens the route on its tab, once; the share buttons send the link of the route shown. */
public class LinkShareTest extends AppTestBase {
    /**
     * Expected start of what sharedText returns: the send action, a space, then the share text up
     * to the route fragment, which each check appends.
     */
    private static final String SEND = Intent.ACTION_SEND + " My route\nhttps://metroguides.example/bangkok/";

    @Test
    public void linkPlansRouteOnItsTabAndShareSendsIt() {
        MainIntroActivity.skipIntro = true;
        // "#map/201/309" asks for tab index 1 with stations 201 and 309; setup() takes the
        // activity through create, start and resume before any check.
        ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class, link("#map/201/309")).setup();
        MainIntroActivity activity = controller.get();
        idle(1000);
        ViewPager tabs = activity.findViewById(R.id.pager);
        assertEquals(1, tabs.getCurrentItem());
        assertEquals("National Stadium", ((TextView) activity.findViewById(R.id.from)).getText().toString());
        MetroMapFragment map = tab(activity, 1);
        assertTrue(map.shareButton.isShown());
        map.shareButton.performClick();
        assertEquals(SEND + "#map/201/309", sharedText(activity));
        // Cancelling first means selectedIndex can only read -1 after leaveAndReturn if coming
        // back does not plan the link again.
        map.cancelRouteButton.performClick();
        leaveAndReturn(controller);

        // onNewIntent is called directly, as for an activity already running; "#scheme/104/303"
        // targets tab 0 and puts the second station in To.
        activity.onNewIntent(link("#scheme/104/303"));
        idle(1000);
        assertEquals(0, tabs.getCurrentItem());
        assertEquals("Sukhumvit", ((TextView) activity.findViewById(R.id.to)).getText().toString());
        MetroFragment scheme = tab(activity, 0);
        assertTrue(scheme.shareButton.isShown());
        scheme.shareButton.performClick();
        assertEquals(SEND + "#scheme/104/303", sharedText(activity));
        scheme.cancelRouteButton.performClick();
        leaveAndReturn(controller);
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN)); // a later intent without a link plans nothing
        idle(1000);
        assertEquals(-1, MyApplication.selectedIndex);
        controller.pause().stop().destroy();
    }

    /** The cancelled route stays cancelled when the user comes back: the link is not planned again. */
    private static void leaveAndReturn(ActivityController<MainIntroActivity> controller) {
        idle(300);
        controller.pause().stop().restart().resume();
        idle(1000);
        assertEquals(-1, MyApplication.selectedIndex);
    }

    private static Intent link(String route) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://metroguides.example/bangkok/" + route));
    }

    private static String sharedText(MainIntroActivity activity) {
        // getNextStartedActivity returns the activity started by the share click; its EXTRA_INTENT
        // holds the ACTION_SEND intent that is read here.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(MainIntroActivity activity, int index) {
        // The pager's pages are child fragments of MainTabFragment, tagged
        // "android:switcher:<pager id>:<index>", so the tag finds the page for a tab; null if no
        // MainTabFragment is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MainTabFragment)
                return (T) f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        return null;
    }
}
