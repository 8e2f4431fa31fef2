/*
 * Imitates a granted projection: each virtual display gets a daemon thread that posts alternating
 * dark and light grey frames every 33 ms until stopped or released.
 */
package rallaria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a granted media projection and the screen it mirrors, which Robolectric lacks. A
 * virtual display made from it posts a frame of the screen into its Surface 30 times a second
 * until the display is released or the projection stopped; stop() tells the registered callbacks.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private final List<MediaProjection.Callback> mCallbacks = new ArrayList<>();
    private final List<VirtualDisplay> mDisplays = new ArrayList<>();
    private volatile boolean mStopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    /**
     * The handler is ignored: stop() calls onStop on its own thread, whereas Android delivers it
     * through the given handler.
     */
    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Size, density, flags, callback and handler are ignored; the display wraps the default
     * screen, unlike Android, which creates one of the requested size.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        if (mStopped) return null;
        Display screen = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final VirtualDisplay display = ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ClassParameter.from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()),
                ClassParameter.from(Display.class, screen),
                ClassParameter.from(IVirtualDisplayCallback.class, null),
                ClassParameter.from(Surface.class, surface));
        synchronized (mDisplays) {
            mDisplays.add(display);
        }
        Thread pump = new Thread(() -> {
            int frame = 0;
            while (!mStopped && !ShadowVirtualDisplay.isReleased(display)) {
                Surface target = display.getSurface();
                if (target != null && target.isValid()) {
                    try {
                        Canvas canvas = target.lockCanvas(null);
                        canvas.drawColor(frame++ % 2 == 0 ? Color.DKGRAY : Color.LTGRAY);
                        target.unlockCanvasAndPost(canvas);
                    } catch (RuntimeException e) {
                        // The Surface went away between the check and the draw.
                    }
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "StandIn-VirtualDisplay-" + name);
        pump.setDaemon(true);
        pump.start();
        return display;
    }

    @Implementation
    protected void stop() {
        if (mStopped) return;
        mStopped = true;
        List<MediaProjection.Callback> callbacks;
        synchronized (mCallbacks) {
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (MediaProjection.Callback callback : callbacks) {
            callback.onStop();
        }
    }
}
