/*
 * Robolectric test that pxPostMessage passes its arguments to the native post call recorded by
 * ShadowPxNative, and that Version returns "0.2.0". The shadow's calls are reset first because
 * they are static state.
 */
package com.pelronix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelronix.ShadowPxNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PxNativeTest {
    @Test
    public void postedEventsReachTheNativeSide() {
        ShadowPxNative.reset();
        PxNative.pxPostMessage(2, 1000, "{}");
        assertTrue(ShadowPxNative.calls.contains("nativePostMessage(2,1000,{})"));
        assertEquals("0.2.0", PxNative.Version());
    }
}
