/*
 * Tests dynamic listeners. NewDynamicListener builds an object of a named interface or abstract
 * class whose calls are recorded as nativeListenerInvoke entries, with the answer set by
 * ShadowPxNative.setResult. SetStaticListener passes such a listener to a named static setter.
 */
package com.pelronix.pxextjava;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Comparator;

import pelronix.ShadowPxNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PxDynamicListenerMgrTest {
    /**
     * greet is concrete and calls the abstract name, so only name is forwarded, and greet uses its
     * answer.
     */
    public abstract static class Greeter {
        public abstract String name(boolean formal);

        public String greet() {
            return "hi " + name(true);
        }
    }

    /**
     * Set through setRunnable when SetStaticListener invokes it by name.
     */
    static Runnable installed;

    static void setRunnable(Runnable r) {
        installed = r;
    }

    @Before
    public void setUp() {
        ShadowPxNative.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void interfaceListenerForwardsEncodedArgumentsAndReturnsTheScriptsNumber() {
        ShadowPxNative.setResult(3.0);
        Comparator<Object> c = (Comparator<Object>) PxDynamicListenerMgr.NewDynamicListener("java.util.Comparator", "c");
        // The result 3.0 is returned as the int 3, and the expected record fixes the encoding of
        // both arguments.
        assertEquals(3, c.compare(new int[]{1, 2}, new ArrayList<>()));
        assertEquals("[nativeListenerInvoke(c,compare,2,IA2:1,2=|@1|2@|=O:0,[java/util/ArrayList])]",
                ShadowPxNative.calls.toString());
        PxDynamicListenerMgr.RemoveDxDynamicObj(c);
    }

    @Test
    public void abstractListenerForwardsOnlyItsAbstractMethods() {
        ShadowPxNative.setResult("px");
        Greeter g = (Greeter) PxDynamicListenerMgr.NewDynamicListener(Greeter.class.getName(), "g");
        assertEquals("hi px", g.greet());
        assertEquals("[nativeListenerInvoke(g,name,1,Z:true,[])]", ShadowPxNative.calls.toString());
        // A concrete class such as Object yields null.
        assertNull(PxDynamicListenerMgr.NewDynamicListener("java.lang.Object", "o"));
    }

    @Test
    public void staticSetterReceivesAForwardingListener() {
        PxDynamicListenerMgr.SetStaticListener(getClass().getName(), "java.lang.Runnable", "setRunnable", "r");
        installed.run();
        assertEquals("[nativeListenerInvoke(r,run,0,,[])]", ShadowPxNative.calls.toString());
    }
}
