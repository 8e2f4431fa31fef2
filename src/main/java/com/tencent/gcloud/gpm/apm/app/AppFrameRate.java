package com.tencent.gcloud.gpm.apm.app;

/**
 * The app's frame rate; ApmModule only keeps a reference to it.
 */
public class AppFrameRate {
}
