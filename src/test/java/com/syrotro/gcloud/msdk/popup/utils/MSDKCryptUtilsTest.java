/*
 * Checks that MSDKCryptUtils turns JSON text into a sealed string led by "3" and back again with
 * the key it keeps under the app's files directory. It also checks that malformed input or empty
 * plaintext gives an empty string.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MSDKCryptUtilsTest {
    @Test
    public void textRoundTripsThroughTheKeptKeyAndBadInputReadsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        String sealed = MSDKCryptUtils.encrypt(app, "{\"popups\":[]}");
        assertTrue(sealed, sealed.startsWith("3"));
        assertNotEquals("{\"popups\":[]}", sealed.substring(1));
        assertEquals("{\"popups\":[]}", MSDKCryptUtils.decrypt(app, sealed));
        assertTrue(new File(app.getFilesDir(), ".MSDKPopupConfig/.MSDKPopupConfig").isFile());
        // The leading "3" and the first 25 sealed characters are kept, but the rest is swapped for
        // "AAAA", so a damaged body must decrypt to "" rather than throw.
        assertEquals("", MSDKCryptUtils.decrypt(app, "3" + sealed.substring(1, 26) + "AAAA"));
        assertEquals("", MSDKCryptUtils.decrypt(app, "x"));
        assertEquals("", MSDKCryptUtils.encrypt(app, ""));
    }
}
