package com.belmeno.tgpatask;

/**
 * Implemented by the game: receives every result the SDK hands back (local tasks, monitors, QoS
 * state, IP info) as one JSON text.
 */
public interface VmpCallback {
    void notifySystemInfo(String json);
}
