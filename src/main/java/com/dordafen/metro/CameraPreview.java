/*
 * Shows a live camera preview on a SurfaceView through the legacy Camera API, with the surface
 * callbacks driving the camera's life. surfaceCreated opens the default camera and binds it to the
 * surface. surfaceChanged rotates the preview to match the display and starts it. surfaceDestroyed
 * stops and releases the camera. The camera field is null when opening failed or the surface is
 * gone, and surfaceChanged does nothing in that case.
 */
package com.dordafen.metro;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public Camera c = null;
    SurfaceHolder holder;
    /**
     * True once a preview has started; surfaceChanged uses it to stop the running preview before
     * reconfiguring.
     */
    boolean previewing = false;

    public CameraPreview(Context context) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Failures are only logged and leave previewing unchanged.
     */
    public void startPreview() {
        try {
            c.setPreviewDisplay(holder);
            c.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.d("", "Cannot start preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (c == null) return;
        if (previewing) c.stopPreview();

        // match the preview orientation to the current display rotation
        int degrees = 0;
        int result = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera.open() opened the first back-facing camera
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;

        }
        // Example: a back camera with sensor orientation 90 on a display rotated 90 gives (90 - 90
        // + 360) % 360 = 0; a front camera with 270 at rotation 90 gives (270 + 90) % 360 = 0,
        // then (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        c.setDisplayOrientation(result);



        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Any camera still held is released first, because Camera.open fails while the camera
            // is in use.
            if (c != null) {
                try {
                    c.stopPreview();
                } catch (Exception ignore) {
                }
                try {
                    c.release();
                } catch (Exception ignore) {
                }
                c = null;
            }
            c = Camera.open();
            c.setPreviewDisplay(holder);
        } catch (Exception e) {
            // On failure the camera is released and the field cleared, so surfaceChanged later
            // returns early instead of using a partly set-up camera.
            try {
                if (c != null) {
                    try {
                        c.stopPreview();
                    } catch (Exception ignore) {
                    }
                    try {
                        c.release();
                    } catch (Exception ignore) {
                    }
                    c = null;
                }
            } catch (Exception ignore) {
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (c != null) {

                try {
                    c.stopPreview();
                } catch (Exception ignore) { }
                try {
                    c.release();
                } catch (Exception ignore) { }
                // Clearing the field lets a later surfaceCreated open a fresh camera and keeps
                // surfaceChanged away from a released one.
                c = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
