package com.rallaria.pandora.srp.util.clock;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ticks on a background timer thread every period ms after delay ms until cancelled or until the
 * listener returns false; the listener posts to the main thread itself where it touches views.
 */
public class SimpleClock extends Clock {
    private final Timer mTimer = new Timer("PSR-SimpleClock", true);

    public static SimpleClock set(long period, long delay, final OnClockListener listener) {
        final SimpleClock clock = new SimpleClock();
        clock.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (clock.isCanceled() || !listener.onClockArrived(clock)) {
                    clock.cancel();
                }
            }
        }, delay, period);
        return clock;
    }

    public static void cancel(Clock clock) {
        if (clock != null) {
            clock.cancel();
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        mTimer.cancel();
    }
}
