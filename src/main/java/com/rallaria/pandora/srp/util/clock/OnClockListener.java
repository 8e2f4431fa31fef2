package com.rallaria.pandora.srp.util.clock;

public interface OnClockListener {
    /** Called on each tick; returning false stops the clock. */
    boolean onClockArrived(Clock clock);
}
