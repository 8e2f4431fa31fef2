/*
 * Checks that the typed MSDKTools.getConfig overloads parse the text held in
 * ShadowMSDKTools.config, returning the default when the key is absent or the text does not parse.
 */
package com.syrotro.gcloud.msdk.api.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import msdk.ShadowMSDKTools;

@RunWith(RobolectricTestRunner.class)
public class MSDKToolsTest {
    @After
    public void tearDown() {
        // The config map is static, so it is cleared after each test.
        ShadowMSDKTools.config.clear();
    }

    @Test
    public void typedConfigParsesTheNativeTextOrFallsBack() {
        ShadowMSDKTools.config.put("flag", "1");
        ShadowMSDKTools.config.put("word", "true");
        ShadowMSDKTools.config.put("num", "42");
        ShadowMSDKTools.config.put("bad", "abc");
        assertTrue(MSDKTools.getConfig("flag", false));
        // "true" gives false rather than the default: of the texts shown, only "1" reads as true.
        assertFalse(MSDKTools.getConfig("word", true));
        assertTrue(MSDKTools.getConfig("absent", true));
        assertEquals(42, MSDKTools.getConfig("num", 5));
        // "abc" is not a number, so the int and long overloads both fall back to their defaults.
        assertEquals(5, MSDKTools.getConfig("bad", 5));
        assertEquals(7L, MSDKTools.getConfig("bad", 7L));
        assertEquals(42L, MSDKTools.getConfig("num", 7L));
    }
}
