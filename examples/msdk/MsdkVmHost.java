/*
 * Runs the MSDK script VM inside Robolectric, playing the native engine and the JS side. It starts
 * the VM on a background thread and polls the native calls that ShadowPxEmbedNative records until
 * the verifier file has been run, which gives the VM id. Posting the loaded message then lets init
 * complete. After that the same VM id carries messages both ways, while the hot-update,
 * callback-proxy and PixUI-view steps run against the initialized platform. Each step prints what
 * came back, and most steps pump the main looper between calls so posted work runs before the next
 * step.
 */
package msdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.pelronix.embedded.Native.PxEmbedNative;
import com.syrotro.gcloud.msdk.api.pxvm.MSDKPxVM;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.proxy.MSDKCallbackImpl;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.JSMSDKPxView;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.JSMSDKPxViewCallback;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.MSDKPxViewCallback;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.MSDKPxViewManager;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKWare;
import com.syrotro.gcloud.msdk.pelronix.core.vm.IMSDKVMListener;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKPIXHotUpdateManager;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pelronix.ShadowPxEmbedNative;

/**
 * Does the engine's and the scripts' part for the MSDK script VM: starts the VM on the msdkpix
 * modules in the assets, acts as the verifier script that reports them loaded, sends a message each
 * way (-Dmessage), asks the hot-update VM, makes a callback proxy, and opens PixUI views from native,
 * from JS and through PxEntryLite (-Durl, default a page file it writes), printing each result.
 */
@RunWith(RobolectricTestRunner.class)
public class MsdkVmHost {
    public static void main(String[] args) {
        // Exits the JVM with 0 when every test in this class passes and 1 otherwise, so a script
        // can check the result.
        System.exit(JUnitCore.runClasses(MsdkVmHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Prints each callback of a PixUI view callback interface. */
    private static <T> T printer(Class<T> type) {
        // The proxy returns null for every call, so it only suits interfaces whose callbacks
        // return void; a primitive return type would make the proxy throw NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> {
                    // Assumes each callback takes at least four arguments, with the view id, a
                    // code and a message in positions 1 to 3; fewer arguments would throw
                    // ArrayIndexOutOfBoundsException.
                    System.out.println("  " + method.getName() + "(view " + args[1] + ", code " + args[2] + ", " + args[3] + ")");
                    return null;
                }));
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their work before the idle call drains
        // every task queued on the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        MSDKPlatform.initialize(game);
        CountDownLatch loaded = new CountDownLatch(1);
        // startUp comes before loadVM so the manager is ready when the VM thread starts loading.
        MSDKScriptVMManager.startUp();
        Thread vmThread = new Thread(() -> MSDKScriptVMManager.loadVM(new IMSDKVMListener() {
            @Override
            public void onVmInitComplete(boolean success, String msg) {
                System.out.println("onVmInitComplete(" + success + ", " + msg + ")");
                loaded.countDown();
            }

            @Override
            public void onReceiveMessage(String msg) {
                System.out.println("from JS: " + msg);
            }
        }), "msdk-vm");
        // A daemon thread cannot keep the JVM alive if loadVM is still running when the test ends.
        vmThread.setDaemon(true);
        vmThread.start();
        int vm = 0;
        // Loops until the VM thread has asked native code to run the verifier asset. If that call
        // never comes, the loop does not end.
        while (vm == 0) {
            Thread.sleep(20);
            // Holds the lock on the shared call list because the VM thread appends to it while
            // this loop reads it.
            synchronized (ShadowPxEmbedNative.calls) {
                for (String call : ShadowPxEmbedNative.calls) {
                    if (call.startsWith("nativeVMDoFile(") && call.contains(",asset://verifier,")) {
                        vm = Integer.parseInt(call.substring("nativeVMDoFile(".length(), call.indexOf(',')));
                    }
                }
            }
        }
        System.out.println("modules loaded into VM " + vm + ": " + ShadowPxEmbedNative.calls.stream()
                .filter(c -> c.startsWith("nativeVMDoFile(")).toArray().length + " files, plugins \""
                + MSDKWare.get("all_plugins") + "\"");
        System.out.println("the verifier script reports the modules loaded");
        // Posts the message the verifier script would send once every module is in, which is what
        // lets init complete and onVmInitComplete fire.
        PxEmbedNative.ScriptVMPostMessage(vm, "All msdk js are loaded", vm);
        // Pumps the main looper between 20 ms waits so work posted there by the load can run. The
        // loop ends only once onVmInitComplete counts the latch down.
        while (!loaded.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("text", System.getProperty("message", "hello from Java"));
        MSDKPIXMessageUtils.sendMsgToJs("seq-1", "example", data);
        // Plays a JS module sending JSON back to Java. The two idle passes let both directions run
        // before the recorded nativeVMSendMessage calls are printed.
        PxEmbedNative.ScriptVMPostMessage(vm, "{\"module\":\"example\",\"text\":\"hello from JS\"}", vm);
        idle();
        idle();
        System.out.println("the VM received: " + ShadowPxEmbedNative.calls.stream()
                .filter(c -> c.startsWith("nativeVMSendMessage(")).reduce((a, b) -> a + "\n  " + b).orElse(""));

        String params = MSDKPIXHotUpdateManager.getHotUpdateParams("Core", "MSDKPIXCore", "asset://msdkpix/MSDKPIXCore");
        System.out.println("hot update params " + params);
        System.out.println("hot update VM answered: " + MSDKPIXHotUpdateManager.HotUpdate(params, 1000));

        MSDKPIXMessageUtils.setJsMessageHandler(msg -> System.out.println("to JS: " + msg));
        // The returned object implements Runnable, and running it sends its callback name and seq
        // id through the JS message handler set just above, which prints it.
        Runnable callback = (Runnable) MSDKCallbackImpl.CreateCallback("java.lang.Runnable", "exampleCallback", "seq-2");
        callback.run();

        System.out.println("native PixUI view:");
        MSDKPxViewManager manager = MSDKPxViewManager.getInstance();
        manager.setListener(printer(MSDKPxViewCallback.class));
        // The id returned by createView must be passed with the same seq id to each later call
        // that targets this view.
        int id = manager.createView("seq-3");
        manager.addView("seq-3", id);
        manager.setPosition("seq-3", id, 10, 20);
        manager.setSize("seq-3", id, 320, 240);
        idle();
        manager.remove("seq-3", id);
        // Resizes the view after it was removed; whatever the listener reports for that call is
        // printed.
        manager.setSize("seq-3", id, 1, 1);
        System.out.println("JS PixUI view:");
        JSMSDKPxView jsView = new JSMSDKPxView("seq-4", 7, printer(JSMSDKPxViewCallback.class));
        jsView.addView();
        jsView.setVisibility(true);
        idle();
        jsView.remove();
        idle();

        // The observer is set before openUrl so the PxEntryLite result reaches it.
        MSDKPxVM.setPxViewObserver(ret -> System.out.println("PxEntryLite result: retCode " + ret.retCode + ", " + ret.message));
        File page = File.createTempFile("notice", ".html");
        Files.write(page.toPath(), "<p>notice</p>".getBytes());
        // Without -Durl the page is the temporary HTML file written just above.
        MSDKPxVM.openUrl(System.getProperty("url", "file://" + page.getPath()));
        idle();
    }
}
