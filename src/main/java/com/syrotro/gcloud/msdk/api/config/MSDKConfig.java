package com.syrotro.gcloud.msdk.api.config;

/**
 * API facade that MSDKPlatform exposes to the game's scripts; its calls go through the script VM.
 */
public class MSDKConfig {
}
