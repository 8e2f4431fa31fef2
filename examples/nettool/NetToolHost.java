/*
 * Drives the network tool from a plain main under Robolectric and prints each result. A lifecycle
 * listener is created and resumed on a built activity, and the shared NetworkRunner instance is
 * started. A ping with id 1 and a traceroute with id 2 are then sent, and their outcomes are
 * awaited by the same ids. The runner is stopped and one more ping shows what a stopped runner
 * returns. Last, the lifecycle is paused and destroyed, and the hooks that were recorded are
 * printed.
 */
package nettool;

import android.app.Activity;

import com.dorlevo.nettool.NetworkRunner;
import com.dorlevo.nettool.plugin.NetToolAppLifecycleListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the engine's part for the net tool: the plugin lifecycle, then Start, Ping and Tracert of
 * -Dtarget (default 127.0.0.1), then Stop, printing what the native side received.
 */
@RunWith(RobolectricTestRunner.class)
public class NetToolHost {
    public static void main(String[] args) {
        // JUnitCore runs the Robolectric test, so the program can be launched directly; the exit
        // status is 0 only when the test passed.
        System.exit(JUnitCore.runClasses(NetToolHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String target = System.getProperty("target", "127.0.0.1");
        // setup() takes the activity through create, start and resume, so onCreate receives a live
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetToolAppLifecycleListener lifecycle = new NetToolAppLifecycleListener();
        lifecycle.onCreate(activity, null);
        lifecycle.onResume();

        NetworkRunner.Instance.Start();
        System.out.println("Ping(1, " + target + ") returned " + NetworkRunner.Instance.Ping(1, target, 0, 3, 3));
        System.out.println("Tracert(2, " + target + ") returned " + NetworkRunner.Instance.Tracert(2, target, 0, 1, 8, 1));
        // The awaits use the ids given to Ping and Tracert (1 and 2), with 30 s and 120 s limits,
        // because a traceroute takes longer.
        System.out.println(ShadowNetworkRunner.awaitPing(1, 30_000));
        System.out.println(ShadowNetworkRunner.awaitTracert(2, 120_000));
        NetworkRunner.Instance.Stop();
        // This Ping comes after Stop, so its printed return shows how a stopped runner answers.
        System.out.println("after Stop, Ping returned " + NetworkRunner.Instance.Ping(3, target, 0, 1, 1));

        lifecycle.onPause();
        lifecycle.onDestroy();
        System.out.println("lifecycle hooks received by the engine: " + ShadowNetToolAppLifecycleListener.calls);
    }
}
