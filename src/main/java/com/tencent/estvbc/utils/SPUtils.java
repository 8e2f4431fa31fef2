package com.tencent.estvbc.utils;

public class SPUtils {
    /**
     * File under FilePath.DIR_ROOT that holds the debug config the plugin sends through the game
     * caller (type "99"); the next init reads it.
     */
    public static final String DEBUG_CONFIG_IN_GAME = "estvbc_debug_config.json";
}
