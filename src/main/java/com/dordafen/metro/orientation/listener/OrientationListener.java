package com.dordafen.metro.orientation.listener;

/**
 * Receives the device orientation from an OrientationSensor, in degrees, on the main thread.
 */
public interface OrientationListener {

    /**
     * @param azimuth heading of the back camera, clockwise from magnetic north, 0..360
     * @param pitch   tilt up (+) or down (-) from the horizon
     * @param roll    rotation around the camera's axis
     */
    void onOrientationChanged(Double azimuth, Double pitch, Double roll);
}
