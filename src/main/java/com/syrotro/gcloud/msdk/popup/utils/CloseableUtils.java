/*
 * Closes several resources in one call, skipping nulls.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import java.io.Closeable;
import java.io.IOException;

public class CloseableUtils {
    /**
     * Closes each one that is there.
     */
    public static void closeIO(Closeable... closeables) throws IOException {
        // The first close that throws stops the loop, so the resources after it stay open.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                closeable.close();
            }
        }
    }
}
