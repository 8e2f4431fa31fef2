/*
 * Holds settings for an embedded feed layout. These are a bottom offset, load and player
 * listeners, teenager and channel flags, series JSON, content scene and comment/collect toggles.
 * The Builder holds the defaults, and build() copies each field into a new config whose public
 * fields are read directly. Unlike FeedActivityConfig, the constructors assign no defaults of
 * their own.
 */
package com.bytedance.android.dy.sdk.api.feed;

import org.json.JSONObject;

public class FeedLayoutConfig {
    /**
     * The Builder starts bottomOffset at this value, so a config built without bottomOffset()
     * carries -1.
     */
    public static final int AUTO_FIT_BOTTOM_OFFSET = -1;
    public FeedLayoutLoadListener loadListener;
    public FeedLayoutPlayerListener playerListener;
    public int bottomOffset;
    public boolean isTeenagerModel;
    public boolean uselessFollowChannel;
    public boolean showSeriesChannel;
    public JSONObject series;
    public String contentScene;
    /**
     * Boxed, but filled from primitive builder fields, so a built config always holds a non-null
     * value here.
     */
    public Boolean showComment;
    public Boolean showCollect;

    /**
     * Leaves every field at Java defaults: offset 0, flags false, references null.
     */
    private FeedLayoutConfig() {
    }

    private FeedLayoutConfig(FeedLayoutConfig.Builder builder) {
        this.bottomOffset = builder.bottomOffset;
        this.loadListener = builder.loadListener;
        this.playerListener = builder.playerListener;
        this.isTeenagerModel = builder.isTeenagerModel;
        this.uselessFollowChannel = builder.uselessFollowChannel;
        this.showSeriesChannel = builder.showSeriesChannel;
        this.series = builder.series;
        this.contentScene = builder.contentScene;
        this.showComment = builder.showComment;
        this.showCollect = builder.showCollect;
    }

    public static class Builder {
        /**
         * Starts at AUTO_FIT_BOTTOM_OFFSET (-1). A call such as bottomOffset(0) replaces it with
         * 0.
         */
        private int bottomOffset = FeedLayoutConfig.AUTO_FIT_BOTTOM_OFFSET;
        private boolean isTeenagerModel;
        private boolean uselessFollowChannel = false;
        private boolean showSeriesChannel = false;
        /**
         * Comment and collect default to true, while the channel and teenager flags default to
         * false.
         */
        private boolean showComment = true;
        private boolean showCollect = true;
        private FeedLayoutLoadListener loadListener;
        private FeedLayoutPlayerListener playerListener;
        private JSONObject series;
        private String contentScene;

        public Builder() {
        }

        public FeedLayoutConfig.Builder bottomOffset(int bottomOffset) {
            this.bottomOffset = bottomOffset;
            return this;
        }

        /**
         * The listener reference is stored as given, null included. No copy is made and no check
         * is done.
         */
        public FeedLayoutConfig.Builder loadListener(FeedLayoutLoadListener loadListener) {
            this.loadListener = loadListener;
            return this;
        }

        public FeedLayoutConfig.Builder playerListener(FeedLayoutPlayerListener playerListener) {
            this.playerListener = playerListener;
            return this;
        }

        public FeedLayoutConfig.Builder isTeenagerModel(boolean isTeenagerModel) {
            this.isTeenagerModel = isTeenagerModel;
            return this;
        }

        public FeedLayoutConfig.Builder uselessFollowChannel(boolean uselessFollowChannel) {
            this.uselessFollowChannel = uselessFollowChannel;
            return this;
        }

        public FeedLayoutConfig.Builder showSeriesChannel(boolean showSeriesChannel) {
            this.showSeriesChannel = showSeriesChannel;
            return this;
        }

        /**
         * The JSONObject reference is shared with the caller, not copied.
         */
        public FeedLayoutConfig.Builder setSeries(JSONObject series) {
            this.series = series;
            return this;
        }

        public FeedLayoutConfig.Builder setContentScene(String contentScene) {
            this.contentScene = contentScene;
            return this;
        }

        public FeedLayoutConfig.Builder showComment(boolean showComment) {
            this.showComment = showComment;
            return this;
        }

        public FeedLayoutConfig.Builder showCollect(boolean showCollect) {
            this.showCollect = showCollect;
            return this;
        }

        /**
         * Each call builds a new config from the builder's current state.
         */
        public FeedLayoutConfig build() {
            return new FeedLayoutConfig(this);
        }
    }
}
