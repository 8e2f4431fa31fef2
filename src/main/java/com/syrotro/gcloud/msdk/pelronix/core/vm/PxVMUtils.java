package com.syrotro.gcloud.msdk.pelronix.core.vm;

import com.pelronix.embedded.PxEmbedMgr;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;

public class PxVMUtils {
    private static final String INI_KEY_PIX_ENCRYPT_KEY = "MSDK_PIX_ENCRYPT_KEY";

    /**
     * The PixUI licence key the game was issued, from its MSDKConfig.ini; "" when it has none.
     */
    public static String getPixEncryptKey() {
        return MSDKPIXINI.getValue(INI_KEY_PIX_ENCRYPT_KEY, "");
    }

    /**
     * Throws when the PixUI engine has not started, so nothing can be opened on it.
     */
    public static void checkPxEnv() {
        if (!PxEmbedMgr.IsStartUp()) {
            throw new IllegalStateException("PixUI engine is not started");
        }
    }
}
