package com.belmeno.tgpatask.transceivertool.cpp;

/**
 * Called by the native library for each reply of a continuous ping started by
 * NativeManager.addPing.
 */
public interface NativeCallback {
    void onPingResult(String host, String rtt);
}
