package com.kwai.opensdk.sdk.model.base;

/**
 * Stand-in for the Kwai open SDK's options: whether to open the app market when the app is missing
 * or too old, and the task flags of the launch. The loading option is kept but unused (the
 * stand-in shows no UI).
 */
public class OpenSdkConfig {
    public final boolean goToMarketAppNotInstall;
    public final boolean goToMarketAppVersionNotSupport;
    public final boolean newTaskFlag;
    public final boolean clearTaskFlag;
    public final boolean showDefaultLoading;

    OpenSdkConfig(Builder builder) {
        goToMarketAppNotInstall = builder.goToMarketAppNotInstall;
        goToMarketAppVersionNotSupport = builder.goToMarketAppVersionNotSupport;
        newTaskFlag = builder.newTaskFlag;
        clearTaskFlag = builder.clearTaskFlag;
        showDefaultLoading = builder.showDefaultLoading;
    }

    public static class Builder {
        private boolean goToMarketAppNotInstall = true;
        private boolean goToMarketAppVersionNotSupport = true;
        private boolean newTaskFlag;
        private boolean clearTaskFlag;
        private boolean showDefaultLoading = true;

        public Builder setGoToMargetAppNotInstall(boolean value) {
            goToMarketAppNotInstall = value;
            return this;
        }

        public Builder setGoToMargetAppVersionNotSupport(boolean value) {
            goToMarketAppVersionNotSupport = value;
            return this;
        }

        public Builder setSetNewTaskFlag(boolean value) {
            newTaskFlag = value;
            return this;
        }

        public Builder setSetClearTaskFlag(boolean value) {
            clearTaskFlag = value;
            return this;
        }

        public Builder setShowDefaultLoading(boolean value) {
            showDefaultLoading = value;
            return this;
        }

        public OpenSdkConfig build() {
            return new OpenSdkConfig(this);
        }
    }
}
