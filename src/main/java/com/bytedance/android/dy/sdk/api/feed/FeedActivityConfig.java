/*
 * Collects launch options for a feed activity through a chained Builder. These cover entry ids
 * (single or plural, plain or open), the enter source, live room, series JSON, content scene and
 * display toggles. build() copies every builder field into a new config, so the real defaults live
 * in the Builder. The constructor's own default assignments are overwritten by the copied values.
 * The order of setter calls matters for setEnterFrom, which depends on open ids set earlier.
 */
package com.bytedance.android.dy.sdk.api.feed;

import android.text.TextUtils;

import org.json.JSONObject;

public class FeedActivityConfig {
    public boolean isTeenagerModel;
    public boolean uselessFollowChannel;
    public boolean showSeriesChannel;
    public String enterAid;
    public String enterOpenAid;
    public String enterFrom;
    public String liveRoomId;
    public JSONObject series;
    /**
     * These are boxed, but a built config never holds null here. The builder keeps them as
     * primitives or as Booleans initialised non-null and set only from primitive arguments.
     */
    public Boolean showComment;
    public Boolean showCollect;
    public Boolean needRefresh;
    public Boolean needCustomLoadMore;
    public Boolean needLoadMore;
    public boolean showBackButton;
    public String enterOpenAids;
    public String enterAids;
    public Boolean startInNewTask;
    public String contentScene;

    private FeedActivityConfig() {
        // Only the private no-arg constructor uses these values. Primitive flags such as
        // showBackButton stay false, and strings stay null.
        this.showComment = true;
        this.showCollect = true;
        this.needRefresh = true;
        this.needLoadMore = true;
        this.needCustomLoadMore = false;
        this.startInNewTask = true;
    }

    private FeedActivityConfig(FeedActivityConfig.Builder builder) {
        // These defaults are replaced by the builder copies further down, so the builder's values
        // decide the result.
        this.showComment = true;
        this.showCollect = true;
        this.needRefresh = true;
        this.needLoadMore = true;
        this.needCustomLoadMore = false;
        this.startInNewTask = true;
        this.showBackButton = builder.showBackButton;
        this.isTeenagerModel = builder.isTeenagerModel;
        this.uselessFollowChannel = builder.uselessFollowChannel;
        this.showSeriesChannel = builder.showSeriesChannel;
        this.series = builder.series;
        this.enterAid = builder.enterAid;
        this.enterOpenAid = builder.enterOpenAid;
        this.enterOpenAids = builder.enterOpenAids;
        this.enterAids = builder.enterAids;
        this.enterFrom = builder.enterFrom;
        this.liveRoomId = builder.liveRoomId;
        this.contentScene = builder.contentScene;
        this.showComment = builder.showComment;
        this.showCollect = builder.showCollect;
        this.needRefresh = builder.needRefresh;
        this.needLoadMore = builder.needLoadMore;
        this.needCustomLoadMore = builder.needCustomLoadMore;
        this.startInNewTask = builder.startInNewTask;
    }

    public static class Builder {
        /**
         * Back button defaults to shown, unlike the other primitive flags, which start false.
         */
        private boolean showBackButton = true;
        private boolean isTeenagerModel;
        private boolean uselessFollowChannel;
        private boolean showSeriesChannel;
        private String enterAid;
        private String enterOpenAid;
        private String enterAids;
        private String enterOpenAids;
        private String enterFrom;
        private String liveRoomId;
        private String contentScene;
        private JSONObject series;
        private boolean showComment = true;
        private boolean showCollect = true;
        /**
         * The boxed fields start non-null, and their setters take primitive booleans, so they can
         * never become null.
         */
        private Boolean needRefresh = true;
        private Boolean needCustomLoadMore = false;
        private Boolean needLoadMore = true;
        private Boolean startInNewTask = true;

        public Builder() {
        }

        public FeedActivityConfig.Builder showBackButton(boolean showBackButton) {
            this.showBackButton = showBackButton;
            return this;
        }

        public FeedActivityConfig.Builder isTeenagerModel(boolean isTeenagerModel) {
            this.isTeenagerModel = isTeenagerModel;
            return this;
        }

        public FeedActivityConfig.Builder uselessFollowChannel(boolean useless) {
            this.uselessFollowChannel = useless;
            return this;
        }

        public FeedActivityConfig.Builder showSeriesChannel(boolean showSeriesChannel) {
            this.showSeriesChannel = showSeriesChannel;
            return this;
        }

        /**
         * The JSONObject reference is kept, not copied, so later changes by the caller show up in
         * every config built from this builder.
         */
        public FeedActivityConfig.Builder setSeries(JSONObject series) {
            this.series = series;
            return this;
        }

        /**
         * The plain and open aid setters are independent. Setting one never clears another, so
         * several can be present together.
         */
        public FeedActivityConfig.Builder setEnterAid(String enterAid) {
            this.enterAid = enterAid;
            return this;
        }

        public FeedActivityConfig.Builder setEnterAids(String enterAids) {
            this.enterAids = enterAids;
            return this;
        }

        public FeedActivityConfig.Builder setEnterOpenAid(String enterOpenAid) {
            this.enterOpenAid = enterOpenAid;
            return this;
        }

        public FeedActivityConfig.Builder setEnterOpenAids(String enterOpenAids) {
            this.enterOpenAids = enterOpenAids;
            return this;
        }

        /**
         * enterFrom is kept only if enterOpenAid or enterOpenAids is already non-empty, with null
         * and "" counting as empty. For example, setEnterOpenAid("x").setEnterFrom("f") stores
         * "f", but setEnterFrom("f").setEnterOpenAid("x") leaves enterFrom null. When the check
         * fails, any earlier enterFrom is left unchanged.
         */
        public FeedActivityConfig.Builder setEnterFrom(String enterFrom) {
            if (!TextUtils.isEmpty(this.enterOpenAid) || !TextUtils.isEmpty(this.enterOpenAids)) {
                this.enterFrom = enterFrom;
            }

            return this;
        }

        public FeedActivityConfig.Builder setLiveRoomId(String liveRoomId) {
            this.liveRoomId = liveRoomId;
            return this;
        }

        public FeedActivityConfig.Builder setContentScene(String contentScene) {
            this.contentScene = contentScene;
            return this;
        }

        public FeedActivityConfig.Builder showComment(boolean showComment) {
            this.showComment = showComment;
            return this;
        }

        public FeedActivityConfig.Builder showCollect(boolean showCollect) {
            this.showCollect = showCollect;
            return this;
        }

        /**
         * Autoboxed into the Boolean field, so the stored value stays non-null.
         */
        public FeedActivityConfig.Builder setNeedRefresh(boolean needRefresh) {
            this.needRefresh = needRefresh;
            return this;
        }

        public FeedActivityConfig.Builder setNeedLoadMore(boolean needLoadMore) {
            this.needLoadMore = needLoadMore;
            return this;
        }

        public FeedActivityConfig.Builder setNeedCustomLoadMore(boolean needCustomLoadMore) {
            this.needCustomLoadMore = needCustomLoadMore;
            return this;
        }

        public FeedActivityConfig.Builder setStartInNewTask(boolean startInNewTask) {
            this.startInNewTask = startInNewTask;
            return this;
        }

        /**
         * Can be called repeatedly. Each call snapshots the current builder state into a fresh
         * config.
         */
        public FeedActivityConfig build() {
            return new FeedActivityConfig(this);
        }
    }
}
