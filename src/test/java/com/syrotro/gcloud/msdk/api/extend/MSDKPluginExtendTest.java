/*
 * Checks that MSDKPluginExtend.invoke calls a named method of the channel's extension class and
 * returns its answer.
 */
package com.syrotro.gcloud.msdk.api.extend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKPluginExtendTest {
    @Test
    public void aNamedMethodOfTheExtensionAnswers() throws Exception {
        assertEquals("x@p", MSDKPluginExtend.invoke("Test", "echo", "x", "p"));
        // Passing "other" still yields "y@p", so the part after @ does not come from that
        // argument.
        assertEquals("y@p", MSDKPluginExtend.invoke("Test", "echo", "y", "other"));
        try {
            MSDKPluginExtend.invoke("Test", "missing", "x", "p");
            throw new AssertionError("an unknown method must fail");
        } catch (NoSuchMethodException expected) {
            assertEquals("com.syrotro.gcloud.msdk.pelronix.extend.TestExtend.missing(java.lang.String,java.lang.String)",
                    expected.getMessage());
        }
    }
}
