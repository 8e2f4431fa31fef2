package com.tencent.scanlib.ui;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.tencent.scanlib.camera.ScanCamera;
import com.tencent.scanlib.decoder.FileDecodeQueue;

/**
 * Stand-in for the scan library's camera scan view: a preview area with a scan line. While resumed
 * it decodes each camera preview frame with zxing and reports the first code found, on the UI
 * thread, under "result_content".
 */
public class ScanCodeView extends FrameLayout implements Camera.PreviewCallback {

    public interface ScanCallBack {
        void onScanSuccess(Bundle bundle);
    }

    private final View scanLine;
    private ScanCamera scanCamera;
    private ScanCallBack scanCallBack;

    public ScanCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scanLine = new View(context);
        scanLine.setBackgroundColor(Color.parseColor("#12ebf7"));
        addView(scanLine, new LayoutParams(LayoutParams.MATCH_PARENT, 4, Gravity.CENTER_VERTICAL));
    }

    public void setScanCallBack(ScanCallBack callBack) {
        scanCallBack = callBack;
    }

    public void onCreate() {
        scanCamera = new ScanCamera(getContext());
    }

    /** Opens the camera; without the camera permission or a camera it stays closed. */
    public void onResume() {
        try {
            scanCamera.open(this);
        } catch (RuntimeException e) {
            scanCamera.release();
        }
    }

    public void onPause() {
        scanCamera.stopPreview();
    }

    public void onStop() {
        scanCamera.stopPreview();
    }

    public void onDestroy() {
        scanCamera.release();
    }

    public void setShowScanline(boolean show) {
        scanLine.setVisibility(show ? VISIBLE : GONE);
    }

    public ScanCamera getScanCamera() {
        return scanCamera;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        final String text = FileDecodeQueue.decode(new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false));
        if (text != null && scanCallBack != null) {
            scanCamera.stopPreview();
            post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putString("result_content", text);
                    scanCallBack.onScanSuccess(bundle);
                }
            });
        }
    }
}
