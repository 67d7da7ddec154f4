/*
 * Covers three edge cases of the Info tab, each starting from the launcher with the start-up
 * consent accepted through InfoTabTest.openInfoTab. A gallery entry naming an image the stub
 * server lacks stays without a drawable while the other pages load. An unknown stored language
 * falls back to English names and leaves no item checked in the language dialog. With no store
 * app, the rate dialog and the Discover screen's store link both open the web store page.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordafen.metro.bangkok.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Error paths of the Info tab and its screens: gallery data, stored language, no store app. */
public class InfoRulesTest extends AppTestBase {

    @Test
    public void galleryFollowsPosAndLeavesAnImageTheServerLacksEmpty() throws Exception {
        // The extra entry takes pos 0, so the served images are expected on the later pages 1 and
        // 3 and the missing one on page 0.
        MyApplication.metroData.getJSONArray("img_info").put(new JSONObject().put("img", "missing.jpg").put("pos", 0));
        View root = InfoTabTest.openInfoTab(this, DialogInterface.BUTTON_POSITIVE);
        InfoTabTest.waitFor(() -> InfoTabTest.galleryImage(root, 1).getDrawable() != null
                && InfoTabTest.galleryImage(root, 3).getDrawable() != null);
        // Checked only after the other pages have loaded, so an empty page 0 means the image never
        // arrived rather than is still loading.
        assertNull(InfoTabTest.galleryImage(root, 0).getDrawable());
    }

    @Test
    public void anUnknownStoredLanguageShowsEnglishNamesAndNoChoice() throws Exception {
        // commit writes synchronously, so the onCreate below already reads "xx".
        MyApplication.prefsEditor.putString("lang", "xx").commit();
        // Running the application's onCreate again reloads its state with the stored language
        // before the launcher starts.
        RuntimeEnvironment.getApplication().onCreate();
        View root = InfoTabTest.openInfoTab(this, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Suvarnabhumi Airport", ((TextView) root.findViewById(R.id.AirportName)).getText().toString());
        root.findViewById(R.id.settings_button).performClick();
        idle(500);
        // INVALID_POSITION means no language in the list is preselected.
        assertEquals(ListView.INVALID_POSITION, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void storeLinksOpenTheWebPageWithoutAStoreApp() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, so only the
        // browser intents registered below can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=";
        // Registers a browser for the web page of each package the test opens, this app's and the
        // one the Discover screen links to.
        for (String id : new String[]{"com.dordafen.metro.bangkok", "com.example.metroguide.kualalumpur"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "org.example.browser";
            browser.activityInfo.name = "Browser";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web + id)), browser);
        }
        View root = InfoTabTest.openInfoTab(this, DialogInterface.BUTTON_POSITIVE);
        root.findViewById(R.id.rate_button).performClick();
        idle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // The market link cannot resolve here, so the web page for this package is started
        // instead.
        assertEquals(web + "com.dordafen.metro.bangkok", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        DiscovermoreActivity discover = launch(DiscovermoreActivity.class, null);
        // The extra button on the marker that TileScreensTest.tapMarker opens leads to the other
        // package's web page the same way.
        TileScreensTest.tapMarker(discover, 2).extraButton.performClick();
        assertEquals(web + "com.example.metroguide.kualalumpur", shadowOf(discover).getNextStartedActivity().getDataString());
    }
}
