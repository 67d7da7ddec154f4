/*
 * Shows metro stations as labelled markers over a live camera preview, placed by compass heading
 * and GPS distance. startSensing builds the views once through setupViews, which also calls
 * loadStations to create one hidden marker per distinct station position. It then starts the
 * orientation sensor and calls checkPermissionsAndStart, which either requests the missing
 * permissions or starts GPS updates and adds the camera preview. Each location fix goes through
 * onLocationChanged to updateStationDistances, which stores each marker's bearing in xOffset and
 * its distance in yOffset, sorts and stacks the markers, then calls updateMarkers. Each
 * orientation change also calls updateMarkers, which places the markers on screen from the azimuth
 * and those stored values.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.bangkok.R;
import com.dordafen.metro.orientation.listener.OrientationListener;
import com.dordafen.metro.orientation.sensor.OrientationSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ArFragment extends Fragment implements OrientationListener, LocationListener {

    public MyApplication app;
    static String TAG = "app";
    /**
     * When true, updateStationDistances measures from MyApplication.lat/lng instead of the real
     * fix, and an unsupported orientation sensor no longer stops the distance and marker updates.
     */
    boolean debugLocation = false;
    boolean viewCreated = false;
    SeekBar distanceSeekBar;
    TextView notInRangeText;
    TextView kmText;
    public Double azimuth = 0.0;
    /**
     * Set while a permission request is outstanding, so repeated calls do not stack requests; a
     * delayed task clears it after 30 seconds.
     */
    boolean permissionPending = false;
    DisplayMetrics displayMetrics;


    //markers

    public ArrayList<CalloutView> stationMarkers = null;
    /**
     * Marker size in pixels, converted from 300 x 65 dp in setupViews and shared by every marker's
     * layout params.
     */
    int markerWidth;
    int markerHeight;

    /**
     * Zero means not read yet; updateMarkers reads it from the camera on the first drawn frame and
     * keeps it.
     */
    public float horizontalViewAngle = 0;
    float screenWidth;
    CameraPreview cameraPreview;
    FrameLayout markersLayout, overlayLayout;
    RadarView radarView;
    LinearLayout displayLayout;
    FrameLayout frameLayout;
    int[] markerPositions = null;
    int[] markerFlags = null;
    Context context;
    /**
     * Time of the last positioned frame, used by updateMarkers to drop updates that come too
     * quickly.
     */
    long lastFrameTime = 0;

    protected LocationManager locationManager;

    OrientationSensor orientationSensor;

    private void checkPermissionsAndStart() {
        boolean hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasLocation || !hasCamera) {
            // Request the missing permissions.

            HashSet<String> list = new HashSet<>();
            // Codes work out as 1 when only location is missing, 2 when only the camera is missing
            // (0 is overwritten below), and 3 when both are missing.
            int requestCode = !hasLocation ? 1 : 0;
            if (!hasLocation) {
                list.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!hasCamera) {
                requestCode = 2;
                list.add(Manifest.permission.CAMERA);
            }

            if (!hasLocation && !hasCamera) {
                requestCode = 3;
            }


            Log.d(TAG, "enablePermissions: " + list.toArray(new String[list.size()]));
            if (!permissionPending) {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        list.toArray(new String[list.size()]),
                        requestCode);
                permissionPending = true;
                // Clears the pending flag after 30 seconds, so a later call can ask again if the
                // user has not answered.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionPending = false;
                    }
                }, 30000);
            }
        } else {

            try {
                // GPS fixes arrive at most every 10 seconds or every 10 meters; a failure here is
                // logged and the rest of the start still runs.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,

                        10000, 10, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Seeds the distances right away from the passive provider's last fix; if that is
            // null, updateStationDistances shows the not-in-range text and stops there.
            app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            onLocationChanged(app.location);

            try {
                // The preview is created only once; stopSensing removes it and sets it to null, so
                // the next start creates a new one.
                if (cameraPreview == null) {
                    // Add the camera preview below the overlay and the markers.
                    cameraPreview = new CameraPreview(getActivity().getBaseContext());
                    frameLayout.addView(cameraPreview);
                    // The overlay is raised first and the markers second, so the markers end up
                    // above both the preview and the overlay.
                    frameLayout.bringChildToFront(overlayLayout);
                    frameLayout.bringChildToFront(markersLayout);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the markers only once; a non-null list means they already exist and the call does
     * nothing.
     */
    public void loadStations() {
        if (stationMarkers != null) {
            return;
        }
        stationMarkers = new ArrayList<CalloutView>();
        // Load data from MyApplication.metroData and add markers
        try {
            Iterator<String> stationKeys = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
            // One listener serves every marker: the bubble's tag holds the station id, which is
            // posted as "open.<id>" after "showScheme", and sensing then stops.
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new MessageEvent("showScheme"));
                    EventBus.getDefault().post(new MessageEvent("open." + view.getTag()));
                    stopSensing();
                }
            };

            // Holds "lat,lon" strings already seen, so several stations sharing the same
            // coordinates get one marker, from the first key met.
            HashSet<String> stationLatLons = new HashSet<>();

            while (stationKeys.hasNext()) {
                String stationKey = stationKeys.next();
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationKey);

                String stationName = station.getString("station_name");
                // Stations without a name get no marker.
                if (stationName.length() > 0) {

                    double lat = station.getDouble("lat");
                    double lng = station.getDouble("lon");
                    // While both values are zero, the first named station's coordinates become the
                    // debug location used by updateStationDistances.
                    if (MyApplication.lat == 0 && MyApplication.lng == 0) {
                        MyApplication.lat = lat;
                        MyApplication.lng = lng;
                    }

                    // A station with a zero latitude or longitude is skipped.
                    if (lat != 0 && lng != 0) {
                        String latlon = station.getString("lat") + "," + station.getString("lon");
                        if (!stationLatLons.contains(latlon)) {
                            stationLatLons.add(latlon);


                            // Create a new callout view
                            CalloutView calloutView = new CalloutView(getContext());

                            // Half-transparent white background (alpha 0x80).
                            calloutView.setBg(0x80ffffff);


                            // Set the tag of the callout so we know which station was clicked
                            calloutView.bubbleLayout.setTag(station.getString("station_id"));


                            // Create a location and set the lat and lon
                            calloutView.location = new Location("");
                            calloutView.location.setLatitude(lat);
                            calloutView.location.setLongitude(lng);

                            calloutView.setTitle(app.getCleanedString(station, "station_name"));

                            if (app.isNativeLanguage()) {
                                calloutView.setSubtitle(null);

                            } else {
                                if (station.getString("station_name_en").length() > 0) {
                                    // "/|" is replaced before the remaining "|" marks, so "A/|B|C"
                                    // becomes "A/B C".
                                    calloutView.setSubtitle(station.getString("station_name_en").replace("/|", "/").replace("|", " "));
                                } else {
                                    calloutView.setSubtitle(null);
                                }
                            }
                            // Markers start hidden; updateMarkers shows the ones within the chosen
                            // range.
                            calloutView.setVisibility(View.GONE);
                            calloutView.hideButtons();
                            calloutView.arrow.setVisibility(View.GONE);

                            // Each marker keeps its own params object, which updateMarkers changes
                            // in place every frame.
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(markerWidth, markerHeight);
                            calloutView.layoutParams = lp;

                            calloutView.bubbleLayout.setClickable(true);
                            calloutView.bubbleLayout.setOnClickListener(onClick);

                            // Set the layout parameters for the callout view
                            calloutView.setLayoutParams(lp);

                            // Add the callout view to the list of station markers
                            stationMarkers.add(calloutView);


                            // Add the callout view to the markers layout
                            markersLayout.addView(calloutView);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs the inflated view from onCreateView, and must run before startSensing uses
     * orientationSensor and locationManager; viewCreated records that it has run.
     */
    public void setupViews() {
        viewCreated = true;
        View v = getView();

        app = (MyApplication) getContext().getApplicationContext();
        context = getContext();


        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


        orientationSensor = new OrientationSensor(getContext().getApplicationContext(), this);
        orientationSensor.configure(0.5, 10.0, 10.0);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels for the screen density, e.g. 300 dp at density 2.0 gives 600 px.
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, metrics);
        markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, metrics);

        // Reference the "not in range" TextView
        notInRangeText = v.findViewById(R.id.notInRange);

        // Reference the frameLayout
        frameLayout = v.findViewById(R.id.frame);

        overlayLayout = v.findViewById(R.id.overlay);

        radarView = v.findViewById(R.id.radar);
        radarView.arFragment = this;
        radarView.setClickable(true);

        // Holding the radar for more than 3 seconds toggles the debug location
        radarView.setOnTouchListener(new View.OnTouchListener() {

            // Time of the last press, kept in this listener instance between the down and up
            // events.
            long lastDown = 0;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastDown = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A press held longer than 3000 ms toggles the debug location and recomputes
                    // distances; returning false leaves the event free for the radar's own click
                    // handling.
                    if (System.currentTimeMillis() - lastDown > 3000) {
                        Log.d(TAG, "onTouch: longpress");
                        debugLocation = !debugLocation;
                        updateStationDistances();
                        Toast.makeText(getActivity(), "Debug location", Toast.LENGTH_SHORT).show();


                    }
                }
                return false;
            }


        });

        displayLayout = v.findViewById(R.id.display);

        // Reference the markers layout
        markersLayout = v.findViewById(R.id.markers);
        distanceSeekBar = v.findViewById(R.id.distanceChange);
        kmText = v.findViewById(R.id.km);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Progress counts steps of 100 meters, e.g. 25 means 2500 m, the same range
                // updateMarkers compares with the marker distances.
                kmText.setText(app.formatDistance(distanceSeekBar.getProgress() * 100));
                updateStationDistances();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Get the screen dimensions
        displayMetrics = new DisplayMetrics();
        // The screen width in pixels sets the horizontal scale of markers and the size of the
        // per-frame arrays.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Load the stations
        loadStations();

        // Bring the overlay layout to the front of all other views
        frameLayout.bringChildToFront(overlayLayout);


    }

    /**
     * Stops orientation and GPS updates and drops the camera preview; startSensing has to be
     * called again to resume.
     */
    public void stopSensing() {
        orientationSensor.stop();
        locationManager.removeUpdates(this);

        frameLayout.removeView(cameraPreview);
        cameraPreview = null;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are only received while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    public void startSensing() {
        // onStop resets viewCreated, so the first start after a stop runs setupViews again.
        if (!viewCreated) {
            setupViews();
        }

        orientationSensor.start(SensorManager.SENSOR_DELAY_NORMAL);


        checkPermissionsAndStart();

    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        viewCreated = false;
    }

    @Override
    public void onOrientationChanged(Double azimuth, Double pitch, Double roll) {
        this.azimuth = azimuth;
        if (app.location != null) {
            // Correct the magnetic azimuth by the local declination
            GeomagneticField geomagneticField = new GeomagneticField(
                    Double.valueOf(app.location.getLatitude()).floatValue(),
                    Double.valueOf(app.location.getLongitude()).floatValue(),
                    Double.valueOf(app.location.getAltitude()).floatValue(),
                    System.currentTimeMillis()
            );
            // Adds the local declination to turn the magnetic heading into a true one, matching
            // bearingTo; the modulo wraps values such as 359 + 2 = 361 to 1.
            this.azimuth += geomagneticField.getDeclination();
            this.azimuth = this.azimuth % 360;
        }

        updateMarkers();


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.fragment_main_ar, container, false);

        return v;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.app.location = location;
        updateStationDistances();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    // Called on the main thread when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        String[] parts = event.text.split("\\.");


    }

    public void updateMarkers() {

        // Nothing can be placed without a position, a preview and its camera.
        if (this.app.location == null || cameraPreview == null || cameraPreview.c == null) {
            return;
        }
        // Without a usable orientation sensor the text says AR is not supported, and only debug
        // mode goes on to place markers.
        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugLocation) {
                return;
            }
        }


        // Stations are not loaded yet
        if (stationMarkers == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;


        // Updates that arrive within 16 ms of the last drawn frame are skipped, which caps marker
        // placement at about 60 frames per second.
        if (elapsed < 16) { //60 fps
            return;
        }

        lastFrameTime = now;


        // Get the horizontal view angle from the camera
        if (horizontalViewAngle == 0) {
            // Read once and kept, so later frames do not query the camera parameters again.
            horizontalViewAngle = cameraPreview.c.getParameters().getHorizontalViewAngle();
        }

        // Calculate the distance between each degree of the horizontal view angle
        float pixelsPerDegree = screenWidth / horizontalViewAngle;

        FrameLayout.LayoutParams lp;
        float y;

        float vert = 0;

        // Vertical room for a marker's top edge: distance zero sits at the bottom, at y equal to
        // this value, and the edge of the range sits at the top, at y equal to 0.
        vert = (displayLayout.getHeight() - markerHeight);

        if (markerPositions == null) {
            markerPositions = new int[(int) screenWidth];
        }
        if (markerFlags == null) {
            markerFlags = new int[(int) screenWidth];
        }


        Arrays.fill(markerPositions, 0);
        Arrays.fill(markerFlags, 1);


        // Loop through the station markers
        for (CalloutView calloutView : stationMarkers) {
            // Stations farther than the range set by the seek bar are hidden and skipped.
            if (calloutView.yOffset > (distanceSeekBar.getProgress() * 100)) {
                calloutView.setVisibility(View.GONE);
                continue;
            } else {
                calloutView.setVisibility(View.VISIBLE);

            }

            int halfLayoutWidth = calloutView.bubbleLayout.getWidth() / 2;


            // Angle from the heading to the station, folded into -180..180; e.g. bearing 10 with
            // azimuth 350 gives -340, then 20.
            float ang = (float) (calloutView.xOffset - azimuth);
            if (ang < 0) {
                ang = 360 + ang;
            }
            if (ang > 180) {
                ang = ang - 360;
            }

            y = vert;

            // With a 1080 px screen and a 60 degree view angle, pixelsPerDegree is 18, so an angle
            // of 20 gives x = 540 + 360 = 900; half the bubble width is taken off below to center
            // it there.
            int x = (int) (screenWidth / 2 + (ang) * pixelsPerDegree);


            // Scales distance into height; e.g. vert 1000, range 2000 m and distance 500 m give y
            // = 1000 - 250 = 750.
            y = y - ((calloutView.yOffset * y) / (distanceSeekBar.getProgress() * 100));


            lp = calloutView.layoutParams;
            lp.setMargins(x - halfLayoutWidth, (int) y, 0, 0);

            calloutView.setLayoutParams(calloutView.layoutParams);
        }

        // The radar is redrawn on every frame that places markers.
        radarView.invalidate();
    }

    /**
     * Recomputes bearing and distance from the current (or debug) position to every marker, shows
     * or hides the not-in-range text, and re-stacks the markers nearest-on-top before placing
     * them.
     */
    public void updateStationDistances() {
        if (!orientationSensor.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugLocation) {
                return;
            }
        }
        Location currentLocation = app.location;
        if (currentLocation == null) {
            notInRangeText.setVisibility(View.VISIBLE);
            return;
        }

        if (debugLocation) {
            // Works on a copy, so the debug coordinates never overwrite the real fix in
            // app.location.
            currentLocation = new Location(currentLocation);
            currentLocation.setLatitude(MyApplication.lat);
            currentLocation.setLongitude(MyApplication.lng);
        }

        // Starts far above any real distance, so the first marker always sets the closest value.
        float closest = 999999;

        if (this.stationMarkers == null) {
            return;
        }
        for (CalloutView calloutView : stationMarkers) {


            // bearingTo gives -180..180 degrees from true north; negatives are shifted into
            // 0..360, e.g. -90 becomes 270.
            calloutView.xOffset = currentLocation.bearingTo(calloutView.location);
            if (calloutView.xOffset < 0) {
                calloutView.xOffset = 360 + calloutView.xOffset;
            }
            // Straight-line distance in meters, also shown on the marker.
            calloutView.yOffset = currentLocation.distanceTo(calloutView.location);
            if (closest > calloutView.yOffset) {
                closest = calloutView.yOffset;
            }
            calloutView.setKm(app.formatDistance(calloutView.yOffset));

        }
        // The not-in-range text is hidden only when some station lies within 11 km.
        if (closest < 11000) {
            notInRangeText.setVisibility(View.GONE);
        } else {
            notInRangeText.setVisibility(View.VISIBLE);
        }
        // Sorts the markers by ascending distance, nearest first.
        Collections.sort(stationMarkers, new Comparator<CalloutView>() {
            @Override
            public int compare(CalloutView a, CalloutView b) {
                return a.yOffset > b.yOffset ? 1 : a.yOffset < b.yOffset ? -1 : 0;
            }
        });

        // Nearest stations end up on top
        for (int i = stationMarkers.size() - 1; i >= 0; i--) {
            // Raising them from the farthest to the nearest leaves the nearest marker drawn last
            // and therefore on top.
            markersLayout.bringChildToFront(stationMarkers.get(i));
        }

        // Positions are refreshed at once with the new distances, without waiting for the next
        // orientation update.
        updateMarkers();

    }

}
