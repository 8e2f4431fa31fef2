/*
 * Holds probe settings fixed at build time: each Builder setter overwrites one default, and
 * build() copies the Builder's values into a new object. The Builder does no range checks, so any
 * int passes through to the detection code.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

/**
 * Parameters of the delay, loss and bandwidth detections, built with Builder. The defaults are
 * NetworkInfo's own (32-byte packets, 16 probes, 200 ms socket timeout, 500 ms duration), a 2 s
 * wait and an empty IP list.
 */
public class NetworkInfoParam {
    /**
     * All fields are final and set only from the Builder. The ips list is taken by reference, so
     * it stays shared with the Builder and with other objects built from it.
     */
    private final int count;
    private final int size;
    private final int sotimeout;
    private final int waittime;
    private final int duration;
    private final String localSessionId;
    private final ArrayList<String> ips;

    /**
     * Private, so build() is the only way to create an instance.
     */
    private NetworkInfoParam(Builder builder) {
        count = builder.count;
        size = builder.size;
        sotimeout = builder.sotimeout;
        waittime = builder.waittime;
        duration = builder.duration;
        localSessionId = builder.localSessionId;
        ips = builder.ips;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public int getWaittime() {
        return waittime;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    /**
     * Returns the list itself, not a copy; changes to it are seen by every holder.
     */
    public ArrayList<String> getIps() {
        return ips;
    }

    /**
     * Each setter returns the same Builder, so calls chain. Calling build() twice gives two
     * objects that share one ips list.
     */
    public static class Builder {
        private int count = 16;
        private int size = 32;
        private int sotimeout = 200;
        private int waittime = 2000;
        private int duration = 500;
        private String localSessionId = "";
        private ArrayList<String> ips = new ArrayList<>();

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        /** A null list keeps the empty one, so getIps() is never null. */
        public Builder ips(ArrayList<String> ips) {
            if (ips != null) {
                this.ips = ips;
            }
            return this;
        }

        /**
         * Settings changed after build() do not affect the object already built, except through
         * the shared ips list.
         */
        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
