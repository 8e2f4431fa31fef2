/*
 * Checks that NetworkChangeReceiver tells a registered NetworkListener whether the active network
 * is up after each connectivity broadcast. The listener records what it hears and counts down the
 * current latch, which broadcast replaces before every send. broadcast waits for the listener and
 * then for the receiver's running flag to drop, since a pass may finish after the looper goes idle
 * and a broadcast sent during a pass would be dropped. tearDown removes the listener and
 * unregisters the receiver, because both belong to the shared singleton.
 */
package com.tencent.tdm.qimei.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NetworkChangeReceiver receiver = NetworkChangeReceiver.getInstance();
    /**
     * Synchronized because the listener may be called on a thread other than the test's.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private CountDownLatch passes;
    private final NetworkListener listener = new NetworkListener() {
        @Override
        public void onConnected() {
            heard.add("connected");
            passes.countDown();
        }

        @Override
        public void onDisconnected() {
            heard.add("disconnected");
            passes.countDown();
        }
    };

    @After
    public void tearDown() {
        receiver.listeners.remove(listener);
        context.unregisterReceiver(receiver);
    }

    private void broadcast() throws InterruptedException {
        // A new latch for every broadcast, counted down once by whichever listener method runs.
        passes = new CountDownLatch(1);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The result of the wait is not checked; a missed callback shows up instead as a wrong
        // heard list in the final assertion.
        passes.await(5, TimeUnit.SECONDS);
        // The pass ends just after its listeners; a broadcast before that would be dropped.
        for (long end = System.currentTimeMillis() + 5000; receiver.running && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
        }
    }

    @Test
    public void listenersHearWhetherTheNetworkIsUp() throws Exception {
        // What the Qimei SDK does when it starts: register the receiver with the system's manager.
        receiver.connectivityManager = context.getSystemService(ConnectivityManager.class);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Marks the receiver as registered through the class's static setter, in addition to
        // registering it with the context.
        NetworkChangeReceiver.setRegistered(receiver, true);
        receiver.listeners.put(listener, "test");

        // A connected Wi-Fi network makes the first pass report connected; a null active network
        // makes the second report disconnected.
        shadowOf(receiver.connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast();
        shadowOf(receiver.connectivityManager).setActiveNetworkInfo(null);
        broadcast();
        assertEquals(List.of("connected", "disconnected"), heard);
    }
}
