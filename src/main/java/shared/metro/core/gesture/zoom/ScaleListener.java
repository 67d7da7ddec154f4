/*
 * Listener for the scale and scroll changes of the zoomable scheme view. Scales are factors of the
 * full-size image; x and y are the view's scroll position in pixels. The state tells which gesture
 * made the change, or is null for changes made by code (setScale, animated moves, double tap).
 */
package shared.metro.core.gesture.zoom;

public interface ScaleListener {

    enum ScaleState { DRAG, FLING, PINCH }

    void onScaleStarted(float scale, ScaleState state);

    void onScaleChanged(float scale, ScaleState state);

    void onScaleEnded(float scale, ScaleState state);

    void onPanStarted(int x, int y, ScaleState state);

    void onPanChanged(int x, int y, ScaleState state);

    void onPanEnded(int x, int y, ScaleState state);
}
