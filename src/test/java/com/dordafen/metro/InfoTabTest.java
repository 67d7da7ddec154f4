/*
 * Walks the Info tab end to end: gallery loading, the three text screens, a long-press data
 * reload, and the Discover, contact and rate links. It then covers the consent dialog, the privacy
 * popup, the offline-map download and a language switch with restart. The static helpers are
 * shared with InfoRulesTest: openInfoTab launches and answers the consent dialog, waitFor polls a
 * condition, and galleryImage finds a page's image by position. All steps share one launched
 * activity, so later checks depend on earlier steps, such as the offline map being downloaded
 * before the tab is reopened.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** the Info tab's gallery, texts, reload, links, dialogs, privacy popup, offline-map button and language. */
public class InfoTabTest extends AppTestBase {

    /**
     * Image and file downloads finish on other threads, so this polls up to 150 rounds of 100 ms
     * real sleep plus 100 ms of looper time, then fails the test if the condition still does not
     * hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The launcher on the Info tab, the start-up consent answered with the given button. */
    static View openInfoTab(AppTestBase test, int consent) {
        MainIntroActivity activity = test.launchMain();
        // The latest alert dialog right after launch is the consent prompt; the given button
        // answers it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(consent).performClick();
        View root = activity.getWindow().getDecorView();
        root.findViewById(R.id.nav_info).performClick();
        idle(500);
        return root;
    }

    static ImageView galleryImage(View root, int page) {
        ViewPager gallery = root.findViewById(R.id.galleryPager);
        for (int i = 0; i < gallery.getChildCount(); i++) {
            // A page is found by its left edge rather than its child index: page n lies at n times
            // the pager width, so with a 480 px pager page 2 starts at 960.
            if (gallery.getChildAt(i).getLeft() == page * gallery.getWidth()) // pages lie side by side
                return gallery.getChildAt(i).findViewById(R.id.img);
        }
        return null;
    }

    private Intent click(View root, int id) {
        root.findViewById(id).performClick();
        idle(500);
        // Returns the next activity start the application recorded, or null if the click started
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void infoTabWorks() throws Exception {
        View root = openInfoTab(this, DialogInterface.BUTTON_POSITIVE);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Three gallery pages with the bundled data and no extra entries.
        assertEquals(3, ((ViewPager) root.findViewById(R.id.galleryPager)).getAdapter().getCount());
        waitFor(() -> galleryImage(root, 0).getDrawable() != null && galleryImage(root, 2).getDrawable() != null);

        int[] buttons = {R.id.lines_button, R.id.ticketing_button, R.id.fare_button};
        String[] headings = {"Lines", "Tickets", "Fares"};
        for (int i = 0; i < 3; i++) {
            // Each button's recorded intent is relaunched as a real MainInfoText so the HTML
            // loaded into its WebView can be checked for the heading.
            MainInfoText text = launch(MainInfoText.class, click(root, buttons[i]));
            assertTrue(shadowOf((WebView) text.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data.contains(headings[i] + "</span>"));
        }

        JSONObject data = MyApplication.metroData;
        root.findViewById(R.id.settings_button).performLongClick();
        // Checked by identity, because the reloaded data may equal the old one in content.
        assertNotSame(data, MyApplication.metroData);
        assertEquals("...", ShadowToast.getTextOfLatestToast());

        assertEquals(DiscovermoreActivity.class.getName(), click(root, R.id.discovermore_button).getComponent().getClassName());
        Intent mail = click(root, R.id.contact_button).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail body must carry the app's version name line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("APP Version Name: 1.0\n"));

        root.findViewById(R.id.rate_button).performClick();
        idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Activity checks are off here, so the market link itself is started.
        assertEquals("market://details?id=com.dordafen.metro.bangkok", shadowOf(app).getNextStartedActivity().getDataString());

        click(root, R.id.gdpr_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        // Declining the consent dialog stores 999 under "GDPR".
        assertEquals(999, MyApplication.prefs.getInt("GDPR", 0));

        click(root, R.id.policy_button);
        idle(1000);
        PopupWindow policy = shadowOf(app).getLatestPopupWindow();
        assertTrue(policy.isShowing());
        assertTrue(shadowOf((WebView) policy.getContentView().findViewById(R.id.web)).getLastLoadedUrl().contains("privacypolicy"));
        policy.getContentView().findViewById(R.id.back).performClick();

        assertEquals(View.VISIBLE, root.findViewById(R.id.downloadofflinemap).getVisibility());
        root.findViewById(R.id.downloadofflinemap_button).performClick();
        idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The map downloads in the background, so the test waits until the application reports an
        // offline map.
        waitFor(app::hasOfflineMap);
        // After the download the main pager is expected on page 1.
        assertEquals(1, ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem());
        root.findViewById(R.id.nav_info).performClick();
        // Once the offline map exists, the download row is hidden on returning to the Info tab.
        assertEquals(View.GONE, root.findViewById(R.id.downloadofflinemap).getVisibility());

        TextView airport = root.findViewById(R.id.AirportName);
        assertEquals("Suvarnabhumi Airport", airport.getText().toString());
        root.findViewById(R.id.settings_button).performClick();
        idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle(500);
        assertEquals("th", MyApplication.prefs.getString("lang", ""));
        // The restart records two starts; the first is skipped and the second, the launcher's
        // intent, is launched to check the airport name in the new language.
        shadowOf(app).getNextStartedActivity(); // the restart starts the activity anew, then the launcher
        MainIntroActivity restarted = launch(MainIntroActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals("ท่าอากาศยานสุวรรณภูมิ", ((TextView) restarted.findViewById(R.id.AirportName)).getText().toString());
    }
}
