/*
 * Holds frame rate and bit rate defaults and maps a definition mode to an encoder bit rate.
 */
package com.rallaria.pandora.srp.media.info;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

public class MediaInfo
{
    public static final String TAG = "PSR MediaInfo";

    public static int DEFAULT_FRAMERATE = 15;

    public static int HIGH_BITRATE = 4000000;

    public static int MID_BITRATE = 2500000;

    public static int LOW_BITRATE = 1200000;

    public static final int LOW_DEFINITION = 1;

    public static final int STANDARD_DEFINITION = 2;

    public static final int HIGH_DEFINITION = 3;

    public static int getBitRate(int mode) {
        // Each known mode chains three sources: the constant is the fallback for DefaultSettings,
        // whose result is the fallback for the matching UserSettings key. For example, mode 2
        // starts at 2500000 and keeps it only if neither source overrides it. Any other mode
        // returns HIGH_BITRATE without consulting settings.
        int value = HIGH_BITRATE;
        switch (mode) {
            case LOW_DEFINITION:
                value = DefaultSettings.getInstance().getLowBitRate(LOW_BITRATE);
                return UserSettings.getInt(101201, value);
            case STANDARD_DEFINITION:
                value = DefaultSettings.getInstance().getNormalBitRate(MID_BITRATE);
                return UserSettings.getInt(101202, value);
            case HIGH_DEFINITION:
                value = DefaultSettings.getInstance().getHighBitRate(HIGH_BITRATE);
                return UserSettings.getInt(101203, value);
            default:
                return value;
        }
    }
}
