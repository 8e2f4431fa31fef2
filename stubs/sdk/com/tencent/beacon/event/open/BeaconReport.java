package com.tencent.beacon.event.open;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Beacon analytics SDK's reporter. The service can't be reached, so each event is
 * kept in reported, in order, instead of being sent.
 */
public class BeaconReport {
    private static final BeaconReport INSTANCE = new BeaconReport();

    public final List<BeaconEvent> reported = Collections.synchronizedList(new ArrayList<>());

    public static BeaconReport getInstance() {
        return INSTANCE;
    }

    public String getSDKVersion() {
        return "4.0.0";
    }

    public void report(BeaconEvent event) {
        reported.add(event);
    }
}
