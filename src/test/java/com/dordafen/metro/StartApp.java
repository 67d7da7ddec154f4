/*
 * Restores the preferences saved by the last run into MyApplication's editor, then builds
 * MainIntroActivity with the intro flag cleared and advances the main looper. It then prints the
 * visible texts of the window and of any showing dialog, and renders the decor view to a PNG. The
 * preferences are written back at the end, and the next run reads that file at its start. print
 * walks the view tree depth first.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * The start command (README): launches the launcher activity under Robolectric with the stub server up, lets the
 * main looper settle, prints the texts on screen and writes target/screen.png. The app's preferences are kept in
 * target/start-prefs between runs, so the first run shows the intro and later runs the five tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The server is started before the activity is built, so it is up during setup.
        StubServer.start();
        File saved = new File("target/start-prefs");
        // On a first run the file is absent and the app keeps its default preferences.
        if (saved.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
                // The unchecked cast relies on the file holding the HashMap written at the end of
                // this method.
                for (Map.Entry<String, Object> e : ((Map<String, Object>) in.readObject()).entrySet()) {
                    Object v = e.getValue();
                    // Float and Set<String> values, which SharedPreferences can also hold, match
                    // none of these checks and are dropped silently.
                    if (v instanceof Long) MyApplication.prefsEditor.putLong(e.getKey(), (Long) v);
                    if (v instanceof Integer) MyApplication.prefsEditor.putInt(e.getKey(), (Integer) v);
                    if (v instanceof Boolean) MyApplication.prefsEditor.putBoolean(e.getKey(), (Boolean) v);
                    if (v instanceof String) MyApplication.prefsEditor.putString(e.getKey(), (String) v);
                }
                // commit writes synchronously, so the values are in place before the activity is
                // built.
                MyApplication.prefsEditor.commit();
            }
        }
        // The flag is cleared so the intro is not skipped by it; the restored preferences then
        // decide between intro and tabs.
        MainIntroActivity.skipIntro = false;
        MainIntroActivity activity = Robolectric.buildActivity(MainIntroActivity.class).setup().get();
        // Three seconds of simulated time let delayed posts on the main looper run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View root = activity.getWindow().getDecorView();
        print(root);
        // getLatestDialog can return a dialog already dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) print(dialog.getWindow().getDecorView());
        // The size comes from the laid-out decor view; w360dp-h640dp at xhdpi (2×) gives 720 by
        // 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
            // The copy is a Serializable HashMap, matching the cast applied when the file is read
            // back.
            out.writeObject(new HashMap<>(MyApplication.prefs.getAll()));
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void print(View view) {
        // A hidden view, or one with no visible rectangle, is skipped together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
