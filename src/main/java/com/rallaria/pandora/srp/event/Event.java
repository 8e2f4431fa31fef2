package com.rallaria.pandora.srp.event;

/**
 * One notification, told by its code.
 */
public class Event {
    public enum EventRank {
        NORMAL
    }

    public final int what;

    public Event(int what) {
        this.what = what;
    }
}
