/*
 * Shows a metro scheme as a zoomable tile map with tappable station hotspots, a sliding bottom
 * panel of station details and a route-planning flow. Most control runs through string messages on
 * the default EventBus, handled in onMessageEvent; texts such as "setFrom.12" carry an id after
 * the first dot. Route state lives in static MyApplication fields (departureId, destinationId,
 * selectedIndex, overlays), and station data comes from MyApplication.metroData under "metro" →
 * "stations", keyed by id strings. onActivityCreated builds every view this code touches, onStart
 * subscribes to the bus and reloads hotspots, and onStop unsubscribes.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.bangkok.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import lib.map.tiles.TileView;
import lib.map.tiles.hotspots.HotSpot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/**
 * Nearly every view field stays null until onActivityCreated runs, so methods that touch views
 * must not be called before that.
 */
public class MetroFragment extends Fragment {
    ProgressBar progressBar;
    private SlideDownView slideDownView;
    PulsatorLayout fromPulse;
    PulsatorLayout toPulse;
    /**
     * Mirrors the persisted "offline_prompt_hidden" preference; it is set from that preference by
     * updateOfflinePrompt and changed by the offline-show and offline-cancel messages, each of
     * which writes it back.
     */
    boolean offlinePromptHidden = false;
    LinearLayout offlinePromptLayout;
    Button rewardButton;
    Button cancelOfflineButton;
    ImageButton cancelRouteButton;
    /**
     * Sets the prompt's top margin to 75dp while a route is selected and to 0 otherwise; the dp
     * value is converted with the screen density, so at density 2.0 the margin is 150px.
     */
    private void setOfflinePromptOffset(boolean route){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)offlinePromptLayout.getLayoutParams();
        params.setMargins(0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,route ? 75 : 0,getResources().getDisplayMetrics()),0,0);
    }
    public MyApplication app;

    static String LOG_TAG = "main";
    /**
     * Replaced by 40dp in pixels in onActivityCreated; it sizes the pulse views, and half of it is
     * subtracted from a station's coordinates so a pulse is centred on that station.
     */
    int iconSize = 80;
    /**
     * Only inflates the layout; all lookups and wiring happen in onActivityCreated, which reads
     * the inflated tree through getView().
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            return inflater.inflate(R.layout.activity_main, container, false);
    }

    protected LocationManager locationManager;
    TextView distanceView;
    /**
     * EventBus calls MAIN-mode subscribers directly when the post comes from the main thread, so
     * resetRoute is handled before the fields are cleared, and routeComplited is handled with
     * selectedIndex already -1, which collapses the route view and hides the cancel and share
     * buttons.
     */
    public void clearRoute(){
        EventBus.getDefault().post(new MessageEvent("resetRoute"));
        MyApplication.departureId = "";
        MyApplication.destinationId = "";
        MyApplication.selectedIndex = -1;
        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }
    /**
     * Plans only when both ends are set. If either end is empty but a route was still selected, it
     * resets the route pages and clears selectedIndex instead. In both cases routeComplited is
     * posted at the end, so the buttons, the overlay and the viewport follow whatever
     * selectedIndex holds at that point.
     */
    public void planRoute(){
        if(MyApplication.departureId.length() > 0 && MyApplication.destinationId.length() > 0){
            RoutePlanner routePlanner = new RoutePlanner(getContext(),MyApplication.departureId,MyApplication.destinationId);
            if(stationInfoBubble != null){
                stationMapView.removeMarker(stationInfoBubble);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                currentStationId = null;
            }
            // The interstitial is requested only when requestConsent returns false.
            if(!app.requestConsent(context,false,rootView.findViewById(R.id.root_view))){
                app.showInterstitial();
            }
            // The station callout and panel are removed before planning, so no stale station is
            // left on screen. The routeComplited post below is handled right after this returns
            // and reads selectedIndex as planRoute leaves it.
            routePlanner.planRoute();


        }else{
            // A negative selectedIndex means no route is selected; this branch runs, for example,
            // after one end has been cleared while a route was still shown.
            if(MyApplication.selectedIndex >= 0){
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.selectedIndex = -1;
            }
        }
        EventBus.getDefault().post(new MessageEvent("routeComplited"));
    }

    /**
     * Zooms and pans the scheme so every station of the selected route fits inside the root view,
     * leaving 100dp on the left and 90dp at the top and 75dp at the bottom free. Station
     * coordinates x_p and y_p are scheme pixels, the same units the TileView uses for slide
     * targets. It returns at once when no route is selected, and any failure is only logged,
     * leaving the viewport unchanged.
     */
    public void fitRouteToView(){
        try{
            if(MyApplication.selectedIndex < 0){
                return;
            }
            // Both offsets are zero, so each station's coordinates enter the bounding box
            // unchanged.
            int offset_x = 0;
            int offset_y = 0;
            int top_offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90,getResources().getDisplayMetrics());
            int left_offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100,getResources().getDisplayMetrics());
            int bottom_offset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,75,getResources().getDisplayMetrics());
            // bounding box of the route's stations, grown from an inverted box
            int min_x = MyApplication.mapWidth;
            int min_y = MyApplication.mapHeight;
            int max_x = 0;
            int max_y = 0;

            for(Iterator<String> iter = MyApplication.overlays.get(MyApplication.selectedIndex).routeSet.iterator(); iter.hasNext();){
                String id = iter.next();
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
                int x_p = station.getInt("x_p");
                int y_p = station.getInt("y_p");
                // Stations without positive scheme coordinates are left out, so they cannot drag
                // the box towards the origin.
                if(x_p <= 0 || y_p <= 0){
                    continue;
                }

                int this_x = x_p + offset_x;
                int this_y = y_p + offset_y;
                if(this_x > max_x){
                    max_x = this_x;
                }
                if(this_x < min_x){
                    min_x = this_x;
                }
                if(this_y > max_y){
                    max_y = this_y;
                }
                if(this_y < min_y){
                    min_y = this_y;
                }
            }
            // Example at density 3 on a 1080x1920 root view: left_offset is 300, top_offset 270
            // and bottom_offset 225. With stations spanning x 100..500 and y 200..400, sx =
            // 780/400 = 1.95 and sy = 1425/200 = 7.125. If every station shares one x, the width
            // is 0 and the float division gives Infinity, so the other axis decides.
            float sx = (rootView.getWidth()-left_offset)/ (float)(max_x - min_x);
            float sy = (rootView.getHeight()-(top_offset+ bottom_offset)) / (float)(max_y - min_y);
            // The smaller factor is the one that makes both axes fit. The cap of 6 also catches a
            // route whose stations all lie on one point, where both factors are Infinity.
            float s = Math.min(sx, sy);
            if (s > 6) {
                s = 6;
            }
            // Continuing the example, the midpoint is (300, 300), and cy becomes 300 - (225 /
            // 1.95) / 2 ≈ 242.3, which moves the view centre up so the route clears the bottom
            // area.
            int midx = (min_x + (max_x - min_x) / 2);
            int midy = (min_y + (max_y - min_y) / 2);
            final double cx = midx;
            // shift up by half of the bottom offset, measured in map units
            final double cy = midy - (bottom_offset / s) / 2.0;
            float scale = s;

            // The slide is queued on the TileView's message queue rather than run at once, so it
            // happens after the current event handler has finished.
            stationMapView.post(new Runnable() {
                public void run() {
                    stationMapView.slideToAndCenterWithScale(cx,cy,scale);
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    SlidingUpPanelLayout slidingLayout;
    TextView stationNameView;
    TextView lineNameView;
    TextView lineMarkView;
    TextView openHoursView;
    TextView messageView;
    LinearLayout adLayout;
    TileView stationMapView;
    LinearLayout transfersLayout;
    LinearLayout transfersListLayout;
    LinearLayout distanceLayout;
    Button schemeButton;
    private MetroView hotspotOverlay;
    /**
     * Id of the station shown in the bottom panel, or null once the panel has been hidden. It is
     * read by the map, navigation and panel-expand handlers.
     */
    String currentStationId;
    RelativeLayout overlayLayout;
    private GoogleMap googleMap;
    TileRendererLayer tileRenderer;
    View rootView;
    /**
     * A single callout is reused for every station; it is created on first need by the hotspot tap
     * and by the setFrom, setTo and open messages. Its from and to buttons are wired only at
     * creation.
     */
    CalloutView stationInfoBubble = null;

    ImageButton shareButton;
    /**
     * Builds and wires the whole screen: the bottom panel, the Google map, the banner ad, the
     * buttons, the scheme TileView with its pulse and overlay layers, and then the hotspots. The
     * TileView and hotspotOverlay must exist before loadStationHotspots runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field initializer for context runs while the fragment is being constructed, before
        // it is attached, when getContext() is null, so the field is set again here.
        context = getContext();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        rootView = getView();

        this.app = (MyApplication)getContext().getApplicationContext();

        this.slidingLayout = (SlidingUpPanelLayout)rootView.findViewById(R.id.sliding_layout);
        LinearLayout dragView = (LinearLayout)rootView.findViewById(R.id.dragView);

        // The panel starts hidden; showStation later moves it to COLLAPSED.
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener(){
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(LOG_TAG, "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(LOG_TAG, "onPanelStateChanged " + newState);
                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED){
                    if(!app.isNetworkAvailable(context)){
                        // initOfflineMap can leave offlineMapView null, for example when the map
                        // file is empty or missing, so the second check stops the centring from
                        // running.
                        if(offlineMapView == null){
                            initOfflineMap();
                        }
                        if(offlineMapView != null){
                            try{
                                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(currentStationId);
                                double lat = station.getDouble("lat");
                                double lon = station.getDouble("lon");
                                offlineMapView.setCenter(new org.mapsforge.core.model.LatLong(lat,lon));
                                offlineMapView.setZoomLevel((byte)17);
                                offlineMapView.setVisibility(View.VISIBLE);
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }else if(offlineMapView != null){
                        offlineMapView.setVisibility(View.GONE);
                    }
                }
                if((newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN)){
                    if(offlineMapView != null){
                        offlineMapView.setVisibility(View.GONE);
                    }
                }
            }

        });
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.botmap));
        // When the Google map becomes ready, the current station is shown again so its camera
        // move, which showStation skips while googleMap is null, takes effect. Gestures are turned
        // off so the small map stays fixed on the station.
        new MapReadyLoader(
                mapFragment,
                new MapReadyLoader.MapReadyListener() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        if(currentStationId != null && currentStationId.length() > 0){
                            showStation(currentStationId);
                        }
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                    }
                }
        );

        ImageButton botClose = (ImageButton)rootView.findViewById(R.id.botClose);

        // The close button hides the panel, forgets the current station and removes the callout
        // from the scheme.
        botClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                currentStationId = null;
                if(stationInfoBubble != null){
                    stationMapView.removeMarker(stationInfoBubble);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                }
            }
        });

        stationNameView = (TextView)rootView.findViewById(R.id.botStationName);
        lineNameView = (TextView)rootView.findViewById(R.id.botLineName);
        lineMarkView = (TextView)rootView.findViewById(R.id.botLineMark);

        messageView = (TextView)rootView.findViewById(R.id.msg);
        adLayout = (LinearLayout)rootView.findViewById(R.id.botGReklam);
        openHoursView = (TextView)rootView.findViewById(R.id.botOpenHours);

        // The line mark's background is a GradientDrawable whose colour is set to red here;
        // showStation restyles the mark through styleLineMark.
        GradientDrawable lineMarkBackground = (GradientDrawable)lineMarkView.getBackground();

        lineMarkBackground.setColor(Color.RED);

        // The TileView is built in code and given an id because Android saves and restores view
        // state only for views with an id.
        stationMapView = new TileView(getContext());
        stationMapView.setId(R.id.tileview_id);
        stationMapView.setSaveEnabled(true);



        // A stored GDPR value of 999 adds the AdMob "npa" extra set to "1", which asks for
        // non-personalised ads. Any other value, including the default of 1 when nothing is
        // stored, builds a plain request.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        AdRequest adRequest = null;
        if(MyApplication.prefs.getInt("GDPR",1) != 999){
            adRequest = new AdRequest.Builder().build();
        }else{
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        }
        AdView adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        // A non-empty banner id from MyApplication takes priority over the fixed unit id.
        if(MyApplication.bannerId != null && MyApplication.bannerId.length() > 0){
            adView.setAdUnitId(MyApplication.bannerId);
        }else{
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        adLayout.addView(adView);
        adView.loadAd(adRequest);


        // Opens SecondMapActivity with the current station id, which is null when no station is
        // shown.
        Button mapsClick = (Button)rootView.findViewById(R.id.mapsclick);
        mapsClick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecondMapActivity.class);
                intent.putExtra("active_station",currentStationId);
                getContext().startActivity(intent);
            }
        });
        TextView openHoursField = (TextView)rootView.findViewById(R.id.botOpenHours);
        schemeButton = (Button)rootView.findViewById(R.id.schemeButton);

        FrameLayout contentFrame = (FrameLayout)rootView.findViewById(R.id.content);
        contentFrame.addView(stationMapView);

        transfersLayout = (LinearLayout)rootView.findViewById(R.id.transfers);
        transfersListLayout = (LinearLayout)rootView.findViewById(R.id.transferslist);
        distanceLayout = (LinearLayout)rootView.findViewById(R.id.dist);
        distanceView = (TextView)rootView.findViewById(R.id.distkm);
        Button naviButton = (Button)rootView.findViewById(R.id.naviButton);
        // Builds a Maps URL with api=1, walking travel mode and the station's "lat,lon" as the
        // destination; for example, lat 1.5 and lon 2.25 give destination=1.5,2.25. Nothing
        // happens when no station is shown, and a station missing coordinates is only logged.
        naviButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(currentStationId != null){
                    try{
                        JSONObject data = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(currentStationId);
                        double lat = data.getDouble("lat");
                        double lon = data.getDouble("lon");

                        Uri.Builder b = new Uri.Builder();
                        b.scheme("https")
                                .authority("www.google.com")
                                .appendPath("maps")
                                .appendPath("dir")
                                .appendPath("")
                                .appendQueryParameter("api","1")
                                .appendQueryParameter("travelmode","walking")
                                .appendQueryParameter("destination", lat+","+lon);

                        String url = b.build().toString();

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // Stays hidden until routeComplited sees a selected route. A click clears the route fields
        // and posts cancelRoute, whose handler stops both pulses, runs clearRoute and re-centres
        // the scheme at scale 1.
        cancelRouteButton = (ImageButton)rootView.findViewById(R.id.cancelRoute);
        cancelRouteButton.bringToFront();
        cancelRouteButton.setVisibility(View.GONE);
        cancelRouteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("resetRoute"));
                MyApplication.departureId = "";
                MyApplication.destinationId = "";
                MyApplication.selectedIndex = -1;
                EventBus.getDefault().post(new MessageEvent("cancelRoute"));
            }
        });

        // mutate() gives this bar its own copy of the drawable state, so the white tint does not
        // reach other bars that share the same resource.
        progressBar =(ProgressBar)rootView.findViewById(R.id.progress);
        Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
        progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);


        progressBar.setVisibility(View.GONE);
        offlinePromptLayout = (LinearLayout)rootView.findViewById(R.id.offline_prompt);
        offlinePromptLayout.setVisibility(View.GONE);
        offlinePromptLayout.bringToFront();
        rewardButton = (Button)rootView.findViewById(R.id.reward);
        // Posts three messages in turn; this fragment handles offline-show by showing the prompt
        // and storing the hidden flag as false, and other subscribers handle the rest.
        rewardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-show"));
                EventBus.getDefault().post(new MessageEvent("showMap"));
                EventBus.getDefault().post(new MessageEvent("offline-watch"));
            }
        });
        cancelOfflineButton = (Button)rootView.findViewById(R.id.cancelOffline);
        // The offline-cancel handler hides the prompt and stores the hidden flag as true, so later
        // checks keep the prompt hidden.
        cancelOfflineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EventBus.getDefault().post(new MessageEvent("offline-cancel"));
            }
        });
        // Applies the stored hidden flag now that offlinePromptLayout exists.
        updateOfflinePrompt();


        ImageButton favButton = (ImageButton)rootView.findViewById(R.id.fav);
        favButton.bringToFront();
        favButton.setOnClickListener(favClickListener);

        ImageButton locButton = (ImageButton)rootView.findViewById(R.id.loc);
        locButton.setOnClickListener(locateClickListener);
        locButton.bringToFront();

        shareButton = (ImageButton)rootView.findViewById(R.id.sharebutton);
        shareButton.setVisibility(View.GONE);
        // Shares the selected route as a link made from a fixed origin, the app_prefix string,
        // "#scheme/" and the two station ids joined by "/"; ids 12 and 34 end the link with
        // "#scheme/12/34".
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String origin = "https://metroguides.example"+getString(R.string.app_prefix);
                String path = origin+"#scheme/";
                String path_url = path+MyApplication.departureId;
                path_url = path_url+"/";
                path_url = path_url +MyApplication.destinationId;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.my_route)+"\n"+path_url);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.app_name));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });


        slideDownView = (SlideDownView)rootView.findViewById(R.id.slide_down_view);
        slideDownView.bringToFront();
        // The slide-down view is given the content frame and this fragment.
        slideDownView.init(contentFrame,this,false);
        // Every touch on the scheme, not only the first one, hides the panel and forgets the
        // current station. clearFocus is posted only on ACTION_DOWN. Returning false lets the
        // TileView still pan and zoom.
        stationMapView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                currentStationId = null;
                if(event.getAction() == android.view.MotionEvent.ACTION_DOWN){
                    EventBus.getDefault().post(new MessageEvent("clearFocus"));
                }
                return false;
            }
        });

        // FIT mode keeps the scheme from being zoomed out beyond the point where it fits the view.
        stationMapView.setMinimumScaleMode(TileView.MinimumScaleMode.FIT);
        stationMapView.setMarkerAnchorPoints(-0.5f,-0.5f);
        stationMapView.setBackgroundColor(0xfff5f5f5);
        stationMapView.setShouldRenderWhilePanning(true);


        // hotspotOverlay is placed in a RelativeLayout that is added as a scaling view group, and
        // it is registered as a scale listener, so it follows the scheme's zoom.
        this.overlayLayout = new RelativeLayout(getContext());
        this.hotspotOverlay = new MetroView(getContext());
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)hotspotOverlay.getLayoutParams();
        params2.setMargins(50,300,100,200);

        hotspotOverlay.setLayoutParams(params2);
        stationMapView.addScaleListener(hotspotOverlay);

        // Converts 40dp to pixels for the pulse views; at density 3 this gives 120.
        iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40,getResources().getDisplayMetrics());

        // Each pulse sits in its own RelativeLayout added as a scaling view group, so its margins
        // are measured in scheme coordinates. The setFrom and setTo handlers later move fromPulse
        // and toPulse by changing those margins.
        RelativeLayout fromLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.leftMargin = 0;
        params.topMargin = 0;
        fromPulse = new PulsatorLayout(getContext());
        fromPulse.setColor(Color.parseColor("#00FF00"));
        fromPulse.setDuration(3000);
        fromLayout.addView(fromPulse,params);
        stationMapView.addScalingViewGroup(fromLayout);

        RelativeLayout toLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(iconSize,iconSize);
        params3.leftMargin = 0;
        params3.topMargin = 0;
        toPulse = new PulsatorLayout(getContext());
        toPulse.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        toPulse.setDuration(3000);
        toLayout.addView(toPulse,params3);
        stationMapView.addScalingViewGroup(toLayout);

        RelativeLayout hotLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(iconSize,iconSize);
        params4.leftMargin = 0;
        params4.topMargin = 0;
        PulsatorLayout hotPulse = new PulsatorLayout(getContext());
        hotPulse.setColor(Color.parseColor("#FF0000"));
        hotPulse.setDuration(3000);
        hotLayout.addView(hotPulse,params4);
        stationMapView.addScalingViewGroup(hotLayout);

        overlayLayout.addView(hotspotOverlay,params2);
        context = stationMapView.getContext();

        stationMapView.addScalingViewGroup(overlayLayout);
        // Station data is loaded when missing, and hotspots are built only once the data has its
        // "metro" key.
        if(MyApplication.metroData == null || !MyApplication.metroData.has("metro")){
            app.loadMetroData(false);
        }
        if(MyApplication.metroData.has("metro")){
            loadStationHotspots();
        }
        // When location permission is already granted, a "location" message is posted after 300ms;
        // this fragment's handler has no branch for that text, so other subscribers handle it.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Handler locationHandler = new Handler();
            locationHandler.postDelayed(new Runnable() {
                public void run() {
                    EventBus.getDefault().post(new MessageEvent("location"));
                }
            }, 300);
        }


    }

    /**
     * Evaluated at construction, before the fragment is attached; onActivityCreated sets it again.
     */
    private Context context = getContext();
    /**
     * Rebuilds every station hotspot from metroData and shares the resulting list with
     * hotspotOverlay so it can draw them. It also resets the scheme size, sets the scale range to
     * 0..8, re-centres, and clears old hotspots before adding new ones, so calling it again does
     * not duplicate them.
     */
    private void loadStationHotspots(){
        JSONObject metroData = MyApplication.metroData;
        if(metroData == null || !metroData.has("metro")){
            app.loadMetroData(false);
        }
        stationMapView.setSize(MyApplication.mapWidth,MyApplication.mapHeight);
        stationMapView.setScaleRange(0,8);
        centerMap(MyApplication.mapWidth/2,MyApplication.mapHeight/2);
        hotspotOverlay.reloadLines();
        // Clearing first means a reload after a reloadMap message replaces the hotspots instead of
        // adding to them.
        stationMapView.getHotSpotManager().clear();

        try{
            Rect pic_hotspot = new Rect();
            // Hotspots are read from "jlines", while taps look stations up in "metro" → "stations"
            // by the station_id stored in the tag, so both structures must use the same ids.
            for (int j = 0; j < MyApplication.metroData.getJSONArray("jlines").length(); j++) {
                JSONObject line = MyApplication.metroData.getJSONArray("jlines").getJSONObject(j);
                for (int k = 0; k < line.getJSONArray("stations").length(); k++) {
                    JSONObject station = line.getJSONArray("stations").getJSONObject(k);
                    if (station.has("hotspots")) {
                        JSONArray hotspots = station.getJSONArray("hotspots");
                        // One tag array is shared by all rectangles of a station and holds its
                        // x_p, y_p and station_id, in that order; the tap listener reads the same
                        // indices.
                        int[] tag = {station.getInt("x_p"),station.getInt("y_p"),station.getInt("station_id")};
                        for(int l=0;l<hotspots.length();l++){
                            String str = hotspots.getString(l);
                            // Rect.unflattenFromString reads the "left top right bottom" form that
                            // Rect.flattenToString writes, for example "10 20 30 40".
                            Rect hsRect = Rect.unflattenFromString(str);
                            HotSpot hotSpot = new HotSpot();
                            hotSpot.setTag(tag);
                            hotSpot.set(hsRect);
                            hotSpot.setHotSpotTapListener(hotspotClickListener);
                            stationMapView.addHotSpot(hotSpot);

                        }

                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed after the catch, so if the JSON breaks partway the overlay still receives the
        // hotspots added up to that point.
        hotspotOverlay.hotSpots = stationMapView.getHotSpotManager().getHotSpots();
    }

    /**
     * A tap centres the scheme on the station, fills the bottom panel through showStation, and
     * shows the callout at the station with its title, English subtitle and from and to buttons.
     */
    private HotSpot.HotSpotTapListener hotspotClickListener = new HotSpot.HotSpotTapListener(){
        @Override
        public void onHotSpotTap(HotSpot hotSpot, int tap_x, int tap_y) {
            try{
                int tag[] = (int[])hotSpot.getTag();
                // tag[0] and tag[1] are the station's x_p and y_p, and tag[2] is its id, which is
                // turned into a string for the lookup below.
                stationMapView.slideToAndCenter(tag[0],tag[1]);
                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(""+tag[2]);
                showStation(station.getString("station_id"));
                if(stationInfoBubble == null){
                    stationInfoBubble = new CalloutView(context);
                    stationInfoBubble.fromButton.setOnClickListener(fromClickListener);
                    stationInfoBubble.toButton.setOnClickListener(toClickListener);
                }
                stationInfoBubble.fromButton.setText(R.string.from);
                stationInfoBubble.toButton.setText(R.string.to);
                stationInfoBubble.setTitle(app.getCleanedString(station,"station_name"));
                // The English name is shown only outside the native language; "/|" becomes "/" and
                // any other "|" becomes a space, so "A/|B|C" turns into "A/B C".
                if(!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String station_name_en = station.getString("station_name_en");
                    station_name_en = station_name_en.replace("/|","/");
                    station_name_en = station_name_en.replace("|"," ");
                    stationInfoBubble.setSubtitle(station_name_en);
                }else{
                    stationInfoBubble.setSubtitle(null);
                }
                // For a station with d equal to 1, the from and to buttons are removed and the
                // callout subtitle shows the localized d_msg text instead of the English name.
                if(station.getInt("d") == 1) {
                    stationInfoBubble.hideButtons();
                    stationInfoBubble.setSubtitle(app.getLocalizedString(station,"d_msg"));
                }else{
                    stationInfoBubble.showButtons();
                }
                // data is set after the callout is placed, and fromClickListener and
                // toClickListener read the station id from it.
                stationMapView.addMarker(stationInfoBubble,tag[0],tag[1],-0.5f,-1f);
                stationInfoBubble.animateIn();
                stationInfoBubble.data = station;
            }catch(JSONException e){
                e.printStackTrace();
            }

        }
    };
    private View.OnClickListener locateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            locateNearestStation();
        }
    };
    /**
     * Without location permission, this asks for it with request code 1, and the handler calls
     * this method again when "locationPermission.1" arrives. With permission, it compares the last
     * passive fix in metres against every named station that has non-zero coordinates and posts
     * "open.<id>" for the nearest one.
     */
    void locateNearestStation(){
        boolean hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!hasLocationPermission){
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(getActivity(), perms, 1);
        }else{
            // The fix is stored in app.location, which showStation and the setFrom handler later
            // use for distances.
            app.location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // Larger than any distance along the Earth's surface, so the first station that
            // qualifies always replaces it.
            double minDistance = 99999999;
            JSONObject closestStation = null;

            try {
                Iterator<String> iter = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
                while (iter.hasNext()) {
                    String id = iter.next();
                    JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
                    String locale_station_name = station.getString("station_name");
                    // Stations with an empty name are skipped and can never be chosen as the
                    // nearest.
                    if(locale_station_name.length() == 0){
                        continue;
                    }
                    double lat = station.getDouble("lat");
                    double lng = station.getDouble("lon");
                    if(lat != 0 && lng != 0){

                        Location station_location = new Location("provider");
                        station_location.setLatitude(lat);
                        station_location.setLongitude(lng);

                        // If getLastKnownLocation returned null, this call throws and the empty
                        // catch below ends the search without posting anything.
                        double distance = app.location.distanceTo(station_location);
                        if(distance < minDistance) {
                            minDistance = distance;
                            closestStation = station;
                        }
                    }

                }
                if(closestStation != null){
                    EventBus.getDefault().post(new MessageEvent("open."+closestStation.getString("station_id")));
                }
            } catch (Exception e) {

            }
        }
    }
    /**
     * When a route is selected, it is saved as a favourite under "departure-destination-index",
     * then the favourites screen opens. A key that already exists is left unchanged, so saving the
     * same route twice keeps the first timestamp.
     */
    private View.OnClickListener favClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(MyApplication.selectedIndex >= 0){
                // Favourites are loaded from the "favs" preference on first use, starting from
                // "{}"; if parsing fails, an empty object is used.
                if(MyApplication.favorites == null){
                    try {
                        MyApplication.favorites = new JSONObject(MyApplication.prefs.getString("favs","{}"));
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(MyApplication.favorites == null){
                        MyApplication.favorites = new JSONObject();
                    }
                }
                // For example, departure "12", destination "34" and index 0 give the key
                // "12-34-0".
                String favKey = String.format("%s-%s-%d", MyApplication.departureId,MyApplication.destinationId,MyApplication.selectedIndex);

                if(!MyApplication.favorites.has(favKey)){
                    try{
                        // The overlay's JSON is copied by a string round trip, so adding "n" does
                        // not change the overlay's own object.
                        JSONObject route = new JSONObject(MyApplication.overlays.get(MyApplication.selectedIndex).toJson().toString());
                        route.put("n",System.currentTimeMillis());
                        MyApplication.favorites.put(favKey,route);
                        MyApplication.prefsEditor.putString("favs",MyApplication.favorites.toString());
                        // commit() writes the preference synchronously before the favourites
                        // screen opens.
                        MyApplication.prefsEditor.commit();
                    }catch(JSONException e){
                        e.printStackTrace();
                    }

                }
            }

            // Opens the favourites screen whether or not a route was saved.
            Intent intent = new Intent(getContext(), MainFav.class);

            // Started through the activity, so the result for request code 111 goes to the
            // activity's onActivityResult.
            getActivity().startActivityForResult(intent, 111);
        }
    };
    /**
     * Posting setFrom on the main thread runs that handler immediately, which shows the station
     * and places the green pulse. planRoute then runs only if a destination is also set; otherwise
     * it posts routeComplited.
     */
    private View.OnClickListener fromClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            stationInfoBubble.hideButtons();
            try{
                MyApplication.departureId = stationInfoBubble.data.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setFrom."+MyApplication.departureId));
                planRoute();
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Mirrors fromClickListener for the destination end; the setTo handler runs before planRoute.
     */
    private View.OnClickListener toClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            stationInfoBubble.hideButtons();
            try{
                MyApplication.destinationId = stationInfoBubble.data.getString("station_id");
                EventBus.getDefault().post(new MessageEvent("setTo."+MyApplication.destinationId));
                planRoute();
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    };

/**
 * Subscribes first so messages posted while loading are received. If data is available, hotspots
 * are rebuilt and the scheme is re-centred.
 */
@Override
public void onStart() {
    super.onStart();
    // Paired with the unregister in onStop; EventBus throws if the same subscriber is registered
    // twice, so the two calls must stay balanced.
    EventBus.getDefault().register(this);
    if(MyApplication.metroData == null || !MyApplication.metroData.has("metro")){
        app.loadMetroData(false);
    }
    if(MyApplication.metroData != null && MyApplication.metroData.has("metro")){
        loadStationHotspots();
        centerMap(MyApplication.mapWidth/2,MyApplication.mapHeight/2);
    }

}

    /**
     * After this the fragment receives no bus messages until onStart registers it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the mapsforge view's resources, which exist only if the offline map was ever
        // created.
        if (offlineMapView != null) offlineMapView.destroyAll();
    }

    /**
     * Every branch is checked in turn rather than as an else-if chain. Texts are matched either
     * whole or by the part before the first dot, so "setFrom.12" splits into "setFrom" and "12". A
     * few branches return early, which skips all the branches after them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        Log.d("event","onMessageEvent: "+event.text);

        String[] message_parts = event.text.split("\\.");
        if(event.text.equals("route")){
            planRoute();
        }
        if(event.text.equals("datachanged")){
            slideDownView.refreshAdapters();
        }
        // Shows the route view and the cancel and share buttons when a route is selected, and
        // hides them otherwise. The overlay is then redrawn and the viewport refitted; the refit
        // does nothing without a selection.
        if(event.text.equals("routeComplited")){
            if(MyApplication.selectedIndex >= 0){
                slideDownView.resetAndPeek();
                cancelRouteButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);

                setOfflinePromptOffset(true);

            }else{
                slideDownView.collapse();
                cancelRouteButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);

                setOfflinePromptOffset(false);

            }
            hotspotOverlay.invalidate();

            fitRouteToView();
        }
        // Carries the permission result; "locationPermission.1" reruns the nearest-station search.
        if(message_parts[0].equals("locationPermission")){
            if(message_parts[1].equals("1")){
                locateNearestStation();

            }
        }
        // Stops only the pulse whose end has been cleared. If a route was selected, the selection
        // is cleared, and the nested routeComplited post runs at once and collapses the route view
        // before the scheme slides back to its centre at scale 1.
        if(event.text.equals("softCancelRoute")){
            if(MyApplication.departureId.length() == 0 ){
                fromPulse.setVisibility(View.GONE);
                fromPulse.stop();
            }
            if(MyApplication.destinationId.length() == 0){
                toPulse.setVisibility(View.GONE);
                toPulse.stop();
            }
            if(MyApplication.selectedIndex >= 0){
                MyApplication.selectedIndex = -1;
                EventBus.getDefault().post(new MessageEvent("routeComplited"));
                stationMapView.post(new Runnable() {
                    public void run() {
                        stationMapView.slideToAndCenterWithScale(MyApplication.mapWidth/2.0,MyApplication.mapHeight/2.0,1.0f);
                    }
                });
            }
        }
        // Unlike softCancelRoute, this removes both pulses and clears both ends through
        // clearRoute.
        if(event.text.equals("cancelRoute")){
            fromPulse.setVisibility(View.GONE);
            toPulse.setVisibility(View.GONE);
            fromPulse.stop();
            toPulse.stop();
            clearRoute();
            stationMapView.post(new Runnable() {
                public void run() {
                    stationMapView.slideToAndCenterWithScale(MyApplication.mapWidth/2.0,MyApplication.mapHeight/2.0,1.0f);
                }
            });
        }
        // Shows the prompt only when the user has not dismissed it, no offline map exists and the
        // app is ready.
        if(event.text.equals("offline-loaded")){
            if(!offlinePromptHidden && !app.hasOfflineMap()){
                if(!MyApplication.ready){return;}
                offlinePromptLayout.setVisibility(View.VISIBLE);
            }
        }
        // While a download runs, the progress bar takes the place of the reward button;
        // offline-stop swaps them back and hides the whole prompt.
        if(event.text.equals("offline-start")){
            progressBar.setVisibility(View.VISIBLE);
            rewardButton.setVisibility(View.GONE);
        }
        if(event.text.equals("offline-stop")){

            offlinePromptLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rewardButton.setVisibility(View.VISIBLE);
        }
        // The prompt becomes visible only when the app is ready, but the cleared hidden flag is
        // stored either way.
        if(event.text.equals("offline-show")){
            if(MyApplication.ready){
                offlinePromptLayout.setVisibility(View.VISIBLE);
            }
            offlinePromptHidden = false;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden",offlinePromptHidden);
            MyApplication.prefsEditor.commit();
        }
        if(event.text.equals("offline-cancel")){
            offlinePromptLayout.setVisibility(View.GONE);
            offlinePromptHidden = true;
            MyApplication.prefsEditor.putBoolean("offline_prompt_hidden",offlinePromptHidden);
            MyApplication.prefsEditor.commit();

        }
        // "offlineprg.42" sets the bar to 42.
        if(message_parts[0].equals("offlineprg")){
            int prg = Integer.parseInt(message_parts[1]);
            progressBar.setProgress(prg);
        }
        if(event.text.equals("reloadMap")){
            if(MyApplication.metroData.has("metro")){
                loadStationHotspots();
            }
        }

        // Also posted by clearRoute, planRoute and the cancel button before the route fields are
        // cleared.
        if(event.text.equals("resetRoute")){
            slideDownView.resetPages();
        }
        if(event.text.equals("closeHandle")){
            slideDownView.animateToPeek();
        }
        if(event.text.equals("slidedown")){
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            currentStationId = null;
        }
        // "routePage.2" moves the slide-down view to page 2, then redraws the overlay and refits
        // the viewport to the route at the current selectedIndex.
        if(message_parts[0].equals("routePage")){
            int page = Integer.parseInt(message_parts[1]);
            slideDownView.setPage(page,false);

            hotspotOverlay.invalidate();

            fitRouteToView();
        }
        // Sets the departure station: fills the panel, stores departureId, slides to the station,
        // places and starts the green pulse, and shows the callout without its buttons. An id of
        // "0" is ignored, and because it returns, every branch after this one is skipped too.
        if(message_parts[0].equals("setFrom") ){
            if(message_parts[1].equals("0")){
                return;
            }

            try {

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(message_parts[1]);
                showStation(station.getString("station_id"));
                MyApplication.departureId = message_parts[1];

                stationMapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));
                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)fromPulse.getLayoutParams();
                // The pulse is centred on the station: with x_p 500 and iconSize 120, the left
                // margin is 440.
                params3.leftMargin = station.getInt("x_p")-iconSize/2;
                params3.topMargin = station.getInt("y_p")-iconSize/2;
                fromPulse.setLayoutParams(params3);
                fromPulse.setVisibility(View.VISIBLE);
                fromPulse.start();

                if (stationInfoBubble == null){
                    stationInfoBubble = new CalloutView(context);
                    stationInfoBubble.fromButton.setOnClickListener(fromClickListener);
                    stationInfoBubble.toButton.setOnClickListener(toClickListener);

                }
                stationInfoBubble.fromButton.setText(R.string.from);
                stationInfoBubble.toButton.setText(R.string.to);
                stationInfoBubble.hideButtons();
                // A failure to place the callout is swallowed so that the callout's data and title
                // are still set below.
                try{
                    stationMapView.addMarker(stationInfoBubble,station.getDouble("x_p"),station.getDouble("y_p"),-0.5f,-1f);

                }catch (Exception ex){

                }
                stationInfoBubble.animateIn();
                stationInfoBubble.data = station;
                stationInfoBubble.setTitle(app.getCleanedString(station,"station_name"));
                if(!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String station_name_en = station.getString("station_name_en");
                    station_name_en = station_name_en.replace("/|","/");
                    station_name_en = station_name_en.replace("|"," ");
                    stationInfoBubble.setSubtitle(station_name_en);
                }else{
                    stationInfoBubble.setSubtitle(null);
                }
                double dist = 0;

                double lat = station.getDouble("lat");
                double lng = station.getDouble("lon");
                if(lat != 0 && lng != 0){
                    if(app.location != null){
                        Location station_location = new Location("");
                        station_location.setLatitude(lat);
                        station_location.setLongitude(lng);

                        dist = app.location.distanceTo(station_location);
                    }

                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same as setFrom but for the destination with the blue pulse. It also removes the
        // callout's arrow, click and distance when the station has no scheme set to 1.
        if(message_parts[0].equals("setTo")){
            if(message_parts[1].equals("0")){
                return;
            }
            try {

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(message_parts[1]);
                // destinationId is stored before showStation here, while setFrom stores
                // departureId after it.
                MyApplication.destinationId = message_parts[1];
                showStation(station.getString("station_id"));
                stationMapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));
                RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)toPulse.getLayoutParams();
                params3.leftMargin = station.getInt("x_p")-iconSize/2;
                params3.topMargin = station.getInt("y_p")-iconSize/2;
                toPulse.setLayoutParams(params3);
                toPulse.setVisibility(View.VISIBLE);
                toPulse.start();


                if (stationInfoBubble == null){
                    stationInfoBubble = new CalloutView(context);
                    stationInfoBubble.fromButton.setOnClickListener(fromClickListener);
                    stationInfoBubble.toButton.setOnClickListener(toClickListener);

                }
                stationInfoBubble.fromButton.setText(R.string.from);
                stationInfoBubble.toButton.setText(R.string.to);
                stationInfoBubble.hideButtons();



                try{
                    stationMapView.addMarker(stationInfoBubble,station.getDouble("x_p"),station.getDouble("y_p"),-0.5f,-1f);

                }catch (Exception ex){

                }
                stationInfoBubble.animateIn();
                stationInfoBubble.data = station;
                stationInfoBubble.setTitle(app.getCleanedString(station,"station_name"));
                if(!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String station_name_en = station.getString("station_name_en");
                    station_name_en = station_name_en.replace("/|","/");
                    station_name_en = station_name_en.replace("|"," ");
                    stationInfoBubble.setSubtitle(station_name_en);
                }else{
                    stationInfoBubble.setSubtitle(null);
                }
                // Stations without a "scheme" value of 1 get a callout that cannot be tapped and
                // shows no distance.
                if(!station.has("scheme") || station.getInt("scheme") != 1){
                    stationInfoBubble.setArrowVisible(false);
                    stationInfoBubble.contentRow.setClickable(false);
                    stationInfoBubble.setKm(null);
                }

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sent by locateNearestStation. It centres the scheme and shows the callout with its
        // buttons, but it does not call showStation, so the bottom panel is left as it was.
        if(message_parts[0].equals("open")){
            try{
                String id = message_parts[1];

                JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
                stationMapView.slideToAndCenter(station.getDouble("x_p"),station.getDouble("y_p"));

                if (stationInfoBubble == null){
                    stationInfoBubble = new CalloutView(context);
                    stationInfoBubble.fromButton.setOnClickListener(fromClickListener);
                    stationInfoBubble.toButton.setOnClickListener(toClickListener);

                }
                stationInfoBubble.fromButton.setText(R.string.from);
                stationInfoBubble.toButton.setText(R.string.to);
                stationInfoBubble.showButtons();
                stationMapView.addMarker(stationInfoBubble,station.getDouble("x_p"),station.getDouble("y_p"),-0.5f,-1f);
                stationInfoBubble.animateIn();
                stationInfoBubble.data = station;
                stationInfoBubble.setTitle(app.getCleanedString(station,"station_name"));
                if(!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                    String station_name_en = station.getString("station_name_en");
                    station_name_en = station_name_en.replace("/|","/");
                    station_name_en = station_name_en.replace("|"," ");
                    stationInfoBubble.setSubtitle(station_name_en);
                }else{
                    stationInfoBubble.setSubtitle(null);
                }

            }catch(JSONException e){
                e.printStackTrace();
            }


        }

    }
    /**
     * Stays null until the panel is first expanded while offline and an offline map file is
     * present.
     */
    private MapView offlineMapView = null;
    /**
     * Hides the prompt when the user dismissed it or an offline map already exists. Otherwise it
     * shows the prompt only if the app is ready; before that it returns and leaves the prompt's
     * visibility unchanged, and offline-loaded or offline-show can show it later.
     */
    void updateOfflinePrompt(){
        offlinePromptHidden = MyApplication.prefs.getBoolean("offline_prompt_hidden",false);
        MyApplication.prefsEditor.commit();
        if(!offlinePromptHidden){
            if(!app.hasOfflineMap()){
                if(!MyApplication.ready){return;}
                offlinePromptLayout.setVisibility(View.VISIBLE);
            }else{
                offlinePromptLayout.setVisibility(View.GONE);
            }
        }else{
            offlinePromptLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the offline mapsforge view from "offline.map" in the app's internal files directory.
     * It adds the view to the bottom-panel container and a tile layer that draws with the default
     * theme and uses up taps and long presses.
     */
    void initOfflineMap(){
        File offline_file = new File(context.getFilesDir().getPath(), "offline.map");
        long size = offline_file.length();
        // File.length() returns 0 for a missing file, so a missing or empty file returns here and
        // offlineMapView stays null.
        if(size < 1 || size > Integer.MAX_VALUE){
            return;
        }
        // mapsforge needs AndroidGraphicFactory set up before a MapView is created.
        AndroidGraphicFactory.createInstance(app);
        FrameLayout offlineMapContainer = (FrameLayout)rootView.findViewById(R.id.botmaps);
        offlineMapView = new MapView(getContext());
        offlineMapContainer.addView(offlineMapView);
        offlineMapView.setZoomLevelMin((byte)8);
        try {

            offlineMapView.setClickable(false);

            offlineMapView.getMapScaleBar().setVisible(false);
            offlineMapView.setBuiltInZoomControls(false);

            // The tile cache, named "mapcache", is sized from the view's tile size, a screen ratio
            // of 1 and the frame buffer's overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache( context, "mapcache",
                    offlineMapView.getModel().displayModel.getTileSize(), 1f,
                    offlineMapView.getModel().frameBufferModel.getOverdrawFactor());

            MapFile mapFile = new MapFile(offline_file);


            // Both overrides return true, so taps and long presses on the offline map go no
            // further than this layer.
            tileRenderer = new TileRendererLayer(tileCache, mapFile,
                    offlineMapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                    return true;
                }
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);

                    return true;
                }

            };

            tileRenderer.setXmlRenderTheme( InternalRenderTheme.DEFAULT );
            offlineMapView.getLayerManager().getLayers().add(tileRenderer);


        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Callers pass scheme pixel coordinates, such as half the map width and half the map height,
     * despite the parameter names. The move is queued on the TileView.
     */
    public void centerMap(final double latitude, final double longitude) {
        stationMapView.post(new Runnable() {
            public void run() {
                stationMapView.moveToAndCenter(latitude,longitude);
            }
        });
    }
    /**
     * Fills the bottom panel for one station and then collapses the panel to show it. The panel
     * shows the name with any English suffix, the line mark and name, a disabled-station message,
     * the opening hours, transfer rows, the distance and the scheme button, and it moves the
     * Google map camera. A JSONException partway through is only printed, so the panel state is
     * not changed in that case.
     */
    private void showStation(String stationId){
        try{
            // Set before the lookup, so the id stays recorded even if the station entry turns out
            // to be broken.
            currentStationId = stationId;
            JSONObject station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationId);
            stationNameView.setText(app.getCleanedString(station,"station_name"));

            app.styleLineMark(station.getString("line_id"),lineMarkView);

            JSONObject line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));
            lineNameView.setText(app.getCleanedString(line,"line_name"));

            // For example, a name "X" with English "Y|Z" is shown as "X / Y Z".
            if(!app.isNativeLanguage() && station.getString("station_name_en").length() > 0){
                String station_name_en = station.getString("station_name_en");
                station_name_en = station_name_en.replace("/|","/");
                station_name_en = station_name_en.replace("|"," ");
                stationNameView.setText(stationNameView.getText()+" / "+station_name_en);
            }


            // A station with d equal to 1 shows its localized d_msg in the message row.
            if(station.getInt("d") == 1){
                messageView.setText(app.getLocalizedString(station,"d_msg"));
                messageView.setVisibility(View.VISIBLE);
            }else{
                messageView.setVisibility(View.GONE);
            }
            // The list position is the value of a line's line_icon field: 0 metro_icon, 1
            // icon_boat, 2 icon_tram, 3 icon_bus, 4 icon_troll, 5 icon_mono and 6 icon_train.
            ArrayList<Drawable> icons = new ArrayList<Drawable>();
            icons.add(getResources().getDrawable(R.drawable.metro_icon));
            icons.add(getResources().getDrawable(R.drawable.icon_boat));
            icons.add(getResources().getDrawable(R.drawable.icon_tram));
            icons.add(getResources().getDrawable(R.drawable.icon_bus));
            icons.add(getResources().getDrawable(R.drawable.icon_troll));
            icons.add(getResources().getDrawable(R.drawable.icon_mono));
            icons.add(getResources().getDrawable(R.drawable.icon_train));
            // Opening and closing times come from the station's wo and wc, or from the line's
            // line_wo and line_wc when the station's value is empty. They are read as "H:M";
            // "5:30" and "24:0" pass 5, 30, 24 and 0 to the open_hours format. Any parsing error
            // just hides the row.
            try{
                String wo = station.getString("wo");
                String wc = station.getString("wc");
                if(wo.length() == 0){
                    wo = line.getString("line_wo");
                }
                if(wc.length() == 0){
                    wc = line.getString("line_wc");
                }
                if(wo.length() > 0 && wc.length() > 0){
                    String wo_parts[] = wo.split(":");
                    String wc_parts[] = wc.split(":");
                    openHoursView.setText(String.format(getString(R.string.open_hours),
                            Integer.parseInt(wo_parts[0]),Integer.parseInt(wo_parts[1]),
                            Integer.parseInt(wc_parts[0]),Integer.parseInt(wc_parts[1]))
                    );
                    openHoursView.setVisibility(View.VISIBLE);
                }else{
                    openHoursView.setVisibility(View.GONE);
                }
            }catch(Exception e){
                e.printStackTrace();
                openHoursView.setVisibility(View.GONE);
            }

            // Transfer rows are rebuilt from scratch each time; every id in "cross" must exist
            // under stations, and its line_id must exist under lines.
            if(station.has("cross")){
                transfersListLayout.removeAllViews();
                transfersLayout.setVisibility(View.VISIBLE);

                for(int k=0;k< station.getJSONArray("cross").length(); k++){
                    // Inflating with a null parent makes each row a standalone view, which is then
                    // added to the list.
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View convertView = inflater.inflate(R.layout.cross_station, null);
                    TextView stationNameView = (TextView)convertView.findViewById(R.id.transferStationName);
                    TextView lineMarkView = (TextView)convertView.findViewById(R.id.transferLineMark);
                    TextView lineNameView = (TextView)convertView.findViewById(R.id.transferLineName);
                    ImageView transferIcon = (ImageView)convertView.findViewById(R.id.transferIcon);

                    JSONObject cross_station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(station.getJSONArray("cross").getString(k));
                    JSONObject crossLine = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(cross_station.getString("line_id"));
                    lineNameView.setText(app.getCleanedString(crossLine,"line_name"));

                    app.styleLineMark(cross_station.getString("line_id"),lineMarkView);

                    stationNameView.setText(app.getCleanedString(cross_station,"station_name"));

                    if(!app.isNativeLanguage() && cross_station.getString("station_name_en").length() > 0){
                        String cross_station_name_en = cross_station.getString("station_name_en");
                        cross_station_name_en = cross_station_name_en.replace("/|","/");
                        cross_station_name_en = cross_station_name_en.replace("|"," ");
                        stationNameView.setText(stationNameView.getText()+" / "+cross_station_name_en);
                    }


                    if(crossLine.has("line_icon")){
                        int icon_id = crossLine.getInt("line_icon");
                        // A line_icon of 7 or more falls back to index 0, the metro icon.
                        if(icon_id >= icons.size()){
                            icon_id = 0;
                        }
                        transferIcon.setImageDrawable(icons.get(icon_id));
                    }
                    transfersListLayout.addView(convertView);
                }

            }else{
                transfersLayout.setVisibility(View.GONE);
            }
            double lat = station.getDouble("lat");
            double lng = station.getDouble("lon");
            // The camera moves only once the map is ready; the onMapReady callback shows the
            // station again to catch up.
            if(googleMap != null)googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lng), 17));
            double dist = 0;
            if(lat != 0 && lng != 0){
                if(app.location != null){
                    Location station_location = new Location("");
                    station_location.setLatitude(lat);
                    station_location.setLongitude(lng);

                    dist = app.location.distanceTo(station_location);
                }

            }
            // The distance row appears only for a positive distance in metres, which needs
            // non-zero station coordinates and a known device location.
            if(dist > 0){
                distanceView.setText(app.formatDistance(dist));
                distanceLayout.setVisibility(View.VISIBLE);
            }else{
                distanceLayout.setVisibility(View.GONE);
            }
            // The click listener captures this station, so the scheme screen opens for the station
            // shown when the listener was set.
            if(station.has("scheme") && station.getInt("scheme") == 1){
                schemeButton.setVisibility(View.VISIBLE);
                schemeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(getContext(), SchemeActivity.class);
                        try {
                            intent.putExtra("id",station.getString("station_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getActivity().startActivity(intent);
                    }
                });
            }else{
                schemeButton.setVisibility(View.GONE);
            }
            // Reached only when every lookup above succeeded.
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        }catch(JSONException e){
            e.printStackTrace();
        }
    }

}
