/*
 * Three mutable global strings that start empty; any caller can reassign them at runtime.
 */
package com.tencent.estvbc;

public class SettingConstants {
    public static String PLUGIN = "";
    public static String SKIN = "";
    public static String CFG = "";
}
