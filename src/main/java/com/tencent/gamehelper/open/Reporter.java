/*
 * Sends analytics events through the Beacon reporting library. Share start and share end go
 * through report under one share event code, each marking its phase with a "1" flag.
 * reportOpenCampEvent sends a separate event code carrying the SDK version, schema, scene and
 * install flag. All events use the same app key.
 */
package com.tencent.gamehelper.open;

import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.BeaconReport;

import java.util.HashMap;
import java.util.Map;

public class Reporter {

    public static final String BEACON_KEY = "YOUR_BEACON_APP_KEY";
    public static final String BEACON_NAME = "营地";

    public static final String GET_KEY = "YOUR_GET_APP_KEY";
    public static final String GET_NAME = "电视台";

    private static final String EVENT_GAME_SHARE = "event_open_sdk_share";

    private static final String PARAM_GAME_SHARE_START = "param_open_sdk_share_start";
    private static final String PARAM_GAME_SHARE_END = "param_open_sdk_share_end";
    private static final String PARAM_GAME_SHARE_RESULT = "param_open_sdk_share_is_success";
    private static final String PARAM_GAME_SHARE_RESULT_CODE = "param_open_sdk_share_code";
    private static final String BEACON_VERSION = "beaconVersion";
    private static final String SCHEMA = "schema";
    private static final String SCENE = "scene";
    private static final String INSTALL_CAMP = "install_camp";

    private static final String CAMP_OPEN_SDK_OPEN_CAMP_EVENT = "campOpenSdkOpenCampEvent";

    public static void reportShareStart() {
        Map<String, String> params = new HashMap<>();
        // Only the start flag is set; the end flag, result and code are left out of this event.
        params.put(PARAM_GAME_SHARE_START, "1");
        report(params);
    }

    public static void reportShareEnd(boolean isSuccess, int errorCode) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_GAME_SHARE_END, "1");
        // Booleans and numbers are sent as strings: a failed share with code -3 sends "0" and
        // "-3".
        params.put(PARAM_GAME_SHARE_RESULT, isSuccess ? "1" : "0");
        params.put(PARAM_GAME_SHARE_RESULT_CODE, String.valueOf(errorCode));
        report(params);
    }

    public static void reportOpenCampEvent(String schema, String scene, int installCamp){
        Map<String, String> params = new HashMap<>();
        // Records the reporting library's own version with each open event.
        params.put(BEACON_VERSION, BeaconReport.getInstance().getSDKVersion());
        params.put(SCHEMA, schema);
        params.put(SCENE, scene);
        // CampOpenAPI passes 1 when the camp app is installed and 0 otherwise.
        params.put(INSTALL_CAMP, String.valueOf(installCamp));
        BeaconEvent.Builder builder = BeaconEvent.builder()
                .withAppKey(BEACON_KEY)
                .withCode(CAMP_OPEN_SDK_OPEN_CAMP_EVENT)
                .withParams(params);
        BeaconReport.getInstance().report(builder.build());
    }

    /**
     * Shared by the two share methods; every call here is filed under the share event code.
     */
    private static void report(Map<String, String> params) {
        BeaconEvent.Builder builder = BeaconEvent.builder()
                .withAppKey(BEACON_KEY)
                .withCode(EVENT_GAME_SHARE)
                .withParams(params);
        BeaconReport.getInstance().report(builder.build());
    }
}
