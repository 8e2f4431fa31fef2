package com.kwai.opensdk.sdk.model.base;

/**
 * Stand-in for the Kwai open SDK's options: the task flags of the launch. The app-market and loading
 * options are taken and dropped (the stand-in opens no market and shows no UI).
 */
public class OpenSdkConfig {
    public final boolean newTaskFlag;
    public final boolean clearTaskFlag;

    OpenSdkConfig(Builder builder) {
        newTaskFlag = builder.newTaskFlag;
        clearTaskFlag = builder.clearTaskFlag;
    }

    public static class Builder {
        private boolean newTaskFlag;
        private boolean clearTaskFlag;

        public Builder setGoToMargetAppNotInstall(boolean value) {
            return this;
        }

        public Builder setGoToMargetAppVersionNotSupport(boolean value) {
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
            return this;
        }

        public OpenSdkConfig build() {
            return new OpenSdkConfig(this);
        }
    }
}
