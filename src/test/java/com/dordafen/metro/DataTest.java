/*
 * Checks that a version-0 copy of the metro data written to the files directory is loaded first,
 * then replaced once the launcher starts by a newer copy from the stub server. That newer copy is
 * both saved to the file and redrawn on the scheme. A second check shows that with no active
 * network a download writes no file and keeps the data in memory. The static find helper walks the
 * view tree to reach the scheme view.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** the downloaded copy in the files dir wins over the asset; the start downloads a newer copy and redraws. */
public class DataTest extends AppTestBase {

    @Test
    public void downloadsNewerDataAndRedraws() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        JSONObject old;
        try (InputStream in = app.getAssets().open("metro.json")) {
            // Starting from the bundled asset gives a complete data set, and forcing version 0
            // makes any served copy count as newer.
            old = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("version", 0);
        }
        // Removing station 101's hotspots lets the hotspot count at the end show whether the
        // scheme was redrawn from the downloaded data.
        old.getJSONObject("metro").getJSONObject("stations").getJSONObject("101").remove("hotspots");
        File file = new File(app.getFilesDir(), "metro.json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(old.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Loading after the file is written makes this version-0 copy, not the asset, the data in
        // memory, as the next assertion checks.
        app.loadMetroData(true);
        assertEquals(0, MyApplication.metroData.getInt("version"));

        MainIntroActivity activity = launchMain(); // MainTabFragment asks for a newer copy
        MetroView scheme = find(activity.getWindow().getDecorView(), MetroView.class);
        assertNotNull(scheme);
        // The download finishes off the main thread, so the loop mixes real sleeps with
        // main-looper idling, up to 100 rounds, until the version changes.
        for (int i = 0; i < 100 && MyApplication.metroData.getInt("version") == 0; i++) {
            Thread.sleep(50);
            idle(100);
        }
        idle(500);
        assertEquals(1, MyApplication.metroData.getInt("version"));
        assertEquals(1, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getInt("version"));
        // Only the downloaded data still carries station 101's hotspots, so the full count of 27
        // shows the scheme was rebuilt from it.
        assertEquals(27, scheme.hotSpots.size()); // "reloadMap" redrew the scheme with station 101's hotspot

        // without a network nothing is fetched and the loaded data stays
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the file gone, any download that did happen would show up as a recreated file.
        file.delete();
        app.downloadMetro(true);
        Thread.sleep(300);
        idle(500);
        assertEquals(false, file.exists());
        assertEquals(1, MyApplication.metroData.getInt("version"));
    }

    /**
     * Depth-first, pre-order search that checks the view itself before its children and returns
     * the first match, or null when the subtree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
