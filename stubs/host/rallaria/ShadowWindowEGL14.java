package rallaria;

import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.EGL14;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the GPU's presentation of an EGL window surface, which Robolectric's EGL lacks (the
 * rest is Robolectric's own EGL): eglSwapBuffers posts the drawn frame into the Android Surface
 * the window surface was made over.
 */
@Implements(EGL14.class)
public class ShadowWindowEGL14 extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> sWindows = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        if (win instanceof Surface) sWindows.put(surface, (Surface) win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = sWindows.get(surface);
        if (window != null && window.isValid()) {
            try {
                Canvas canvas = window.lockCanvas(null);
                canvas.drawColor(Color.GRAY);
                window.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        sWindows.remove(surface);
        return true;
    }
}
