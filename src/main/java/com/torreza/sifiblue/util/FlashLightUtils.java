package com.torreza.sifiblue.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * The torch through the back camera's flash. on() and off() answer 1 done, 0 camera in use or
 * cannot be opened, 2 no CAMERA permission, 3 no camera flash on the device.
 */
public class FlashLightUtils {
    private static FlashLightUtils instance;
    private Context context;
    private Camera camera;

    public static synchronized FlashLightUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FlashLightUtils();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public int on() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public int off() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private int setFlashMode(String mode) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return 3;
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return 2;
        }
        try {
            if (camera == null) {
                // Camera.open() is null on a phone without a back camera.
                camera = Camera.open();
                camera.startPreview();
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return 1;
        } catch (RuntimeException e) {
            release();
            return 0;
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Lets the camera go, so that the next on() or off() opens it anew.
     */
    public void resetCamera() {
        release();
    }
}
