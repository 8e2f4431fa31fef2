/*
 * Round-trips files through MSDKFile in the app's files directory, covering base64 and plain-text
 * writes, byte reads, missing files and asset reads.
 */
package com.syrotro.gcloud.msdk.pelronix.core.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MSDKFileTest {
    @Test
    public void filesRoundTripAsBase64OrPlainText() {
        Application app = RuntimeEnvironment.getApplication();
        String path = new File(app.getFilesDir(), "f.bin").getPath();
        // writeFile with two arguments decodes the base64 text before writing, so the plain read
        // gives abc. readFile with one argument encodes the bytes back to base64 with a trailing
        // newline.
        assertTrue(MSDKFile.writeFile(path, "YWJj"));
        assertEquals("abc", MSDKFile.readFile(path, false));
        assertEquals("YWJj\n", MSDKFile.readFile(path));
        assertArrayEquals("abc".getBytes(), MSDKFile.readFileWithReturnByte(path));
        assertTrue(MSDKFile.writeFile(path, "plain", false));
        assertEquals("plain", MSDKFile.readFile(path, false));

        // Text that is not valid base64 makes the base64 write return false.
        assertFalse(MSDKFile.writeFile(path, "@@not base64", true));
        // A missing file gives an empty string from readFile and null from the byte read. A
        // missing asset also gives an empty string.
        assertEquals("", MSDKFile.readFile(path + ".missing"));
        assertNull(MSDKFile.readFileWithReturnByte(path + ".missing"));
        assertTrue(MSDKFile.readAsset(app, "MSDKConfig.ini").contains("MSDK_GAME_ID"));
        assertEquals("", MSDKFile.readAsset(app, "missing.json"));
    }
}
