package com.rallaria.pandora.srp.event;

/**
 * One notification: its source, its code, and the arguments given to EventCenter.notify as an
 * Object[] in params.
 */
public class Event {
    public enum EventRank {
        NORMAL, HIGH
    }

    public final EventSource source;
    public final int what;
    public final EventRank rank;
    public final Object params;

    public Event(EventSource source, int what, EventRank rank, Object params) {
        this.source = source;
        this.what = what;
        this.rank = rank;
        this.params = params;
    }
}
