/*
 * Carries card layout settings (bottom offset, maximum count, background color, click listener)
 * built through a chained Builder. build() copies each builder field into a new config. maxCount
 * and backgroundColor are public, while bottomOffset and clickListener are private.
 */
package com.bytedance.android.dy.sdk.api.c2card;

public class C2CardLayoutConfig {
    /**
     * Sentinel value for bottomOffset. The Builder starts from the same value, -1.
     */
    public static final int AUTO_FIT_BOTTOM_OFFSET = -1;
    private int bottomOffset;
    public String backgroundColor;
    public int maxCount;
    private C2CardClickListener clickListener;

    private C2CardLayoutConfig() {
        this.maxCount = Integer.MAX_VALUE;
    }

    private C2CardLayoutConfig(Builder builder) {
        // Overwritten two lines below by the builder's maxCount, which also defaults to
        // Integer.MAX_VALUE.
        this.maxCount = Integer.MAX_VALUE;
        this.bottomOffset = builder.bottomOffset;
        this.maxCount = builder.maxCount;
        this.backgroundColor = builder.backgroundColor;
        this.clickListener = builder.clickListener;
    }

    public static class Builder {
        /**
         * The literal -1 equals AUTO_FIT_BOTTOM_OFFSET, so a config built without bottomOffset()
         * carries the auto-fit value.
         */
        private int bottomOffset = -1;
        private int maxCount = Integer.MAX_VALUE;
        private String backgroundColor;
        private C2CardClickListener clickListener;

        public Builder() {
        }

        public Builder bottomOffset(int bottomOffset) {
            this.bottomOffset = bottomOffset;
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * The listener is stored as given, and null is accepted.
         */
        public Builder setCardClickListener(C2CardClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public C2CardLayoutConfig build() {
            return new C2CardLayoutConfig(this);
        }
    }
}
