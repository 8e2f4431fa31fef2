/*
 * Grabs one frame of the current activity's first SurfaceView and hands it to native code as JPEG
 * bytes. captureNextFrame posts a Choreographer frame callback on the UI thread, and when that
 * frame arrives the view tree is searched. On Android N and later the copy is queued on a shared
 * worker thread, which requests a PixelCopy whose result comes back on the main looper. A
 * successful copy is queued back on the same worker to be compressed and passed to
 * GPMNativeHelper. Failures at each stage are logged and swallowed, so callers get neither a
 * result nor an error back.
 */
package com.tencent.gcloud.gpm.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenCapture {
    /**
     * One worker thread shared by all captures, so bitmap allocation and encoding run one at a
     * time, in queue order, off the UI thread.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Find the first SurfaceView in the activity's view hierarchy.
     */
    private static SurfaceView findSurfaceView(Activity currentActivity) {
        if (currentActivity == null) {
            return null;
        }

        try {
            Window window = currentActivity.getWindow();
            if (window == null) {
                return null;
            }
            View rootView = window.getDecorView();
            return findSurfaceView(rootView);
        } catch (Exception err) {
            GPMLogger.e(err.getMessage());
        }
        return null;
    }

    /**
     * Depth-first search in child order: returns the view itself if it is a SurfaceView, otherwise
     * the first match under its children, or null if none; with two SurfaceViews, the one whose
     * branch comes first wins.
     */
    private static SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                SurfaceView surfaceView = findSurfaceView(viewGroup.getChildAt(i));
                if (surfaceView != null) {
                    return surfaceView;
                }
            }
        }

        return null;
    }

    private static void captureSurfaceView(SurfaceView surfaceView, ScreenCaptureBean bean) {
        if (surfaceView == null) {
            return;
        }

        // Integer division sets the target bitmap size: a 1080x2400 surface with scaling 2 gives
        // 540x1200, and PixelCopy scales the surface into that size. A scaling of 0 throws
        // ArithmeticException, which the doFrame handler catches and logs.
        int width = surfaceView.getWidth() / bean.mScaling;
        int height = surfaceView.getHeight() / bean.mScaling;
        GPMLogger.i("captureSurfaceView");
        // Below Android N nothing is captured, and nothing is logged beyond the line above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A surface with no size yet, or a scaling larger than the surface,
                            // gives a width or height of 0, which makes createBitmap throw; the
                            // catch below logs it.
                            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            GPMLogger.i("captureSurfaceView in executorService");
                            // The result is delivered on the main looper through this Handler, so
                            // the encoding is re-queued onto the worker rather than done in the
                            // callback.
                            PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    GPMLogger.d("onPixelCopyFinished");
                                    if (copyResult == PixelCopy.SUCCESS) {
                                        try {
                                            executorService.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GPMLogger.i("saveBitmapToFile");
                                                    // Encode and hand over the bitmap on the separate thread
                                                    saveBitmapToFile(bitmap, bean.mQuality);
                                                    GPMLogger.i("saveBitmapToFile Fin");
                                                }
                                            });
                                        } catch (Exception err){
                                            GPMLogger.e("run saveBitmapToFile " + err.getMessage());
                                        }
                                    } else {
                                        GPMLogger.e("PixelCopy failed with result: " + copyResult);
                                    }
                                    GPMLogger.d("onPixelCopyFinished Fin");
                                }
                            }, new Handler(Looper.getMainLooper()));
                        } catch (Exception err) {
                            GPMLogger.e(err.getMessage());
                        }
                        GPMLogger.i("PixelCopy.request Fin");
                    }
                });
            } catch (Exception err) {
                GPMLogger.e("run PixelCopy " + err.getMessage());
            }
        }
    }

    /**
     * Carries the JPEG quality passed to Bitmap.compress and the integer divisor applied to the
     * surface size, from captureNextFrame through to the worker.
     */
    static class ScreenCaptureBean {
        private int mQuality;
        // Divisor for the final image size
        private int mScaling;

        public ScreenCaptureBean(int quality, int scaling) {
            mQuality = 0;
            mScaling = 1;
            mQuality = quality;
            mScaling = scaling;
        }
    }

    /**
     * Start capturing the next frame of the rendered image.
     */
    public static void captureNextFrame(int quality, int scaling) {
        ScreenCaptureBean captureBean = new ScreenCaptureBean(quality, scaling);
        Activity currentActivity = ActivityHelper.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        try {
            // Choreographer.getInstance is bound to the calling thread's looper, so the callback
            // is posted from the UI thread to fire on that thread's next frame.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // post the frame callback in ui thread
                    try {
                        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                            @Override
                            public void doFrame(long frameTimeNanos) {
                                GPMLogger.d("doFrame");
                                try {
                                    // Call the surface capture after the next frame
                                    Choreographer.getInstance().removeFrameCallback(this);
                                    // The search runs at frame time, so it sees the hierarchy as
                                    // it is then; a null SurfaceView makes captureSurfaceView
                                    // return without logging.
                                    captureSurfaceView(findSurfaceView(currentActivity), captureBean);
                                } catch (Exception err) {
                                    GPMLogger.e("doFrame " + err.getMessage());
                                }
                                GPMLogger.d("doFrame Fin");
                            }
                        });
                    } catch (Exception err) {
                        GPMLogger.e(err.getMessage());
                    }
                }
            });
        }
        catch (Exception err) {
            GPMLogger.e("captureNextFrame-runOnUiThread: " + err.getMessage());
        }
    }

    /**
     * Writes nothing to disk: the bitmap is compressed to JPEG in memory, with quality in the 0 to
     * 100 range Bitmap.compress expects, and the whole byte array is passed to the native side.
     */
    private static void saveBitmapToFile(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            GPMLogger.e("Bitmap is null");
            return;
        }

        try {
            ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
            // Save the bitmap in JPEG format with the specified quality
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegOutputStream);

            // Retrieve the JPEG data as a byte array
            byte[] jpegData = jpegOutputStream.toByteArray();

            // Pass the JPEG data to GPMNativeHelper
            GPMNativeHelper.saveScreenCapturePng(jpegData);

            // Clean up
            jpegOutputStream.close();
        } catch (Exception e) {
            GPMLogger.e("Error closing ByteArrayOutputStream");
        }
    }

}
