package com.tencent.estvbc.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps its files: DIR_ROOT is filesDir/estvbc, with tmp/ for unpacked entries and
 * downloads, and the cached plugin zip and skin. All are null until init.
 */
public class FilePath {
    public static File DIR_ROOT;
    public static File DIR_TMP;
    public static File FILE_PLUGIN;
    public static File FILE_SKIN;

    public static void init(Context context) {
        DIR_ROOT = new File(context.getFilesDir(), "estvbc");
        DIR_TMP = new File(DIR_ROOT, "tmp");
        DIR_TMP.mkdirs();
        FILE_PLUGIN = new File(DIR_ROOT, "estvbc-plugin.zip");
        FILE_SKIN = new File(DIR_ROOT, "est.skin");
    }
}
