package belmeno;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Android's SystemClock.sleep as a device has it: the calling thread really sleeps (interrupts are
 * kept for later, not thrown). Robolectric's own only moves its simulated clock, so a loop that
 * waits for network probes with SystemClock.sleep would end at once. Used with
 * {@code @Config(shadows = ShadowRealSleepSystemClock.class)} by the network task SDK's example
 * and tests; every other clock method stays Robolectric's.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
