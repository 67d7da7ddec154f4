/*
 * Waits for two independent events, the map view having a non-zero size and the GoogleMap arriving
 * asynchronously, and calls the listener once both have happened, in either order. layoutDone and
 * mapDone record each event, and notifyIfReady checks both after each one.
 */
package com.dordafen.metro;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/*
MapReadyLoader is a class which invokes its listener's onMapReady() after
the map is loaded and its layout is set
 */

public class MapReadyLoader implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback{
    private SupportMapFragment mapFragment=null;
    private View mapView=null;
    private boolean layoutDone, mapDone;
    private GoogleMap googleMap;
    private MapReadyListener readyListener=null;

    public MapReadyLoader(SupportMapFragment mapFragment, MapReadyListener listener){
        // With a null fragment nothing is set up and the listener is never called.
        if (mapFragment==null)
            return;
        this.mapFragment = mapFragment;
        this.mapView=this.mapFragment.getView();
        readyListener=listener;
        layoutDone=false;
        mapDone=false;
        googleMap=null;
        setup();
    }

    private void notifyIfReady(){
        // Both flags are required, so whichever event arrives second delivers the map to the
        // listener.
        if (layoutDone && mapDone){
            readyListener.onMapReady(googleMap);
        }
    }

    private void setup(){
        // A view that already has a size counts as laid out at once; otherwise the first layout
        // pass is awaited.
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            // Wait for the map view to be laid out
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }else{
            layoutDone = true;
        }
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap=googleMap;
        mapDone=true;
        notifyIfReady();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Removing the listener makes this fire only once; before Jelly Bean only the
            // older-named method exists.
            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        layoutDone = true;
        notifyIfReady();
    }

    public interface MapReadyListener{
        void onMapReady(GoogleMap googleMap);
    }

}
