/*
 * Small replacement of the interactive-info-window library's InfoWindowManager: shows one InfoWindow at a time by
 * adding its fragment to a container laid over the map (a child fragment transaction). The stand-in map has no
 * projection, so the marker is taken to be at the container's centre. Nothing is animated.
 */
package com.appolica.interactiveinfowindow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;

public class InfoWindowManager {
    private static final int CONTAINER_ID = View.generateViewId();

    private final FragmentManager fragmentManager;
    private InfoWindow shown;
    private WindowShowListener windowShowListener;
    private GoogleMap.OnMapClickListener onMapClickListener;

    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public interface WindowShowListener {
        void onWindowShowStarted(InfoWindow infoWindow);

        void onWindowShown(InfoWindow infoWindow);

        void onWindowHideStarted(InfoWindow infoWindow);

        void onWindowHidden(InfoWindow infoWindow);
    }

    /** Adds the windows' container over the map, in the parent that hosts the map. */
    public void onParentViewCreated(ViewGroup parent) {
        FrameLayout container = new FrameLayout(parent.getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (shown == null || getChildCount() == 0)
                    return;
                View window = getChildAt(0);
                int x = (getWidth() - window.getWidth()) / 2 + shown.markerSpec.offsetX;
                int y = getHeight() / 2 - window.getHeight() - shown.markerSpec.offsetY;
                window.layout(x, y, x + window.getWidth(), y + window.getHeight());
            }
        };
        container.setId(CONTAINER_ID);
        parent.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A click on the map hides the shown window, then goes to the listener set with setOnMapClickListener. */
    public void onMapReady(GoogleMap map) {
        map.setOnMapClickListener(latLng -> {
            if (shown != null)
                hide(shown, true);
            if (onMapClickListener != null)
                onMapClickListener.onMapClick(latLng);
        });
    }

    public void show(InfoWindow window, boolean animated) {
        if (shown != null)
            hide(shown, false);
        shown = window;
        if (windowShowListener != null)
            windowShowListener.onWindowShowStarted(window);
        fragmentManager.beginTransaction().add(CONTAINER_ID, window.getWindowFragment()).commitNow();
        if (windowShowListener != null)
            windowShowListener.onWindowShown(window);
    }

    public void hide(InfoWindow window, boolean animated) {
        if (window != shown)
            return;
        if (windowShowListener != null)
            windowShowListener.onWindowHideStarted(window);
        fragmentManager.beginTransaction().remove(window.getWindowFragment()).commitNow();
        shown = null;
        if (windowShowListener != null)
            windowShowListener.onWindowHidden(window);
    }

    /** The stand-in map takes no gestures, so there is no fling to hide on. */
    public void setHideOnFling(boolean hideOnFling) {
    }

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setWindowShowListener(WindowShowListener listener) {
        windowShowListener = listener;
    }
}
