/*
 * Checks that FuncUtils.runOnNewThread runs a list of static and object method calls in order.
 * Each result is stored under a handle name that later calls can read back as an argument.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FuncUtilsTest {
    /**
     * record completes this future, and the batch reaches record only by reflection. The test
     * waits on the future for up to ten seconds.
     */
    static CompletableFuture<String> recorded;

    public static void record(String value, int length) {
        recorded.complete(value + "/" + length);
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void batchedCallsPassResultsOnThroughHandles() throws Exception {
        recorded = new CompletableFuture<>();
        ArrayList valueOfArgs = new ArrayList();
        // A real object carries a typed value, here the int 42 for String.valueOf.
        valueOfArgs.add(new FuncUtils.MSDKRealObject("int", 42));
        ArrayList recordArgs = new ArrayList();
        recordArgs.add(new FuncUtils.MSDKHandleObject("text"));
        recordArgs.add(new FuncUtils.MSDKHandleObject("length"));
        ArrayList<FuncUtils.MSDKFunction> functions = new ArrayList<>();
        // valueOf stores "42" under text, length reads that handle and stores 2 under length, and
        // record receives both handles. The future therefore holds 42/2.
        functions.add(new FuncUtils.MSDKStaticFunction("java.lang.String", "valueOf", valueOfArgs, "text"));
        functions.add(new FuncUtils.MSDKObjectFunction(new FuncUtils.MSDKHandleObject("text"), "length", new ArrayList(), "length"));
        // A call on a class that does not exist must not stop the call after it.
        functions.add(new FuncUtils.MSDKStaticFunction("no.such.Class", "x", new ArrayList(), ""));
        functions.add(new FuncUtils.MSDKStaticFunction(FuncUtilsTest.class.getName(), "record", recordArgs, ""));
        FuncUtils.runOnNewThread(functions);
        assertEquals("42/2", recorded.get(10, TimeUnit.SECONDS));
    }
}
