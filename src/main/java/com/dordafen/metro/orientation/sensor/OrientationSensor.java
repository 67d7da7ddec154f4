package com.dordafen.metro.orientation.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dordafen.metro.orientation.listener.OrientationListener;

/**
 * Reads the orientation of a device held upright (back camera facing forward) from the rotation vector
 * sensor, or from the accelerometer and magnetometer where there is none, and reports azimuth, pitch and
 * roll in degrees to its listener. Events come on the main looper (sensors registered without a handler),
 * so the listener is called on the main thread.
 */
public class OrientationSensor implements SensorEventListener {

    private final SensorManager sensorManager;
    private final OrientationListener listener;
    private final Sensor rotationVector, accelerometer, magnetometer;
    private final float[] gravity = new float[3], geomagnetic = new float[3];
    private final float[] rotation = new float[9], remapped = new float[9], angles = new float[3];
    private final double[] smoothed = new double[3], delivered = new double[3];
    private boolean hasGravity, hasGeomagnetic, first = true;
    private double smoothing = 1, azimuthStep, tiltStep;

    public OrientationSensor(Context context, OrientationListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * @param smoothing   weight of each new reading in a low-pass filter, 0..1 (1 = no smoothing)
     * @param azimuthStep minimum change of the azimuth, in degrees, before the listener is called again
     * @param tiltStep    minimum change of pitch or roll, in degrees, before the listener is called again
     */
    public void configure(double smoothing, double azimuthStep, double tiltStep) {
        this.smoothing = smoothing;
        this.azimuthStep = azimuthStep;
        this.tiltStep = tiltStep;
    }

    /** True when the device has a rotation vector sensor, or an accelerometer and a magnetometer. */
    public boolean isSupported() {
        return rotationVector != null || (accelerometer != null && magnetometer != null);
    }

    /** Registers the sensors; samplingPeriodUs is a SensorManager.SENSOR_DELAY_* value or microseconds. */
    public void start(int samplingPeriodUs) {
        first = true;
        hasGravity = hasGeomagnetic = false;
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, samplingPeriodUs);
        } else if (isSupported()) {
            sensorManager.registerListener(this, accelerometer, samplingPeriodUs);
            sensorManager.registerListener(this, magnetometer, samplingPeriodUs);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
            }
            if (!hasGravity || !hasGeomagnetic
                    || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
        }
        // The camera looks along the device's -Z axis: take the angles of that axis, not of the top edge
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, angles);

        boolean changed = first;
        for (int i = 0; i < 3; i++) {
            double value = Math.toDegrees(angles[i]);
            double s = first ? value : smoothed[i] + smoothing * difference(value, smoothed[i]);
            smoothed[i] = i == 0 ? (s + 360) % 360 : difference(s, 0);
            changed |= Math.abs(difference(smoothed[i], delivered[i])) >= (i == 0 ? azimuthStep : tiltStep);
        }
        first = false;
        if (changed) {
            System.arraycopy(smoothed, 0, delivered, 0, 3);
            listener.onOrientationChanged(smoothed[0], smoothed[1], smoothed[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** a - b in degrees, wrapped to -180..180. */
    private static double difference(double a, double b) {
        return ((a - b) % 360 + 540) % 360 - 180;
    }
}
