/*
 * Shows metro stations on a Google map with an info-window overlay or, in offline mode, on a
 * mapsforge MapView drawn from a downloaded "offline.map" file, with a sliding bottom panel of
 * station details. Station and line data come from the JSON in MyApplication.metroData, and
 * refreshStationMarkers rebuilds every marker from its "jlines" array, greying stations that fall
 * outside the route chosen through the static MyApplication.selectedIndex. Buttons and other
 * screens talk to this fragment by posting MessageEvent strings on EventBus, which onMessageEvent
 * dispatches by exact text or by a "name.argument" prefix. The offline map is fetched by
 * MapDownloadTask only after a rewarded video pays out, and its completion re-selects offline mode
 * so the new file gets loaded. onActivityCreated binds the views, app and context that nearly
 * every other method dereferences, so it must run before them.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.fragment.MapInfoWindowFragment;
import com.dordafen.metro.bangkok.R;
import com.dordafen.metro.overlay.StationMarker;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class MetroMapFragment extends Fragment implements
        InfoWindowManager.WindowShowListener,
        GoogleMap.OnMarkerClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback,
        LocationListener,
        Observer {

    static String LOG_TAG = "map";

    /**
     * Map inside the bottom detail panel; it stays null until its getMapAsync callback runs, which
     * is why showStationInfo checks it before moving the camera.
     */
    private GoogleMap bottomGoogleMap;

    TextView stationNameView;
    TextView messageView;
    TextView lineNameView;
    TextView lineMarkView;
    TextView openHoursView;
    LinearLayout distanceLayout;
    LinearLayout adContainer;

    TextView distanceView;
    Button schemeButton;

    LinearLayout transfersLayout;
    LinearLayout transfersListLayout;

    /**
     * Tile layer for the bottom panel's offline MapView, created by initOfflineMap.
     */
    TileRendererLayer offlineLayer;

    private Context context;

    /**
     * Station id of the current marker or card, taken from the Google marker snippet or the
     * StationMarker; the From and To listeners copy it into MyApplication.
     */
    private String selectedStationId;
    private com.google.android.gms.maps.model.Marker selectedStationMarker;

    /**
     * Created lazily on the first location-button tap while the offline MapView exists;
     * onLocationChanged moves it only when it is non-null.
     */
    private LocationOverlay currentLocationOverlay;

    protected LocationManager locationManager;

    ImageButton shareButton;
    public MyApplication app;

    private InfoWindowManager infoWindowHelper;
    InfoWindow infoWindow;

    private SlideDownView slideDownView;
    /**
     * Tile layer for the main offline MapView, created by initMap.
     */
    TileRendererLayer mapLayer;

    Button mapTypeButton;
    Button satelliteButton;
    Button offlineButton;

    View rootView;

    public RewardedVideoAd rewardedAd;
    LinearLayout offlinePromptLayout;
    Button rewardButton;
    Button cancelOfflineButton;

    ProgressBar progressBar;

    /**
     * Floating station card over the offline map; it is created only in initMap, so it stays null
     * until an offline map file has loaded, and showStation returns early until then.
     */
    CalloutView stationCard;
    ImageButton cancelRouteButton;

    MapInfoWindowFragment infoWindowMap;

    SlidingUpPanelLayout slidingLayout;
    /**
     * Station whose details fill the bottom panel; showStationInfo sets it and every path that
     * hides the panel clears it, and the navigation, external-map and panel-expansion handlers
     * read it.
     */
    String activeStationId;

    /**
     * Set when location permission is refused; the next "location" event shows the permission
     * notice dialog and clears the flag.
     */
    private boolean pendingLocationRequest = false;
    /**
     * Makes requestLocation ask the system for permission at most once per fragment instance.
     */
    private boolean permissionRequested = false;

    /**
     * Main Google map, null until the info-window map fragment reports ready;
     * refreshStationMarkers throws before then, and its catch only logs.
     */
    GoogleMap infoGoogleMap = null;

    /**
     * Once the first fix after a location-button tap has centered the offline map, this turns true
     * so later fixes move the overlay but not the camera.
     */
    boolean followingLocation = false;

    /**
     * Google markers keyed by station_id, refilled on every refreshStationMarkers call; setFrom
     * and setTo events look markers up here.
     */
    HashMap<String, com.google.android.gms.maps.model.Marker> stationMarkers = new HashMap<>();

    private MapView mapView = null;
    private MapView bottomMapView = null;

    /**
     * offlineMode is the mode the user asked for and offlineMapShown the mode on screen;
     * updateMapMode acts only when they differ. mapType is 0 for normal, 1 for hybrid and 2 for
     * offline, following the switch in updateMapTypeButtons.
     */
    boolean offlineMode = false;
    boolean offlineMapShown = false;
    int mapType = 0;

    /**
     * Loaded from the "offline_prompt_hidden" preference in setupAds; while true, the
     * "offline-loaded" event does not show the download prompt.
     */
    boolean offlinePromptHidden = false;

    /**
     * Stores the selected station as the departure, announces it as "setFrom.<id>" and then calls
     * submitRoute, which plans a route only once a destination is also set.
     */
    private View.OnClickListener setFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication.departureId = selectedStationId;
            EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.departureId));
            submitRoute();
        }
    };

    /**
     * Mirror of the From listener for the destination, posting "setTo.<id>".
     */
    private View.OnClickListener setToClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyApplication.destinationId = selectedStationId;
            EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.destinationId));
            submitRoute();
        }
    };

    /**
     * True while a bounds-fit camera animation is running; refreshStationMarkers still rebuilds
     * markers during that time but skips fitting, and the animation's finish or cancel callback
     * clears it.
     */
    boolean boundsFitted = false;
    /**
     * Offline marker layers keyed by station id; refreshStationMarkers removes and refills them,
     * and setFrom and setTo events pass them to showStation.
     */
    HashMap<String, StationMarker> offlineStationMarkers = new HashMap<>();

    /**
     * Turns true after the first fit animation ends or after refreshStationMarkers fails; an
     * "openonmap" event waits 500 ms when it is true and 2500 ms otherwise.
     */
    boolean mapReady = false;

    /**
     * Replaces any open info window with a new one for the given marker, hides the bottom panel in
     * between, then fills the window's title and subtitle from the station JSON looked up by the
     * marker snippet. A station id absent from "stations" raises JSONException, which is only
     * logged, so the window stays shown but unfilled.
     */
    final void selectMarker(com.google.android.gms.maps.model.Marker marker, boolean animate) {
        try {
            // Reloads metro data when it is absent or lacks the "metro" object, since every lookup
            // below goes through it.
            if (MyApplication.metroData == null || !MyApplication.metroData.has("metro")) {
                app.loadMetroData(false);
            }

            if (infoWindow != null) {
                infoWindowHelper.hide(infoWindow, false);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
            }

            // The window is anchored to the marker with offsets of 0 and 50 passed to the
            // library's marker specification.
            InfoWindow.MarkerSpecification options = new InfoWindow.MarkerSpecification(0, 50);
            infoWindow = new InfoWindow(marker, options,
                    new InfoWindowFragment());
            infoWindowHelper.show(infoWindow, animate);
            selectedStationId = marker.getSnippet();

            if (selectedStationMarker == null) {
                JSONObject station = MyApplication.metroData.getJSONObject("metro")
                        .getJSONObject("stations")
                        .getJSONObject(selectedStationId);

                // English name is shown only outside the native language and when it is non-empty.
                // "/|" becomes "/" first and any remaining "|" becomes a space, so "A/|B|C" turns
                // into "A/B C"; doing it the other way round would leave "A/ B C".
                if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0)
                    ((InfoWindowFragment) infoWindow.getWindowFragment())
                            .setSubtitle(station.getString("station_name_en").
                                    replace("/|", "/").replace("|", " "));
                else
                    ((InfoWindowFragment) infoWindow.getWindowFragment()).setSubtitle(null);

                ((InfoWindowFragment) infoWindow.getWindowFragment())
                        .setTitle(app.getCleanedString(station, "station_name"));

                // A "d" value of 1 marks a closed station: the From and To buttons are hidden and
                // the subtitle is replaced by the localized "d_msg" text.
                if (station.getInt("d") == 1) {
                    ((InfoWindowFragment) infoWindow.getWindowFragment()).hideButtons();
                    ((InfoWindowFragment) infoWindow.getWindowFragment())
                            .setSubtitle(app.getLocalizedString(station, "d_msg"));
                } else
                    ((InfoWindowFragment) infoWindow.getWindowFragment()).showButtons();

                // Also fills the bottom detail panel and collapses it into view.
                showStationInfo(station.getString("station_id"));

            } else {
                selectedStationMarker.getPosition();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Defers a marker rebuild by 10 ms and runs it on the UI thread; if the fragment has detached
     * by then, getActivity is null and nothing happens.
     */
    public void scheduleRefresh(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshStationMarkers();
                        }
                    });
                }
            }
        }, 10);
    }

    /**
     * Moves the camera so the marker sits below the window, opens the window and wires its
     * buttons. Returning true consumes the click, so the map's default marker handling does not
     * run.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {

        // Shift the camera north so the info window fits above the marker
        int zoom = (int) infoGoogleMap.getCameraPosition().zoom;
        // Latitude is raised by 90 / 2^zoom degrees with the zoom truncated to an integer, so the
        // shift halves at each zoom level; at zoom 12 it is 90 / 4096, about 0.022 degrees.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                new LatLng(marker.getPosition().latitude + 90 / Math.pow(2.0D, zoom),
                        marker.getPosition().longitude), zoom);
        infoGoogleMap.animateCamera(update);
        // selectMarker replaces infoWindow, so the button text and listeners must be set after it,
        // on the new window's fragment.
        selectMarker(marker, false);
        ((InfoWindowFragment) infoWindow.getWindowFragment()).fromButton.setText(R.string.from);
        ((InfoWindowFragment) infoWindow.getWindowFragment()).toButton.setText(R.string.to);
        ((InfoWindowFragment) infoWindow.getWindowFragment()).fromButton.setOnClickListener(setFromClickListener);
        ((InfoWindowFragment) infoWindow.getWindowFragment()).toButton.setOnClickListener(setToClickListener);


        return true;
    }

    /**
     * Plans a route only when both ids are non-empty. Otherwise, if a route is displayed, it posts
     * "resetRoute", clears the selection and redraws all stations as active. Both paths finish by
     * posting "routeComplited", which onMessageEvent uses to show or hide the route controls.
     */
    public void submitRoute() {
        if (MyApplication.departureId.length() > 0 && MyApplication.destinationId.length() > 0) {
            RoutePlanner planner = new RoutePlanner(getContext(), MyApplication.departureId, MyApplication.destinationId);
            planner.planRoute();
        } else {
            // One of points is not selected
            if (MyApplication.selectedIndex >= 0) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.selectedIndex = -1;
                refreshStationMarkers();
            }
        }
        EventBus.getDefault().post(new MessageEvent("routeComplited"));

    }

    /**
     * Clears and re-adds every station marker on the Google map and, while offline, on the
     * mapsforge view, choosing icon and tint by route membership. It then fits the camera to the
     * active stations unless a fit is already running. Any exception is logged and marks the map
     * ready.
     */
    public void refreshStationMarkers() {

        try {
            LatLngBounds.Builder selectedBuilder = new LatLngBounds.Builder();
            LatLngBounds.Builder allBuilder = new LatLngBounds.Builder();

            // One notch drawable is recolored for each station, which works because
            // combineDrawables draws it into a fresh bitmap before the next station changes the
            // filter.
            Drawable metroNotch = getResources().getDrawable(R.drawable.metro_notch);
            Drawable metroIconClosed = getResources().getDrawable(R.drawable.metro_icon_closed);

            // REG and GRAY are indexed by a line's "line_icon" value and must stay in the same
            // order: metro, boat, tram, bus, trolley, mono, train.
            ArrayList<Drawable> REG = new ArrayList<>();
            REG.add(getResources().getDrawable(R.drawable.metro_icon));
            REG.add(getResources().getDrawable(R.drawable.icon_boat));
            REG.add(getResources().getDrawable(R.drawable.icon_tram));
            REG.add(getResources().getDrawable(R.drawable.icon_bus));
            REG.add(getResources().getDrawable(R.drawable.icon_troll));
            REG.add(getResources().getDrawable(R.drawable.icon_mono));
            REG.add(getResources().getDrawable(R.drawable.icon_train));

            ArrayList<Drawable> GRAY = new ArrayList<>();
            GRAY.add(getResources().getDrawable(R.drawable.metro_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_boat_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_tram_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_bus_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_troll_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_mono_na));
            GRAY.add(getResources().getDrawable(R.drawable.icon_train_na));

            // Add station markers
            infoGoogleMap.clear();
            stationMarkers.clear();

            // Old offline marker layers are taken off the MapView before new ones are built,
            // because layers stay on the map until removed.
            if (offlineMapShown) {
                for (String id : offlineStationMarkers.keySet()) {
                    StationMarker marker = offlineStationMarkers.get(id);
                    mapView.getLayerManager().getLayers().remove(marker);
                }
                offlineStationMarkers.clear();
            }

            // Inactive markers are collected apart from active ones so they can be added first;
            // the mapsforge layer list draws later layers on top, keeping route stations visible.
            LinkedList<Layer> otherMarkerLayers = new LinkedList<>();
            LinkedList<Layer> selectedMarkersLayers = new LinkedList<>();

            for (int i = 0; i < MyApplication.metroData.getJSONArray("jlines").length(); i++) {
                JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(i);
                for (int j = 0; j < line.getJSONArray("stations").length(); j++) {
                    JSONObject station = line.getJSONArray("stations").getJSONObject(j);

                    // Stations with an empty name get no marker and do not count toward either
                    // bounds.
                    if (station.getString("station_name").length() > 0) {
                        boolean active = true;
                        // With no route selected every station is active; with one, only ids in
                        // that route's routeSet are.
                        if (MyApplication.selectedIndex >= 0) {
                            active = MyApplication.overlays
                                    .get(MyApplication.selectedIndex).routeSet
                                    .contains(station.getString("station_id"));

                        }

                        double lat = station.getDouble("lat");
                        double lon = station.getDouble("lon");
                        int lineIcon = line.getInt("line_icon");
                        int closedFlag = station.getInt("d");

                        // An icon index past the end of the lists falls back to the metro icon at
                        // index 0.
                        if (lineIcon >= REG.size()) {
                            lineIcon = 0;
                        }

                        // The closed-station icon replaces only the active icon, so a closed
                        // station outside the route keeps its grey icon.
                        Drawable icon = active ? REG.get(lineIcon) : GRAY.get(lineIcon);
                        if (closedFlag == 1 && active) {
                            icon = metroIconClosed;

                        }
                        // "line_color" holds hex digits without the leading "#"; a malformed value
                        // throws IllegalArgumentException, which aborts the whole refresh through
                        // the outer catch.
                        int color = Color.parseColor("#"
                                + line.getString("line_color"));

                        float alpha = 0.8f;
                        float red = Color.red(color) / 255.f;
                        float green = Color.green(color) / 255.f;
                        float blue = Color.blue(color) / 255.f;

                        // Fade stations outside the route toward white
                        if (!active) {
                            // Each channel c becomes c + (1 - c) * 0.8, moving it 80% toward
                            // white; pure red (1, 0, 0) turns into (1, 0.8, 0.8), which is
                            // rgb(255, 204, 204).
                            red = (1 - red) * alpha + red;
                            green = (1 - green) * alpha + green;
                            blue = (1 - blue) * alpha + blue;
                        }
                        color = Color.rgb((int)(red * 255.f), (int)(green * 255.f), (int)(blue * 255.f));
                        metroNotch.mutate().setColorFilter(color,
                                PorterDuff.Mode.SRC_IN);

                        // The icon sets the bitmap size and the tinted notch is drawn over it from
                        // the top-left corner.
                        Bitmap bitmap = combineDrawables(icon, metroNotch);

                        // A latitude or longitude of exactly zero is treated as no coordinates, so
                        // such a station gets no marker and is left out of both bounds.
                        if (lat != 0 && lon != 0) {

                            MarkerOptions marker = new MarkerOptions();

                            marker.position(new LatLng(lat, lon)).title(app.getCleanedString(station, "station_name"));

                            marker.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            marker.snippet(station.getString("station_id"));
                            // Route stations get a higher z-index so they draw above the greyed
                            // ones where markers overlap.
                            marker.zIndex(active ? 10f : 1f); // Set marker z index value

                            com.google.android.gms.maps.model.Marker addedMarker = infoGoogleMap.addMarker(marker);
                            stationMarkers.put(station.getString("station_id"), addedMarker);

                            if (active)
                                selectedBuilder.include(new LatLng(lat, lon));
                            allBuilder.include(new LatLng(lat, lon));

                            // The offline marker reuses the same bitmap; a vertical offset of
                            // minus half its height lifts it so the lower edge sits on the station
                            // point rather than the centre.
                            if (offlineMapShown) {
                                org.mapsforge.core.graphics.Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(
                                        new BitmapDrawable(getResources(), bitmap));

                                StationMarker offlineMarker = new StationMarker(new LatLong(lat, lon), markerBitmap, 0, -markerBitmap.getHeight() / 2) {
                                    @Override
                                    public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                                        // Only taps inside this marker's bitmap are consumed and
                                        // open the station card; others fall through to layers
                                        // below.
                                        if (contains(viewPosition, tapPoint)) {
                                            showStation(this);
                                            return true;
                                        }
                                        return false;
                                    }
                                };
                                offlineMarker.stationId =  station.getString("station_id");

                                if (active)
                                    selectedMarkersLayers.add(offlineMarker);
                                else
                                    otherMarkerLayers.add(offlineMarker);

                                offlineStationMarkers.put(offlineMarker.stationId, offlineMarker);

                            }
                        }
                    }
                }
            }

            // Inactive markers go in before active ones so the route stations are drawn on top.
            if (offlineMapShown) {
                mapView.getLayerManager().getLayers().addAll(otherMarkerLayers);
                mapView.getLayerManager().getLayers().addAll(selectedMarkersLayers);
            }


            // A fit animation is already running; its callbacks reset the flag, and until then
            // refreshes leave the camera alone.
            if (boundsFitted)
                return;

            boundsFitted = true;

            // build throws IllegalStateException when no point was included, for example when no
            // active station has coordinates; the outer catch then logs it and sets mapReady.
            LatLngBounds selectedBounds = selectedBuilder.build();
            // 35 dp padding converted to pixels; it also sets the map height reduction and the
            // later upward scroll.
            final int padding =(int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

            LatLngBounds allBounds = allBuilder.build();

            // Offline, the view is centered on the active stations at the zoom that fits them, and
            // panning is limited to the box around all stations.
            if (offlineMapShown) {
                BoundingBox offlineBounds = new BoundingBox(selectedBounds.southwest.latitude, selectedBounds.southwest.longitude, selectedBounds.northeast.latitude, selectedBounds.northeast.longitude);

                Dimension mapSize = mapView.getModel().mapViewDimension.getDimension();
                mapView.getModel().mapViewPosition.setMapPosition(
                        new MapPosition(
                                offlineBounds.getCenterPoint(),
                                LatLongUtils.zoomForBounds(mapSize, offlineBounds, mapView.getModel().displayModel.getTileSize())));

                BoundingBox offlineLimitBounds = new BoundingBox(allBounds.southwest.latitude, allBounds.southwest.longitude, allBounds.northeast.latitude, allBounds.northeast.longitude);
                mapView.getModel().mapViewPosition.setMapLimit(offlineLimitBounds);
            }

            // The fit uses the root view's width and its height minus four paddings (140 dp), with
            // one padding inside that area.
            final CameraUpdate boundsUpdate = CameraUpdateFactory.newLatLngBounds(selectedBounds, rootView.getWidth(),
                    rootView.getHeight() - padding * 4, padding);
            infoGoogleMap.animateCamera(boundsUpdate, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // With a route shown, scrolling by a negative y moves the camera up by two
                    // paddings (70 dp) after the fit.
                    if (MyApplication.selectedIndex >= 0) {
                        CameraUpdate update = CameraUpdateFactory.scrollBy(0, -padding * 2);
                        infoGoogleMap.animateCamera(update);
                    }
                    boundsFitted = false;
                    mapReady = true;
                }

                @Override
                public void onCancel() {
                    boundsFitted = false;
                    mapReady = true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            mapReady = true;
        }

    }

    /**
     * Draws both drawables onto an ARGB_8888 bitmap sized to the first; the second is drawn from
     * the top-left at its own intrinsic size and is cropped if larger. The first drawable needs a
     * positive intrinsic width and height for the bitmap to be created.
     */
    private Bitmap combineDrawables(Drawable first, Drawable second) {

        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(first.getIntrinsicWidth(),
                first.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        first.setBounds(0, 0, first.getIntrinsicWidth(),
                first.getIntrinsicHeight());
        first.draw(canvas);

        second.setBounds(0, 0, second.getIntrinsicWidth(),
                second.getIntrinsicHeight());
        second.draw(canvas);

        return bitmap;
    }

    /**
     * Offline counterpart of selectMarker: wires the card's From and To buttons, fills its title
     * and subtitle, animates the map to the station, places the card above it and fills the bottom
     * panel. The station argument must be non-null; the event handlers that pass a map lookup rely
     * on their own catch.
     */
    final void showStation(StationMarker station) {
        if (stationCard == null)
            return;

        try {
            stationCard.fromButton.setText(R.string.from);
            stationCard.toButton.setText(R.string.to);
            stationCard.fromButton.setOnClickListener(setFromClickListener);
            stationCard.toButton.setOnClickListener(setToClickListener);

            selectedStationId = station.stationId;
            JSONObject stationObject = MyApplication.metroData.getJSONObject("metro")
                    .getJSONObject("stations")
                    .getJSONObject(selectedStationId);

            // Same English-subtitle rule and "|" cleanup as in selectMarker.
            if (!app.isNativeLanguage() && stationObject.getString("station_name_en").length() > 0)
                stationCard
                        .setSubtitle(stationObject.getString("station_name_en").
                                replace("/|", "/").replace("|", " "));
            else
                stationCard.setSubtitle(null);

            stationCard
                    .setTitle(app.getCleanedString(stationObject, "station_name"));

            double stationLat = stationObject.getDouble("lat");
            double stationLon = stationObject.getDouble("lon");
            // animateTo pans toward the station while the card is positioned below from the
            // current projection; onChange moves the card again as frames are redrawn.
            mapView.getModel().mapViewPosition.animateTo(new LatLong(stationLat, stationLon));


            double distance = 0;
            if (stationLat != 0 && stationLon != 0 && app.location != null) {
                Location loc = new Location("");
                loc.setLatitude(stationLat);
                loc.setLongitude(stationLon);

                distance = loc.distanceTo(app.location);
            }

            // Closed stations lose their buttons and show the localized "d_msg" text instead.
            if (stationObject.getInt("d") == 1) {
                stationCard.hideButtons();
                stationCard
                        .setSubtitle(app.getLocalizedString(stationObject, "d_msg"));
            } else
                stationCard.showButtons();

            // The card's left margin is x minus half its width and its top margin is y minus its
            // height, putting its bottom centre on the station pixel. Before the first layout the
            // measured width and height are 0, so the card's top-left lands on the point.
            stationCard.latLong = new LatLong(stationLat, stationLon);
            Point pos = mapView.getMapViewProjection().toPixels(stationCard.latLong);
            int width = stationCard.outerLayout.getWidth();
            int height = stationCard.outerLayout.getHeight();
            stationCard.layoutParams.setMargins((int) pos.x - width / 2, (int) pos.y - height, 0, 0);
            stationCard.setLayoutParams(stationCard.layoutParams);
            stationCard.animateIn();

            showStationInfo(stationObject.getString("station_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves the offline download prompt down by 75 dp while the route button row is shown, and
     * back to the top otherwise.
     */
    private void setPanelMargin(boolean withRouteButton) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) offlinePromptLayout.getLayoutParams();
        params.setMargins(0, (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, withRouteButton ? 75 : 0, getResources().getDisplayMetrics()), 0,0);
    }

    /**
     * Fills the bottom panel for one station: name, line mark and name, closure message, opening
     * hours, transfers, distance and scheme button. It moves the bottom map and then collapses the
     * panel into view. A JSON failure in the main lookups is logged and leaves the panel as it
     * was, except for any fields already set.
     */
    private void showStationInfo(String stationId) {

        try {
            activeStationId = stationId;
            JSONObject station = MyApplication.metroData.getJSONObject("metro")
                    .getJSONObject("stations")
                    .getJSONObject(stationId);

            stationNameView.setText(app.getCleanedString(station, "station_name"));

            // The station's line is read from the separate "lines" object by the station's
            // "line_id".
            app.styleLineMark(station.getString("line_id"), lineMarkView);

            JSONObject line = MyApplication.metroData.getJSONObject("metro")
                    .getJSONObject("lines")
                    .getJSONObject(station.getString("line_id"));

            lineNameView.setText(app.getCleanedString(line, "line_name"));

            // When the English name is shown, it is appended after " / " to the localized name.
            if (!app.isNativeLanguage() && station.getString("station_name_en").length() > 0)
                stationNameView.setText(stationNameView.getText() + " / " + station.getString("station_name_en").
                        replace("/|", "/").replace("|", " "));

            if (station.getInt("d") == 1) {
                messageView.setText(app.getLocalizedString(station, "d_msg"));
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }

            // Same icon order as refreshStationMarkers, used here for the transfer rows.
            ArrayList<Drawable> REG = new ArrayList<>();
            REG.add(getResources().getDrawable(R.drawable.metro_icon));
            REG.add(getResources().getDrawable(R.drawable.icon_boat));
            REG.add(getResources().getDrawable(R.drawable.icon_tram));
            REG.add(getResources().getDrawable(R.drawable.icon_bus));
            REG.add(getResources().getDrawable(R.drawable.icon_troll));
            REG.add(getResources().getDrawable(R.drawable.icon_mono));
            REG.add(getResources().getDrawable(R.drawable.icon_train));

            // Hours parsing has its own try so bad data hides only the hours row. Empty station
            // hours fall back to the line's "line_wo" and "line_wc"; each "HH:MM" string is split
            // on ":", so "05:30" gives 5 and 30 for the format string's four integers.
            try {
                String wo = station.getString("wo");
                String wc = station.getString("wc");

                if (wo.length() == 0)
                    wo = line.getString("line_wo");

                if (wc.length() == 0)
                    wc = line.getString("line_wc");

                if (wo.length() > 0 && wc.length() > 0) {
                    String[] wo_arr = wo.split(":");
                    String[] wc_arr = wc.split(":");
                    openHoursView
                            .setText(String.format(getString(R.string.open_hours), Integer.parseInt(wo_arr[0]),
                                    Integer.parseInt(wo_arr[1]), Integer.parseInt(wc_arr[0]),
                                    Integer.parseInt(wc_arr[1])));

                    openHoursView.setVisibility(View.VISIBLE);
                } else {
                    openHoursView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                openHoursView.setVisibility(View.GONE);
            }

            // "cross" lists the ids of transfer stations; the list is emptied and one inflated row
            // is added per id, so reopening never duplicates rows.
            if (station.has("cross")) {
                transfersListLayout.removeAllViews();

                transfersLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < station.getJSONArray("cross").length(); i++) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.cross_station, null);

                    TextView stationName = view.findViewById(R.id.transferStationName);
                    TextView lineMark = view.findViewById(R.id.transferLineMark);
                    TextView lineName = view.findViewById(R.id.transferLineName);
                    ImageView lineIcon = view.findViewById(R.id.transferIcon);

                    JSONObject cross = MyApplication.metroData.getJSONObject("metro")
                            .getJSONObject("stations")
                            .getJSONObject(station.getJSONArray("cross")
                                    .getString(i));

                    JSONObject crossLine = MyApplication.metroData.getJSONObject("metro")
                            .getJSONObject("lines")
                            .getJSONObject(cross.getString("line_id"));

                    lineName.setText(app.getCleanedString(crossLine, "line_name"));
                    app.styleLineMark(cross.getString("line_id"), lineMark);

                    stationName.setText(app.getCleanedString(cross, "station_name"));

                    if (!app.isNativeLanguage() && cross.getString("station_name_en").length() > 0)
                        stationName.setText(stationName.getText() + " / " + cross.getString("station_name_en").
                                replace("/|", "/").replace("|", " "));

                    // A transfer row gets an icon only when its line has "line_icon", with the
                    // same fallback to index 0 for values past the list.
                    if (crossLine.has("line_icon")) {
                        int index = crossLine.getInt("line_icon");
                        if (index >= REG.size()) {
                            index = 0;
                        }
                        lineIcon.setImageDrawable(REG.get(index));
                    }

                    transfersListLayout.addView(view);
                }
            } else {
                transfersLayout.setVisibility(View.GONE);
            }

            double distance = 0;
            double stationLat = station.getDouble("lat");
            double stationLon = station.getDouble("lon");

            // The bottom map jumps to the station at zoom 17 only once it is ready; its ready
            // callback replays this method for the active station.
            if (bottomGoogleMap != null)
                bottomGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stationLat, stationLon), 17));

            if (stationLat != 0 && stationLon != 0 && app.location != null) {
                Location loc = new Location("");
                loc.setLatitude(stationLat);
                loc.setLongitude(stationLon);

                distance = loc.distanceTo(app.location);
            }

            // The distance row appears only for a positive distance, so no location, zero
            // coordinates or standing exactly on the station all hide it.
            if (distance > 0)  {
                distanceView.setText(app.formatDistance(distance));
                distanceLayout.setVisibility(View.VISIBLE);
            } else {
                distanceLayout.setVisibility(View.GONE);
            }

            // A "scheme" value of 1 shows the scheme button, whose click opens SchemeActivity with
            // the station id as the "id" extra.
            if (station.has("scheme") && station.getInt("scheme") == 1) {
                schemeButton.setVisibility(View.VISIBLE);

                schemeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(getContext(),
                                SchemeActivity.class);

                        try {
                            myIntent.putExtra("id", station.getString("station_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        getActivity().startActivity(myIntent);

                    }
                });
            } else {
                schemeButton.setVisibility(View.GONE);
            }


            // COLLAPSED shows the panel at its peek height; the panel listener reacts further only
            // on expand.
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * With a route selected, lazily loads favorites from the "favs" preference (an empty object
     * when absent or unparsable) and stores the route under "departure-destination-index", for
     * example "12-40-0", only if that key is new. The MainFav screen opens with request code 111
     * whether or not anything was saved.
     */
    private View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (MyApplication.selectedIndex >= 0) {
                if (MyApplication.favorites == null) {
                    try {
                        MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs", "{}"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (MyApplication.favorites == null) {
                        MyApplication.favorites = new JSONObject();
                    }
                }

                String favoriteKey = String.format("%s-%s-%d", MyApplication.departureId, MyApplication.destinationId, MyApplication.selectedIndex);
                if (!MyApplication.favorites.has(favoriteKey)) {
                    Route fav = MyApplication.overlays
                            .get(MyApplication.selectedIndex);

                    try {
                        // The route JSON is reparsed into a separate object so the "n" timestamp
                        // is added to the stored copy only; commit writes the preferences
                        // synchronously.
                        JSONObject json = new JSONObject(fav.toJson().toString());
                        json.put("n", System.currentTimeMillis());
                        MyApplication.favorites.put(favoriteKey, json);
                        MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                        MyApplication.prefsEditor.commit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(getContext(),
                    MainFav.class
            );

            getActivity().startActivityForResult(intent, 111);
        }
    };

    /**
     * Shows the permission notice dialog in the child fragment manager under the tag "dialog".
     */
    private void showDialog() {

        MetroUtils.PermissionNoticeFragment notice = MetroUtils.PermissionNoticeFragment
                .newInstance(true);

        notice
                .show(getChildFragmentManager(),"dialog");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; anything posted while stopped does
        // not reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops location updates and releases both mapsforge views when the fragment is destroyed.
        if (locationManager != null) locationManager.removeUpdates(this);
        if (mapView != null) mapView.destroyAll();
        if (bottomMapView != null) bottomMapView.destroyAll();
    }

    /**
     * Binds every view and listener, starts the banner ad and rewarded ad setup, asks for both
     * Google maps, and switches to offline mode at once when there is no network.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        app = (MyApplication) getContext().getApplicationContext();

        slidingLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
        LinearLayout dragView = rootView.findViewById(R.id.dragView);

        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(LOG_TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(LOG_TAG, "onPanelStateChanged " + newState);

                // When the panel is fully expanded without network, the offline bottom map is
                // created on first need and centered on the active station at zoom 17; with
                // network the mapsforge view stays hidden and the Google bottom map is used
                // instead.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (!app.isNetworkAvailable(context)) {


                        if (bottomMapView == null) {
                            initOfflineMap();
                        }

                        // initOfflineMap leaves bottomMapView null when there is no offline map
                        // file, so this check skips centering in that case.
                        if (bottomMapView != null) {
                            try {
                                JSONObject station = MyApplication.metroData.getJSONObject("metro")
                                        .getJSONObject("stations")
                                        .getJSONObject(activeStationId);

                                double stationLat = station.getDouble("lat");
                                double stationLon = station.getDouble("lon");
                                bottomMapView.setCenter(new LatLong(stationLat, stationLon));
                                bottomMapView.setZoomLevel((byte) 17);
                                bottomMapView.setVisibility(View.VISIBLE);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (bottomMapView != null) {
                            bottomMapView.setVisibility(View.GONE);
                        }
                    }

                }

                // Collapsing or hiding the panel always hides the offline bottom map.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                    if (bottomMapView != null) {
                        bottomMapView.setVisibility(View.GONE);
                    }
                }
            }
        });

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                bottomGoogleMap = googleMap;
                if (activeStationId != null && activeStationId.length() > 0) {
                    showStationInfo(activeStationId);
                }

                bottomGoogleMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });

        ImageButton close = rootView.findViewById(R.id.botClose);

        // Hides the panel and forgets the active station; with an offline card present it also
        // hides the card and the Google info window, whose hide failure is only logged.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;

                if (stationCard != null) {
                    if (stationCard != null)
                        stationCard.setVisibility(View.GONE);

                    try {
                        infoWindowHelper.hide(infoWindow, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }

            }
        });

        stationNameView = (TextView) rootView.findViewById(R.id.botStationName);
        lineNameView = (TextView) rootView.findViewById(R.id.botLineName);
        lineMarkView = (TextView) rootView.findViewById(R.id.botLineMark);
        messageView = (TextView)rootView.findViewById(R.id.msg);

        adContainer = (LinearLayout)rootView.findViewById(R.id.botGReklam);
        openHoursView = (TextView) rootView.findViewById(R.id.botOpenHours);

        // The line-mark background must be a GradientDrawable for this cast; it starts red until
        // styleLineMark recolors it.
        GradientDrawable lineMarkBackground = (GradientDrawable)lineMarkView.getBackground();
        lineMarkBackground.setColor(Color.RED);

        FrameLayout contentLayout = (FrameLayout) rootView.findViewById(R.id.content);

        AdRequest adRequest;
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        // Unless the stored "GDPR" preference equals 999 a plain request is built; at 999 the
        // extras bundle prepared above is attached for the AdMob adapter.
        if (MyApplication.prefs.getInt("GDPR", 1) != 999) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        }


        AdView adView = new AdView(getActivity());

        adView.setAdSize(AdSize.SMART_BANNER);

        // Uses the configured banner unit id when it is non-empty and the fixed literal otherwise.
        if (MyApplication.bannerId != null && MyApplication.bannerId.length() > 0)
            adView.setAdUnitId(MyApplication.bannerId);
        else
            adView.setAdUnitId("BANNER_AD_UNIT_ID");

        adContainer.addView(adView);

        adView.loadAd(adRequest);

        Button mapsClick = (Button) rootView.findViewById(R.id.mapsclick);
        mapsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SecondMapActivity with the active station id as "active_station"; the id
                // may be null when no station is shown.
                Intent myIntent = new Intent(getContext(),
                        SecondMapActivity.class);

                myIntent.putExtra("active_station", activeStationId);
                getContext().startActivity(myIntent);
            }
        });

        TextView openHoursView = rootView.findViewById(R.id.botOpenHours);
        schemeButton = rootView.findViewById(R.id.schemeButton);

        transfersLayout = rootView.findViewById(R.id.transfers);
        transfersListLayout = rootView.findViewById(R.id.transferslist);

        distanceLayout = rootView.findViewById(R.id.dist);
        distanceView = rootView.findViewById(R.id.distkm);

        // Builds a walking-directions web link to the active station's "lat,lon" and hands it to
        // whatever app handles ACTION_VIEW; it does nothing when no station is active.
        Button naviButton = rootView.findViewById(R.id.naviButton);
        naviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (activeStationId != null) {
                    try {
                        JSONObject station = MyApplication.metroData.getJSONObject("metro")
                                .getJSONObject("stations")
                                .getJSONObject(activeStationId);

                        double stationLat = station.getDouble("lat");
                        double stationLon = station.getDouble("lon");

                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api", "1")
                                .appendQueryParameter("travelmode", "walking")
                                .appendQueryParameter("destination", stationLat + "," + stationLon);

                        String url = builder.build().toString();

                        Intent goMaps = new Intent(Intent.ACTION_VIEW);
                        goMaps.setData(Uri.parse(url));
                        startActivity(goMaps);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        cancelRouteButton = (ImageButton) rootView.findViewById(R.id.cancelRoute);

        cancelRouteButton.bringToFront();
        cancelRouteButton.setVisibility(View.GONE);

        // Posting "resetRoute" first lets the route pages reset while the ids still hold their
        // values, since MAIN-mode delivery from the main thread is synchronous; "cancelRoute" then
        // redraws markers after selectedIndex is -1, so every station is active again.
        cancelRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.departureId = "";
                MyApplication.destinationId = "";
                MyApplication.selectedIndex = -1;
                EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // mutate gives this bar its own drawable before it is tinted white, so other users of the
        // same resource keep their colors.
        Drawable drawable = progressBar.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(drawable);
        progressBar.setVisibility(View.GONE);
        offlinePromptLayout = (LinearLayout) rootView.findViewById(R.id.offline_prompt);
        offlinePromptLayout.setVisibility(View.GONE);
        offlinePromptLayout.bringToFront();
        // The reward and cancel buttons post events rather than acting directly, so the same paths
        // run when other code posts "offline-watch" or "offline-cancel".
        rewardButton = (Button) rootView.findViewById(R.id.reward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-watch"));
            }
        });

        cancelOfflineButton = (Button) rootView.findViewById(R.id.cancelOffline);

        cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-cancel"));
            }
        });

        // Must follow the lookup of offlinePromptLayout and rewardButton, which setupAds and its
        // ad callbacks use.
        setupAds();

        slideDownView = (SlideDownView) rootView.findViewById(R.id.slide_down_view);
        slideDownView.bringToFront();

        // The slide-down route panel is attached to the content layout with this fragment as its
        // owner.
        slideDownView.init(contentLayout, this, true);

        infoWindowMap = (MapInfoWindowFragment)
                getChildFragmentManager().findFragmentById(R.id.infoWindowMap);
        // Info windows hide when the map is flung; the helper also supplies the map-click hook set
        // below.
        infoWindowHelper = infoWindowMap.infoWindowManager();
        infoWindowHelper.setHideOnFling(true);

        infoWindowMap.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                infoGoogleMap = googleMap;

                // 20 dp top and 40 dp bottom padding keep map controls and camera fits clear of
                // the overlays.
                int topPadding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                int bottomPadding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                infoGoogleMap.setPadding(0,
                        topPadding, 0, bottomPadding);

                infoGoogleMap.getUiSettings().setAllGesturesEnabled(true);

                googleMap.setOnMarkerClickListener(MetroMapFragment.this);
            }
        });

        infoWindowHelper.setWindowShowListener(this);

        // Tapping empty map hides the detail panel and clears the active station.
        infoWindowHelper.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                activeStationId = null;
            }
        });

        // context is first assigned here; requestLocation, the location button, MapDownloadTask
        // and both map initialisers read it, so none of them may run before this method.
        context = getContext();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        shareButton = (ImageButton) rootView.findViewById(R.id.sharebutton);
        shareButton.setVisibility(View.GONE);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share text is the app's fixed web address plus the app prefix and
                // "#map/<departure>/<destination>" fragment built from the current route ids.
                String shareBody = "https://metroguides.example"
                        + getString(R.string.app_prefix) + "#map/" + MyApplication.departureId + "/" + MyApplication.destinationId;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_route) + "\n" + shareBody);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
            }
        });

        ImageButton favButton = (ImageButton) rootView.findViewById(R.id.fav);
        favButton.setOnClickListener(favClickListener);

        ImageButton locButton = (ImageButton) rootView.findViewById(R.id.loc);
        locButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when fine location is already granted: it turns on the Google location
                // layer and zooms to 14 on the last known fix, and on the offline map it creates
                // the location overlay once and centers on the fix.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    infoGoogleMap.setMyLocationEnabled(true);
                    if (app.location != null)
                        infoGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.location.getLatitude(), app.location.getLongitude()), 14));


                    if (mapView != null) {

                        if (currentLocationOverlay == null) {
                            try {
                                Drawable icon = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
                                Marker marker = new Marker(null, AndroidGraphicFactory.convertToBitmap(icon), 0, 0);
                                // The accuracy circle uses blue with alpha 48 for the fill and
                                // alpha 160 for a 2-pixel outline.
                                Circle circle = new Circle(null, 0,
                                        createPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL),
                                        createPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE));
                                currentLocationOverlay = new LocationOverlay(marker, circle);
                                mapView.getLayerManager().getLayers().add(currentLocationOverlay);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Cleared so the next location update recenters the offline map once.
                        followingLocation = false;
                        if (app.location != null) {
                            if (currentLocationOverlay != null) {
                                currentLocationOverlay.setPosition(app.location.getLatitude(), app.location.getLongitude(), app.location.getAccuracy());
                            }
                            mapView.setCenter(new LatLong(app.location.getLatitude(), app.location.getLongitude()));
                        }

                        followingLocation = false;
                    }
                }


            }
        });

        // Each type button sets its own mapType and lets updateMapTypeButtons apply the highlight,
        // map type and offline switch.
        mapTypeButton = rootView.findViewById(R.id.map);
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 0;
                updateMapTypeButtons();
            }
        });

        satelliteButton = rootView.findViewById(R.id.satellite);
        satelliteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 1;
                updateMapTypeButtons();
            }
        });

        offlineButton = rootView.findViewById(R.id.offline);
        offlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType = 2;
                updateMapTypeButtons();
            }
        });

        updateMapTypeButtons();

        ImageButton mapLayersButton = (ImageButton) rootView.findViewById(R.id.lay);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layers button cycles 0, 1, 2 and back to 0.
                mapType ++;

                if (mapType >= 3)
                    mapType = 0;

                updateMapTypeButtons();
            }
        });

        // Starting without network selects the offline map through the same click path as the user
        // would.
        if (!app.isNetworkAvailable(context)) {
            offlineButton.performClick();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_map, container, false);
    }

    /**
     * Downloads url[0] into the app files directory under url[1] plus ".1" and renames it to
     * url[1] only after the copy loop ends. initMap and initOfflineMap look for the final name, so
     * a partly written file never sits under it. Any failure is only logged, and onPostExecute
     * still runs.
     */
    class MapDownloadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            int count;
            try {
                URL mapUrl = new URL(url[0]);
                HttpURLConnection connection = (HttpURLConnection) mapUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
                connection.connect();

                // The status is only logged; for error statuses getInputStream throws an
                // IOException, which is caught below without creating the final file.
                int status = connection.getResponseCode();
                Log.d(LOG_TAG, "doInBackground: " + status);

                int fileLength = connection.getContentLength();

                // download the file
                FileOutputStream output = new FileOutputStream(new File(context.getFilesDir().getPath(), url[1] + ".1"));
                InputStream in = connection.getInputStream();
                byte[] data = new byte[1024];
                long total = 0;
                while ((count = in.read(data)) > 0) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (fileLength > 0) publishProgress("" + (int) ((total * 100) / fileLength));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // closing streams
                output.close();
                in.close();
                connection.disconnect();

                File file = new File(context.getFilesDir().getPath(), url[1] + ".1");
                File newName = new File(context.getFilesDir().getPath(), url[1]);

                // The rename replaces the ".1" name with the final file name that the map
                // initialisers check.
                if (file.exists())
                    file.renameTo(newName);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            Log.d(LOG_TAG, progress[0]);
            // The percentage string is parsed back for the bar and also forwarded as
            // "offlineprg.<percent>" for other listeners.
            progressBar.setProgress(Integer.parseInt(progress[0]));
            EventBus.getDefault().post(new MessageEvent("offlineprg." + progress[0]));

        }

        @Override
        protected void onPostExecute(String unused) {
            // Runs whether or not the download worked. Forcing offlineMapShown to false and
            // clicking the offline button makes updateMapMode see a change and call initMap again
            // if no MapView exists yet, which now finds the new file.
            EventBus.getDefault().post(new MessageEvent("offline-stop"));
            offlinePromptLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
            offlineMapShown = false;
            offlineButton.performClick();
        }
    }

    public void resetState() {

    }

    @Override
    public void onWindowShown(InfoWindow window) {
    }

    @Override
    public void onWindowHideStarted(InfoWindow window) {

    }

    @Override
    public void onWindowShowStarted(InfoWindow window) {

    }

    @Override
    public void onWindowHidden(InfoWindow window) {

    }

    /**
     * Builds the gesture-free offline map for the bottom panel. It does nothing unless
     * "offline.map" holds at least one byte, since File.length returns 0 for an absent file. Build
     * errors are only logged, leaving bottomMapView added but without tiles.
     */
    void initOfflineMap() {
        File mapFile = new File(context.getFilesDir().getPath(),
                "offline.map");
        long mapFileLength = mapFile.length();

        if (mapFileLength >= 1 && mapFileLength <= Integer.MAX_VALUE) { // Offline map file exists and has a valid size
            AndroidGraphicFactory.createInstance(app);

            FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.botmaps);

            bottomMapView = new MapView(getContext());
            mapContainer.addView(bottomMapView);

            bottomMapView.setZoomLevelMin((byte) 8);

            try {
                // Disable events to map
                bottomMapView.setClickable(false);
                bottomMapView.getMapScaleBar().setVisible(false);

                bottomMapView.setBuiltInZoomControls(false);

                TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache",
                        bottomMapView.getModel().displayModel.getTileSize(),
                        1f, bottomMapView.getModel().frameBufferModel.getOverdrawFactor());

                MapFile mapDatabase = new MapFile(mapFile);

                // Taps and long presses are consumed so the bottom panel map does not react to
                // them.
                offlineLayer = new TileRendererLayer(tileCache, mapDatabase, bottomMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                        super.onTap(geoPoint, viewPosition, tapPoint);

                        return true;
                    }

                    @Override
                    public boolean onLongPress(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                        return true;
                    }
                };

                offlineLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

                bottomMapView.getLayerManager().getLayers().add(offlineLayer);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the main interactive offline map with the floating station card when "offline.map" is
     * non-empty. Otherwise it starts loading a rewarded ad if none is ready and posts
     * "offline-show" to offer the download. This fragment is registered as a frame-buffer observer
     * so onChange can keep the card anchored.
     */
    void initMap() {
        File mapFile = new File(context.getFilesDir().getPath(),
                "offline.map");
        long mapFileLength = mapFile.length();

        if (mapFileLength >= 1 && mapFileLength <= Integer.MAX_VALUE) { // Offline map file exists and has a valid size
            AndroidGraphicFactory.createInstance(app);

            FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.maps);

            mapView = new MapView(getContext());
            mapContainer.addView(mapView);

            mapView.setZoomLevelMin((byte) 8);

            mapView.getModel().frameBufferModel.addObserver(this);

            try {
                // Enable events to map and add stationCard
                mapView.setClickable(true);
                mapView.getMapScaleBar().setVisible(false);

                mapView.setBuiltInZoomControls(false);

                // The card is 300 by 125 dp and starts hidden; showStation positions and reveals
                // it.
                stationCard = new CalloutView(context);

                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());

                stationCard.layoutParams = new FrameLayout.LayoutParams(
                        width,
                        height
                );

                mapContainer.addView(stationCard, stationCard.layoutParams);
                stationCard.setVisibility(View.GONE);

                TileCache tileCache = AndroidUtil.createTileCache(context, "mapcache",
                        mapView.getModel().displayModel.getTileSize(),
                        1f, mapView.getModel().frameBufferModel.getOverdrawFactor());

                MapFile mapDatabase = new MapFile(mapFile);

                // A tap anywhere on the base layer hides the card and the detail panel; station
                // markers added later sit above this layer and get taps first.
                mapLayer = new TileRendererLayer(tileCache, mapDatabase, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                        super.onTap(geoPoint, viewPosition, tapPoint);

                        stationCard.setVisibility(View.GONE);
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        activeStationId = null;

                        return true;
                    }

                    @Override
                    public boolean onLongPress(LatLong geoPoint, Point viewPosition, Point tapPoint) {
                        return true;
                    }
                };

                mapLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);

                mapView.getLayerManager().getLayers().add(mapLayer);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!MyApplication.ready) {
                loadRewardedAd();
            }
            EventBus.getDefault().post(new MessageEvent("offline-show"));
        }
    }

    /**
     * Applies offlineMode only when it differs from what is shown: creates the MapView on first
     * switch to offline, swaps which map is visible, hides the card and rebuilds markers after 700
     * ms. Returns the requested mode even when initMap could not build a map.
     */
    boolean updateMapMode() {

        if (offlineMode != offlineMapShown) {
            offlineMapShown = offlineMode;

            if (offlineMapShown) {

                if (mapView == null)
                    initMap();

                infoWindowMap.getView().setVisibility(View.GONE);

                if (mapView != null)
                    mapView.setVisibility(View.VISIBLE);


            } else {
                infoWindowMap.getView().setVisibility(View.VISIBLE);

                if (mapView != null)
                    mapView.setVisibility(View.GONE);
            }

            if (stationCard != null) {
                stationCard.setVisibility(View.GONE);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshStationMarkers();
                            }
                        });
                    }
                }
            }, 700);

        }

        return offlineMode;
    }

    /**
     * Resets all three buttons to the neutral style, then highlights the one for mapType, sets the
     * Google map type or offline flag, and finally reconciles the shown map. An out-of-range
     * mapType is first wrapped to 0, and any exception is only logged.
     */
    void updateMapTypeButtons() {
        try {
            if (mapType >= 3)
                mapType = 0;

            Context context = getContext();

            if (context != null) {
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

                mapTypeButton.setBackgroundResource(outValue.resourceId);
                satelliteButton.setBackgroundResource(outValue.resourceId);
                offlineButton.setBackgroundResource(outValue.resourceId);
            } else {
                mapTypeButton.setBackgroundColor(getResources().getColor(android.R.color.white));
                satelliteButton.setBackgroundColor(getResources().getColor(android.R.color.white));
                offlineButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            }

            mapTypeButton.setTextColor(getResources().getColor(R.color.colorAccent));
            satelliteButton.setTextColor(getResources().getColor(R.color.colorAccent));
            offlineButton.setTextColor(getResources().getColor(R.color.colorAccent));

            // The Google map type is set only for cases 0 and 1, so switching back from offline
            // keeps whatever type was set last for the Google map.
            switch (mapType) {
                case 0:
                    if (infoGoogleMap != null)
                        infoGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    offlineMode = false;

                    mapTypeButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    mapTypeButton.setTextColor(getResources().getColor(R.color.white));


                    break;
                case 1:
                    if (infoGoogleMap != null)
                        infoGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                    offlineMode = false;

                    satelliteButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    satelliteButton.setTextColor(getResources().getColor(R.color.white));

                    break;
                case 2:
                    offlineMode = true;

                    offlineButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    offlineButton.setTextColor(getResources().getColor(R.color.white));
                    break;
            }

            updateMapMode();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the rewarded ad and its listener only when there is no offline map yet, then shows
     * the prompt if an ad is already ready and starts loading one. loadRewardedAd uses the
     * rewardedAd set here.
     */
    void setupAds() {
        offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden", false);

        if (!app.hasOfflineMap()) {

            String rewardId;

            if (MyApplication.rewardId != null && MyApplication.rewardId.length() > 0)
                rewardId = MyApplication.rewardId;
            else
                rewardId = "REWARDED_AD_UNIT_ID";

            MobileAds.initialize(getContext(), rewardId);

            rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());
            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {

                    Log.d(LOG_TAG, "onRewardedVideoAdLoaded: ");
                    // MyApplication.ready lets initMap and the prompt handlers skip reloading and
                    // show the prompt straight away.
                    MyApplication.ready = true;
                    EventBus.getDefault().post(new MessageEvent("offline-loaded"));
                }

                @Override
                public void onRewardedVideoAdOpened() {

                    Log.d(LOG_TAG, "onRewardedVideoAdOpened: ");
                }

                @Override
                public void onRewardedVideoStarted() {
                    Log.d(LOG_TAG, "onRewardedVideoStarted: ");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    Log.d(LOG_TAG, "onRewardedVideoAdClosed: ");
                    // A closed ad cannot be shown again, so the next one is loaded right away.
                    loadRewardedAd();
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    Log.d(LOG_TAG, "onRewarded: ");
                    app.logOfflineEvent("download_map");
                    // The reward starts the map download; progress and completion arrive through
                    // MapDownloadTask's callbacks.
                    EventBus.getDefault().post(new MessageEvent("offline-start"));
                    progressBar.setVisibility(View.VISIBLE);
                    rewardButton.setVisibility(View.GONE);
                    new MapDownloadTask().execute("https://downloads.example/uploads/metro/offline/" + app.metroId + ".map", "offline.map");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    Log.d(LOG_TAG, "onRewardedVideoAdFailedToLoad: ");

                    // A failed load is retried every 15 seconds for as long as it keeps failing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRewardedAd();
                        }
                    }, 15000);
                }

                @Override
                public void onRewardedVideoCompleted() {
                    Log.d(LOG_TAG, "onRewardedVideoCompleted: ");
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    Log.d(LOG_TAG, "onRewardedVideoAdLeftApplication: ");
                }
            });
        }

        // The prompt is shown only when the user has not hidden it and no offline map exists.
        if (!offlinePromptHidden && !app.hasOfflineMap()) {
            if (MyApplication.ready)
                offlinePromptLayout.setVisibility(View.VISIBLE);

            loadRewardedAd();
        }
        offlinePromptLayout.setVisibility(View.GONE);
    }



    /**
     * Builds a mapsforge paint with the given color, stroke width and style for the location
     * overlay.
     */
    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    @Override
    synchronized public void onChange() {
        if (stationCard.latLong != null) {
            Point pos = mapView.getMapViewProjection().toPixels(stationCard.latLong);
            int width = stationCard.outerLayout.getWidth();
            int height = stationCard.outerLayout.getHeight();
            stationCard.layoutParams.setMargins((int) pos.x - width / 2, (int) pos.y - height, 0, 0);
            stationCard.setLayoutParams(stationCard.layoutParams);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored even when null, which is what the passive provider's last known
        // location may be.
        app.location = location;

        if (currentLocationOverlay != null && location != null) {
            float accuracy = location.getAccuracy();

            currentLocationOverlay.setPosition(location.getLatitude(), location.getLongitude(), accuracy);
            // Only the first fix after the location button recenters the offline map; later ones
            // move the overlay only.
            if (mapView != null && !followingLocation) {
                mapView.setCenter(new LatLong(location.getLatitude(), location.getLongitude()));
                followingLocation = true;
            }
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
    }
    @Override
    public void onProviderEnabled(String provider) {
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Splits the event text on "." so "name.arg" forms can be matched by name. The checks are
     * independent, but the "openonmap", "setFrom" and "setTo" branches return when their argument
     * is "0", skipping the checks after them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        String[] params = event.text.split("\\.");

        if (event.text.equals("datachanged")) {
            slideDownView.refreshAdapters();
        }

        // With a route selected, closes any open info window and panel, rebuilds markers after 500
        // ms, and shows the route page, share and cancel buttons; otherwise it hides them.
        if (event.text.equals("routeComplited")) {
            if (MyApplication.selectedIndex >= 0) {
                if (infoWindow != null) {
                    infoWindowHelper.hide(infoWindow, false);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    activeStationId = null;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshStationMarkers();
                                }
                            });
                        }
                    }
                }, 500);


                slideDownView.resetAndPeek();
                shareButton.setVisibility(View.VISIBLE);
                cancelRouteButton.setVisibility(View.VISIBLE);
                setPanelMargin(true);
            } else {
                slideDownView.collapse();
                shareButton.setVisibility(View.GONE);
                cancelRouteButton.setVisibility(View.GONE);
                setPanelMargin(false);
            }

        }

        // The prompt appears when an ad finishes loading only if the user has not hidden it and no
        // offline map exists.
        if (event.text.equals("offline-loaded") && !offlinePromptHidden && !app.hasOfflineMap() && MyApplication.ready) {
            offlinePromptLayout.setVisibility(View.VISIBLE);
        }

        if (event.text.equals("showMapOffline")) {
            offlineButton.performClick();
        }

        if (event.text.equals("offline-show")) {
            if (MyApplication.ready)
                offlinePromptLayout.setVisibility(View.VISIBLE);

            offlinePromptHidden = false;
        }

        if (event.text.equals("offline-cancel")) {
            offlinePromptLayout.setVisibility(View.GONE);
            offlinePromptHidden = true;
        }

        // The ad is shown only if it has already loaded.
        if (event.text.equals("offline-watch")) {
            app.logOfflineEvent("watch_video");
            if (rewardedAd.isLoaded()) {
                rewardedAd.show();
            }
        }

        if (event.text.equals("cancelRoute")) {
            refreshStationMarkers();
        }

        if (event.text.equals("softCancelRoute")) {
            refreshStationMarkers();
        }

        if (event.text.equals("resetRoute")) {
            slideDownView.resetPages();
        }

        if (event.text.equals("closeHandle")) {
            slideDownView.animateToPeek();
        }

        if (event.text.equals("slidedown")) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            activeStationId = null;
        }

        // A pending refusal from an earlier request is surfaced here by showing the permission
        // notice dialog.
        if (event.text.equals("location")) {
            requestLocation();

            if (pendingLocationRequest) {
                showDialog();
                pendingLocationRequest = false;
            }
        }

        // "routePage.<index>" shows that route page without animation and redraws markers for the
        // newly selected route.
        if (params[0].equals("routePage")) {
            int index = Integer.parseInt(params[1]);

            slideDownView.setPage(index, false);
            refreshStationMarkers();
        }

        if (params[0].equals("openonmap")) {
            try {
                if (params[1].equals("0"))
                    return;

                String id = params[1];

                // The marker is opened through MarkerShowRunnable after a delay, longer while the
                // map has not yet finished its first fit.
                new Handler().postDelayed(new MarkerShowRunnable(this, id), mapReady ? 500 : 2500);
            } catch (Exception e)
            {
            }
        }



        // Shows the new departure in both map modes with its buttons hidden. In online mode the
        // offline marker lookup returns null, so showStation throws and the remaining steps are
        // skipped; the empty catch swallows that and any other failure.
        if (params[0].equals("setFrom")) {
            try {
                if (params[1].equals("0"))
                    return;

                JSONObject station = MyApplication.metroData.getJSONObject("metro")
                        .getJSONObject("stations")
                        .getJSONObject(params[1]);

                showStationInfo(station.getString("station_id"));
                selectMarker(stationMarkers.get(params[1]), false);
                ((InfoWindowFragment) infoWindow.getWindowFragment()).hideButtons();
                showStation(offlineStationMarkers.get(params[1]));
                stationCard.hideButtons();
            } catch (Exception e)
            {
            }
        }

        // Same sequence as "setFrom" for the destination station.
        if (params[0].equals("setTo")) {
            try {
                if (params[1].equals("0"))
                    return;

                JSONObject station = MyApplication.metroData.getJSONObject("metro")
                        .getJSONObject("stations")
                        .getJSONObject(params[1]);

                showStationInfo(station.getString("station_id"));
                selectMarker(stationMarkers.get(params[1]), false);
                ((InfoWindowFragment) infoWindow.getWindowFragment()).hideButtons();
                showStation(offlineStationMarkers.get(params[1]));
                stationCard.hideButtons();
            } catch (Exception e)
            {
            }
        }

        // "locationPermission.1" requests location at once; any other argument marks the request
        // as pending.
        if (params[0].equals("locationPermission")) {
            if (params[1].equals("1")) {
                requestLocation();
            } else {
                pendingLocationRequest = true;
            }
        }
    }

    /**
     * Without permission, asks for it once with request code 1. With permission, subscribes to GPS
     * updates at most every 60 seconds or 300 metres and seeds the location from the passive
     * provider's last fix.
     */
    private void requestLocation() {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                MetroUtils.requestPermission(getActivity(), 1, Manifest.permission.ACCESS_FINE_LOCATION, true);
            }
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 1000, 300, this);

            app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            onLocationChanged(app.location);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the code requestLocation passes; a grant restarts requestLocation
        // and a refusal marks it pending.
        switch (requestCode) {
            case 1:
            {
                if (MetroUtils.isPermissionGranted(permissions, grantResults,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestLocation();
                } else {
                    pendingLocationRequest = true;
                }
            }
        }
    }

    /**
     * Loads the next rewarded ad with a plain request, using the configured reward unit id when it
     * is non-empty and the fixed literal otherwise.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        String rewardId;

        if (MyApplication.rewardId != null && MyApplication.rewardId.length() > 0)
            rewardId = MyApplication.rewardId;
        else
            rewardId = "REWARDED_AD_UNIT_ID";

        rewardedAd.loadAd(rewardId,
                adRequest);
    }
}
