/*
 * Robolectric test that the bridge singleton passes Android connectivity changes to its native
 * side, as recorded in ShadowG6JNIBridge.states. The connect helper sets a fake active network and
 * its transport, sends CONNECTIVITY_ACTION and idles the main looper, so receivers have run before
 * the next assertion. tearDown destroys the bridge and resets the shadow's static recordings so
 * that tests do not see each other's state.
 */
package com.calnenex.g6base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import small.ShadowG6JNIBridge;

@RunWith(RobolectricTestRunner.class)
public class G6JNIBridgeTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and
     * ConnectivityManager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);

    @After
    public void tearDown() {
        G6JNIBridge.getInstance().onDestroy();
        ShadowG6JNIBridge.reset();
    }

    /** The device joins a network of this type (null: none), and Android broadcasts the change. */
    private void connect(Integer type, int transport) {
        // A null type clears the active network, which is the no-network case.
        if (type == null) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            // The capabilities are attached to the network that was just made active, so its type
            // and transport agree.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper. Without idling, the change would not be
        // delivered before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachNetworkChangeReachesTheNativeSide() {
        assertTrue(G6JNIBridge.getInstance().initialize(activity));
        assertEquals(activity, ShadowG6JNIBridge.created.get(0));
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        connect(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        connect(ConnectivityManager.TYPE_ETHERNET, NetworkCapabilities.TRANSPORT_ETHERNET);
        connect(null, 0);
        // States arrive in call order: Wi-Fi gives 1, mobile 2, ethernet 3 and no network 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), ShadowG6JNIBridge.states);

        // A second onDestroy must not fail. After destroy, a further change must not reach the
        // native side, so the list stays at four entries.
        G6JNIBridge.getInstance().onDestroy();
        G6JNIBridge.getInstance().onDestroy();
        connect(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(4, ShadowG6JNIBridge.states.size());
    }
}
