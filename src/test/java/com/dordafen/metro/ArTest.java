package com.dordafen.metro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/** the AR tab places station callouts by bearing and distance from the location and the compass heading. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArTest extends AppTestBase {
    static Sensor accelerometer, magnetometer;

    /** A device with a back camera, an accelerometer and a magnetometer; the permissions as given. */
    static SensorManager device(boolean camera) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    /** The tab's fragment of that type, once its tab is selected. */
    static <T extends Fragment> T tab(MainIntroActivity activity, int item, Class<T> type) {
        activity.findViewById(item).performClick();
        idle(500);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            for (Fragment tab : f.getChildFragmentManager().getFragments())
                if (type.isInstance(tab)) return type.cast(tab);
        return null;
    }

    /** Held upright, the camera facing east: gravity along +Y, the field north (-X) and down (-Y). */
    static void faceEast(SensorManager sensors) throws InterruptedException {
        Thread.sleep(20); // the callouts move at most once in 16 ms
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.81f, 0}).setTimestamp(1).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{-40, -10, 0}).setTimestamp(1).build());
        idle(100);
    }

    static void locate(MainIntroActivity activity, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle(100);
    }

    static CalloutView callout(ArFragment ar, String stationId) {
        for (CalloutView c : ar.stationMarkers) if (stationId.equals(c.bubbleLayout.getTag())) return c;
        return null;
    }

    @Test
    public void calloutsFollowBearingAndDistance() throws InterruptedException {
        SensorManager sensors = device(true);
        MainIntroActivity activity = launchMain();
        ArFragment ar = tab(activity, R.id.nav_ar, ArFragment.class);
        FrameLayout frame = ar.getView().findViewById(R.id.frame);
        CameraPreview preview = (CameraPreview) frame.getChildAt(0);
        // the system creates the preview's surface; this camera sees 60 degrees across
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Camera.Parameters parameters = preview.c.getParameters();
        parameters.set("horizontal-view-angle", "60");
        preview.c.setParameters(parameters);
        holder.emitSurfaceChanged(0, frame.getWidth(), frame.getHeight());

        // between Siam (400 m west) and Chit Lom (566 m at 107 degrees), facing east, 1 km range
        locate(activity, 13.7456, 100.5380);
        faceEast(sensors);
        assertEquals(89, ar.azimuth, 1.5); // magnetic east less Bangkok's declination
        CalloutView chitLom = callout(ar, "105"), siam = callout(ar, "104"), nana = callout(ar, "107");
        float width = frame.getWidth(), perDegree = width / 60;
        assertEquals(width / 2 + 18 * perDegree, chitLom.layoutParams.leftMargin + chitLom.bubbleLayout.getWidth() / 2, perDegree);
        assertEquals(View.VISIBLE, chitLom.getVisibility());
        assertTrue(siam.layoutParams.leftMargin < 0); // behind
        assertTrue(siam.layoutParams.topMargin > chitLom.layoutParams.topMargin); // nearer is lower
        assertEquals(View.GONE, nana.getVisibility()); // 2 km, out of range
        assertEquals("566 m", chitLom.kmView.getText().toString());

        // the radar shows Chit Lom 566 m of its 1 km radius at 107 degrees
        Bitmap radar = Bitmap.createBitmap(ar.radarView.getWidth(), ar.radarView.getWidth(), Bitmap.Config.ARGB_8888);
        ar.radarView.draw(new Canvas(radar));
        double r = radar.getWidth() / 2.0 * 0.566, a = Math.toRadians(107 - 90);
        assertEquals(0xffffffff, radar.getPixel((int) Math.round(radar.getWidth() / 2.0 + r * Math.cos(a)),
                (int) Math.round(radar.getWidth() / 2.0 + r * Math.sin(a))));

        // a 3 km range takes Nana in
        Thread.sleep(20);
        ((SeekBar) ar.getView().findViewById(R.id.distanceChange)).setProgress(30);
        assertEquals(View.VISIBLE, nana.getVisibility());

        // a tap opens the station on the scheme
        chitLom.bubbleLayout.performClick();
        idle(500);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        MetroFragment scheme = tab(activity, R.id.nav_scheme, MetroFragment.class);
        assertEquals("105", scheme.stationInfoBubble.data.optString("station_id"));
        assertNull(preview.getParent()); // the camera preview is taken down
    }

    /** A refused camera: no preview and no callouts, and no new request until half a minute has passed. */
    @Test
    public void refusedCamera() throws InterruptedException {
        SensorManager sensors = device(false);
        MainIntroActivity activity = launchMain();
        ArFragment ar = tab(activity, R.id.nav_ar, ArFragment.class);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        locate(activity, 13.7456, 100.5380);
        faceEast(sensors);
        FrameLayout frame = ar.getView().findViewById(R.id.frame);
        assertEquals(2, frame.getChildCount()); // the overlay and the markers, no camera preview
        assertEquals(View.GONE, callout(ar, "105").getVisibility());

        tab(activity, R.id.nav_scheme, MetroFragment.class);
        tab(activity, R.id.nav_ar, ArFragment.class);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        tab(activity, R.id.nav_scheme, MetroFragment.class);
        idle(30000);
        tab(activity, R.id.nav_ar, ArFragment.class);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
