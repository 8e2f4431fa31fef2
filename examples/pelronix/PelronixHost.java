/*
 * Plays the engine side of the script UI engine under Robolectric and prints each callback and
 * result. The sequence is ordered: app-key check, engine StartUp, then a VM that loads an asset
 * script, exchanges messages and is destroyed. Dynamic listeners and a posted event follow, and
 * ShutDown comes last. ShadowPxNative's result is set before each call whose answer depends on it,
 * and the main looper is advanced by fixed amounts so posted work runs. If StartUp returns
 * non-zero, the run prints what was received and ends there.
 */
package pelronix;

import android.app.Activity;
import android.os.Looper;

import com.pelronix.PxNative;
import com.pelronix.embedded.EPxKeyBoardType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxVmListener;
import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxInputSystem;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.PxVm;
import com.pelronix.pxauth.PxAuthAPI;
import com.pelronix.pxextjava.PxDynamicListenerMgr;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Comparator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part for the script UI engine: checks the app key (-Dpx.authKey), starts the
 * engine (with -Dpx.key if given), runs a VM on an asset script (-Dpx.script), sends and posts it
 * messages, runs a hot update (-Dpx.update), installs dynamic listeners and posts an event, then
 * stops, printing each callback and what the native side received.
 */
@RunWith(RobolectricTestRunner.class)
public class PelronixHost {
    public static void main(String[] args) {
        // JUnitCore runs the test from main; the process exits with 0 only when it passed.
        System.exit(JUnitCore.runClasses(PelronixHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Advances the main looper's clock by ms milliseconds and runs whatever falls due, such as
     * timed frame callbacks.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        String authKey = System.getProperty("px.authKey", "app-key");
        System.out.println("PxAuthAPI.Init(" + authKey + ") = " + PxAuthAPI.Init(authKey)
                + ", Verify = " + PxAuthAPI.Verify(authKey) + ", sdk " + PxAuthAPI.GetSdkVersion());

        // The log listener is added before StartUp, so any log lines StartUp emits are printed
        // too.
        PxLog.AddLogListener((group, level, text) -> System.out.println("log " + group + " " + level + ": " + text));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int ret = PxEmbedMgr.StartUp(activity, 20, System.getProperty("px.key", ""));
        System.out.println("StartUp = " + ret + ", started " + PxEmbedMgr.IsStartUp() + ", version " + PxEmbedMgr.Version());
        // Any non-zero StartUp code stops the run here, after printing what the native side
        // recorded; none of the VM steps run on an engine that did not start.
        if (ret != 0) {
            System.out.println("native received " + ShadowPxEmbedNative.calls);
            return;
        }
        // 100 ms of looper time lets timed work run, and the frame ticks counted in that span are
        // then printed.
        idle(100);
        System.out.println("frame ticks after 100 ms: " + ShadowPxEmbedNative.frameTicks);

        PxVm vm = new PxVm();
        // The VM listener is set before Init and DoFile, so load and message callbacks produced by
        // those calls are printed.
        vm.SetPxVmListener(new IPxVmListener() {
            public int OnExternalOpen(String url, String name, String features, boolean replace, IPxExternOpenListener l) {
                System.out.println("vm OnExternalOpen " + url);
                return 0;
            }
            public void OnExternalClose() { System.out.println("vm OnExternalClose"); }
            public void OnLoadComplete(String url, int code) { System.out.println("vm OnLoadComplete " + url + " " + code); }
            public void OnInternalError(int code, String msg) { System.out.println("vm OnInternalError " + code + " " + msg); }
            public void OnMessage(String msg) { System.out.println("vm OnMessage " + msg); }
            public void OnDestroy() { System.out.println("vm OnDestroy"); }
        });
        vm.Init(false, -1);
        System.out.println("VM id " + vm.VmId());
        String script = System.getProperty("px.script", "metaJs/applet_loader_entrance");
        System.out.println("DoFile = " + vm.DoFile("asset://" + script, -1));
        System.out.println("SendMessage(hello) = " + vm.SendMessage("hello", 1000));
        System.out.println("PostMessage(posted) = " + vm.PostMessage("posted"));
        // PostMessage does not return the reply directly, so 40 ms of looper time is given for
        // queued callbacks such as OnMessage to run.
        idle(40);
        System.out.println("HotUpdate = " + PxEmbedMgr.HotUpdate(System.getProperty("px.update", "{\"applet\":\"demo\"}"), 1000));
        System.out.println("Destroy = " + vm.Destroy(-1));

        // This result is set before the comparator is created and called; it is changed to true
        // before the keyboard call below.
        ShadowPxNative.setResult(-1);
        @SuppressWarnings("unchecked")
        Comparator<String> cmp = (Comparator<String>) PxDynamicListenerMgr.NewDynamicListener("java.util.Comparator", "cmp");
        System.out.println("script comparator compare(a, b) = " + cmp.compare("a", "b"));
        // The static listener is installed through PxInputSystem's SetInputDelegate, so the next
        // OnActivateInput goes to the script's delegate.
        PxDynamicListenerMgr.SetStaticListener("com.pelronix.embedded.PxInputSystem",
                "com.pelronix.embedded.IPxInputDelegate", "SetInputDelegate", "keyboard");
        ShadowPxNative.setResult(true);
        System.out.println("keyboard activated by the script's delegate: "
                + PxInputSystem.OnActivateInput(1, EPxKeyBoardType.EPxKeyBoardTypeNumber, "12", "number"));
        // Clearing the delegate undoes the static listener, so later input does not reach the
        // script.
        PxInputSystem.SetInputDelegate(null);
        PxNative.pxPostMessage(2, 1000, "{\"event\":\"record\"}");
        System.out.println("PxExtJava received " + ShadowPxNative.calls);

        // IsStartUp is read after ShutDown, so it shows whether the engine reports itself stopped.
        System.out.println("ShutDown = " + PxEmbedMgr.ShutDown() + ", started " + PxEmbedMgr.IsStartUp());
        System.out.println("native received " + ShadowPxEmbedNative.calls);
    }
}
