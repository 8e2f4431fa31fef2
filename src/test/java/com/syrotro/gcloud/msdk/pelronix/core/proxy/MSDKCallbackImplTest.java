/*
 * Checks that CreateCallback builds an object implementing a named interface whose calls are sent
 * to script code as messages under the given module and seqID. Each call's arguments are stored
 * for later lookup by module and method.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDKCallbackImplTest {
    @Test
    public void interfaceCallsBecomeJsMessagesWithTheirArgsKept() {
        List<String> toJs = new ArrayList<>();
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
        ((Runnable) MSDKCallbackImpl.CreateCallback("java.lang.Runnable", "cb", "s")).run();
        // The data holds only the method name, because run takes no arguments.
        assertEquals("{\"seqID\":\"s\",\"module\":\"cb\",\"data\":\"{\\\"methodName\\\":\\\"run\\\"}\"}", toJs.get(0));

        @SuppressWarnings("unchecked")
        Comparator<String> comparator = (Comparator<String>) MSDKCallbackImpl.CreateCallback("java.util.Comparator", "cmp", "s");
        // A call that needs an int result gets 0 back.
        assertEquals(0, comparator.compare("a", "b"));
        // Arguments are kept per module and method. A method never called gives null, while an
        // unknown module gives an empty list.
        assertEquals(Arrays.asList("a", "b"), MSDKCallbackProxy.getCallbackArgs("cmp", "compare"));
        assertNull(MSDKCallbackProxy.getCallbackArgs("cmp", "equals"));
        assertEquals(new ArrayList<>(), MSDKCallbackProxy.getCallbackArgs("unknown", "compare"));
        // An interface name that cannot be loaded gives null rather than an exception.
        assertNull(MSDKCallbackImpl.CreateCallback("no.such.Interface", "x", "s"));
    }
}
