package com.tencent.scanlib.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Stand-in for the scan library's camera manager: the back camera through android.hardware.Camera,
 * with the torch as the flash light.
 */
public class ScanCamera {

    private final Context context;
    private Camera camera;

    public ScanCamera(Context context) {
        this.context = context;
    }

    /** Opens the back camera and starts its preview, handing each frame to the callback. */
    public void open(Camera.PreviewCallback previewCallback) {
        if (camera == null) {
            camera = Camera.open();
        }
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public boolean isFlashSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isFlashOpened() {
        return camera != null
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    public void openFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlash() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
