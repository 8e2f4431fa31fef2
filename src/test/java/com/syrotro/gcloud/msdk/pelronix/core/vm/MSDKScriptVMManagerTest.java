/*
 * Runs the script VM end to end against ShadowPxEmbedNative, which records each native call as
 * text. The test registers a game with three script assets, loads the VM on a daemon thread and
 * polls the recorded calls for the files it runs. It then posts the scripts' loaded message and
 * checks that a request queued beforehand and the verifier message go out. Finally it checks
 * messages in both directions: game to script as nativeVMSendMessage calls, and script to game
 * through the listener.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelronix.embedded.Native.PxEmbedNative;
import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKWare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import pelronix.ShadowPxEmbedNative;

/**
 * The VM loads once per process and then ticks forever on its thread, so this runs in a sandbox of
 * its own (the extra instrumented package only sets it apart).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "msdk.vm")
public class MSDKScriptVMManagerTest {
    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), and returns the first recorded call
     * that matches.
     */
    private static String await(Predicate<String> match) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // The VM thread appends to the list as this loop reads it, so the scan holds the
            // list's lock.
            synchronized (ShadowPxEmbedNative.calls) {
                for (String call : ShadowPxEmbedNative.calls) {
                    if (match.test(call)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not seen in " + ShadowPxEmbedNative.calls);
    }

    @Test
    public void modulesLoadAndMessagesFlowBothWaysOnceTheScriptsSayLoaded() throws Exception {
        // The ini turns off FaaS update, and the remaining arguments pair each asset path with its
        // content.
        MSDKPlatform.registerMSDKLifeCycle(TestGameActivity.build(new Intent(), "MSDKConfig.ini", "MSDK_PIX_FAAS_UPDATE = 0",
                "msdkpix/MSDKPIXCore", "core", "msdkpix/MSDKPIXA", "a", "msdkpix/MSDKPIXB", "b").setup().get());
        // Made before the VM exists, so it must be held and later show up as a game-module
        // message.
        MSDKTools.requestRecoverGuest();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        MSDKScriptVMManager.startUp();
        Thread vmThread = new Thread(() -> MSDKScriptVMManager.loadVM(new IMSDKVMListener() {
            @Override
            public void onVmInitComplete(boolean success, String msg) {
                events.add(success + " " + msg);
            }

            @Override
            public void onReceiveMessage(String msg) {
                events.add("message " + msg);
            }
        }));
        // A daemon thread, so a VM loop that keeps running does not hold the JVM open after the
        // test.
        vmThread.setDaemon(true);
        vmThread.start();

        String verifier = await(c -> c.startsWith("nativeVMDoFile(") && c.contains(",asset://verifier,"));
        int vm = Integer.parseInt(verifier.substring("nativeVMDoFile(".length(), verifier.indexOf(',')));
        assertTrue(ShadowPxEmbedNative.calls.contains("nativeVMDoFile(" + vm + ",asset://msdkpix/MSDKPIXCore,-1)"));
        // The plugin list is the asset names with their MSDKPIX prefix removed: MSDKPIXA and
        // MSDKPIXB give "A,B".
        assertEquals("A,B", MSDKWare.get("all_plugins"));
        assertTrue(events.contains("false asset://msdkpix/MSDKPIXA"));
        // Loading is not done until the scripts post their loaded message.
        assertTrue(!MSDKPIXInit.isLoadLibDone());

        // Posts, as if from the scripts, the message that marks loading done.
        PxEmbedNative.ScriptVMPostMessage(vm, "All msdk js are loaded", vm);
        await(c -> c.contains("\"module\":\"game\"") && c.contains("requestRecoverGuest"));
        // The verify message goes out with an empty seqID.
        await(c -> c.startsWith("nativeVMSendMessage(" + vm + ",{\"seqID\":\"\",\"module\":\"MSDKPIXVerify\"}"));
        assertTrue(MSDKPIXInit.isLoadLibDone());

        HashMap<String, String> data = new HashMap<>();
        data.put("k", "v");
        MSDKPIXMessageUtils.sendMsgToJs("s", "m", data);
        // The data map is serialised into a JSON string nested in the envelope, hence the escaped
        // quotes; the VM handle and 0 follow as the last arguments.
        await(c -> c.equals("nativeVMSendMessage(" + vm + ",{\"seqID\":\"s\",\"module\":\"m\",\"data\":\"{\\\"k\\\":\\\"v\\\"}\"}," + vm + ",0)"));
        PxEmbedNative.ScriptVMPostMessage(vm, "{\"module\":\"tools\"}", vm);
        // Listener callbacks arrive through the main looper, so each poll round idles it.
        for (int i = 0; i < 500 && !events.contains("message {\"module\":\"tools\"}"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Initialisation reports success as well as the earlier failure for MSDKPIXA.
        assertTrue(events.toString(), events.contains("true success"));
        assertTrue(events.toString(), events.contains("message {\"module\":\"tools\"}"));
    }
}
