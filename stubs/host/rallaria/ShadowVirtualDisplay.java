package rallaria;

import android.hardware.display.VirtualDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the system side of a virtual display, which Robolectric lacks: release() only marks
 * the display released, which ends its frames (see ShadowMediaProjection).
 */
@Implements(VirtualDisplay.class)
public class ShadowVirtualDisplay {
    private volatile boolean mReleased;

    @Implementation
    protected void release() {
        mReleased = true;
    }

    static boolean isReleased(VirtualDisplay display) {
        return ((ShadowVirtualDisplay) Shadow.extract(display)).mReleased;
    }
}
