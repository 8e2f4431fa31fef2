package com.rallaria.pandora.srp.event;

/**
 * Names where an event comes from; two sources with the same name are equal.
 */
public class EventSource {
    public final String name;

    public EventSource(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventSource && name.equals(((EventSource) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
