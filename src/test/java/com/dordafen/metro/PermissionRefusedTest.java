/*
 * Refuses the fine-location request made by the scheme tab's location button, then checks that no
 * bubble opens and no location is stored. With the rationale flag set, switching to the map tab
 * must show two dialogs tagged "dialog": a PermissionNoticeFragment in the tab and a
 * PermissionRationaleFragment in the activity. Neither may trigger a new request on its own. The
 * notice's positive button shows the rationale text as a single toast. The rationale's positive
 * button adds no toast and makes a fresh request with code 1.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A refused location permission: no station opens; the map tab then explains why, and asks again after a rationale. */
public class PermissionRefusedTest extends AppTestBase {
    @Test
    public void refusalShowsNoticeAndRationale() {
        MainIntroActivity activity = launchMain();
        MetroFragment scheme = LinkShareTest.tab(activity, 0);
        scheme.getView().findViewById(R.id.loc).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Replayed by hand with request code 1; -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, LocationTest.FINE, new int[]{-1});
        idle(500);
        assertNull(scheme.stationInfoBubble);
        assertNull(activity.app.location);

        // Set only after the refusal, so it is the map tab's check that sees a rationale is due.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LocationTest.FINE[0], true);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle(500);
        String why = activity.getString(R.string.permission_rationale_location);
        MetroMapFragment map = LinkShareTest.tab(activity, 1);
        DialogFragment notice = (DialogFragment) map.getChildFragmentManager().findFragmentByTag("dialog");
        assertTrue(notice instanceof MetroUtils.PermissionNoticeFragment);
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(rationale instanceof MetroUtils.PermissionRationaleFragment);
        // asked is the scheme tab's request object; getting the same object back means nothing has
        // been requested since.
        assertSame("no request before the rationale is read", asked, shadowOf(activity).getLastRequestedPermission());

        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(why, ShadowToast.getTextOfLatestToast());
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        // The count stays at one: the rationale's button makes a new request rather than showing
        // another toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
