package com.syrotro.gcloud.msdk.api.notice;

/**
 * API facade that MSDKPlatform exposes to the game's scripts; its calls go through the script VM.
 */
public class MSDKNotice {
}
