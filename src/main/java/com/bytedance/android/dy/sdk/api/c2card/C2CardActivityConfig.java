/*
 * Holds a background color and a maximum count, set through the chained Builder. maxCount defaults
 * to Integer.MAX_VALUE unless setMaxCount is called.
 */
package com.bytedance.android.dy.sdk.api.c2card;

public class C2CardActivityConfig {
    public String backgroundColor;
    public int maxCount;

    private C2CardActivityConfig() {
        this.maxCount = Integer.MAX_VALUE;
    }

    private C2CardActivityConfig(C2CardActivityConfig.Builder builder) {
        // This default is overwritten on the next line by the builder value, which itself starts
        // at Integer.MAX_VALUE.
        this.maxCount = Integer.MAX_VALUE;
        this.maxCount = builder.maxCount;
        this.backgroundColor = builder.backgroundColor;
    }

    /**
     * Each setter returns the builder so calls can chain. build() copies the current values, so
     * one builder can produce several configs.
     */
    public static class Builder {
        private String backgroundColor;
        private int maxCount = Integer.MAX_VALUE;

        public Builder() {
        }

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public C2CardActivityConfig build() {
            return new C2CardActivityConfig(this);
        }
    }
}
