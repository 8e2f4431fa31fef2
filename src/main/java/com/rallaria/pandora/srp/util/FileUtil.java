package com.rallaria.pandora.srp.util;

import java.io.File;

public class FileUtil {
    /**
     * Deletes what the folder holds, its sub-folders included; with deleteSelf the folder itself
     * goes too. A plain file is deleted. Returns whether everything named went.
     */
    public static boolean delete(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) return false;
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= delete(child, true);
            }
        }
        if (deleteSelf || file.isFile()) {
            ok &= file.delete();
        }
        return ok;
    }
}
