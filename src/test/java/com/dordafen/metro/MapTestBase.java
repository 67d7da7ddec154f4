package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.bangkok.R;
import com.dordafen.metro.overlay.StationMarker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** What the map tests share: the map tab, its markers, draw passes (Robolectric runs none), taps, no network. */
abstract class MapTestBase extends AppTestBase {
    static final String MAP_URL = "https://downloads.example/uploads/metro/offline/bangkok.map";

    static MetroMapFragment mapFragment(MainIntroActivity activity) {
        for (Fragment tabs : activity.getSupportFragmentManager().getFragments())
            for (Fragment tab : tabs.getChildFragmentManager().getFragments())
                if (tab instanceof MetroMapFragment) return (MetroMapFragment) tab;
        return null;
    }

    /** Taps the Map item of the bottom navigation, as a user does. */
    static MetroMapFragment openMapTab(MainIntroActivity activity) {
        activity.findViewById(R.id.nav_map).performClick();
        idle(2000);
        return mapFragment(activity);
    }

    static Marker marker(GoogleMap map, String stationId) {
        for (Marker marker : map.getMarkers())
            if (marker.getSnippet().equals(stationId)) return marker;
        return null;
    }

    static GoogleMap googleMap(SupportMapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        idle(10);
        return map[0];
    }

    /** Draw passes, which let sliding panels settle and mapsforge render its frames on its own threads. */
    static void drawFrames(Activity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 15; i++) {
            root.draw(new Canvas(bitmap));
            Thread.sleep(50);
            idle(50);
        }
    }

    static void tap(View view, double x, double y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) x, (float) y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) x, (float) y, 0));
        idle(500);
    }

    /** Taps a station's icon on the offline map (the icon stands above its point). */
    static void tapStation(MapView map, StationMarker station) {
        Point point = map.getMapViewProjection().toPixels(station.getLatLong());
        tap(map, point.x, point.y - station.getBitmap().getHeight() / 2.0);
    }

    static void noNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** An offline map downloaded earlier: the server's file in the app's files dir. */
    static void putOfflineMap() throws Exception {
        try (InputStream in = new URL(MAP_URL).openStream()) {
            Files.copy(in, new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline.map").toPath());
        }
    }
}
