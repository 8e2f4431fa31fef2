package com.tencent.gcloud.gpm.apm.app;

/**
 * The app's frame rate as last measured, in frames per second.
 */
public class AppFrameRate {
    public float mFps = 0;
}
