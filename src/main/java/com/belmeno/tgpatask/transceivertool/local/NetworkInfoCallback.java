package com.belmeno.tgpatask.transceivertool.local;

import java.util.ArrayList;

/**
 * Implemented by the game: receives the delay/loss detection results and the bandwidth result.
 */
public interface NetworkInfoCallback {
    void notifyDelayInfo(ArrayList<NetworkInfo> infoList);

    void notifyBandwidth(String json);
}
