/*
 * Checks under Robolectric that Init, Verify and VerifyComponent each return
 * ShadowPxAuthAPI.NOT_AUTHORISED for the same app key.
 */
package com.pelronix.pxauth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelronix.ShadowPxAuthAPI;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PxAuthAPITest {
    @Test
    public void theLicenceIsRefused() {
        assertEquals(ShadowPxAuthAPI.NOT_AUTHORISED, PxAuthAPI.Init("app-key"));
        assertEquals(ShadowPxAuthAPI.NOT_AUTHORISED, PxAuthAPI.Verify("app-key"));
        assertEquals(ShadowPxAuthAPI.NOT_AUTHORISED, PxAuthAPI.VerifyComponent("app-key", "recorder"));
    }
}
