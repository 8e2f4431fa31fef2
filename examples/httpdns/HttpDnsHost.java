/*
 * Runs as a Robolectric test that plays the engine and the core around HttpDnsService. A local
 * HttpDnsServer is put into the shadowed remote config, then each lookup prints its answer next to
 * the server's request count, which shows whether the server or the cache answered. A
 * CONNECTIVITY_ACTION broadcast drives the network-change path; afterwards the shadows' recorded
 * events, open events, engine messages and log lines are printed. The server is closed by
 * try-with-resources when the run ends.
 */
package httpdns;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.tencent.gcloud.httpdns.FdNetworkBinder;
import com.tencent.gcloud.httpdns.HttpDnsService;
import com.tencent.gcloud.httpdns.IHttpDnsService;
import com.tencent.gcloud.httpdns.ResolverCache;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;
import com.tencent.gcloud.httpdns.networkchange.Jni;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's and the GCloud core's part for HTTP DNS: points the core's remote config at
 * the loopback HTTP-DNS stand-in, inits the service with -DappKey, looks up -Dnames (default
 * localhost,nosuch.invalid) and the first again (from the cache), clears the cache on a network
 * change, binds the cellular slot, makes a recursive lookup with a token, and prints each answer,
 * the core events reported and the test logs the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsHost {
    /**
     * Runs the test under JUnitCore so it works as a plain program; exit code 0 only on success.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(HttpDnsHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // -Dnames is split on commas without trimming, so "a, b" gives "a" and " b"; names[0] is
        // reused by every later lookup.
        String[] names = System.getProperty("names", "localhost,nosuch.invalid").split(",");
        // The same -Dtimeout value, 2000 by default, goes to init and to every lookup.
        int timeOut = Integer.parseInt(System.getProperty("timeout", "2000"));
        try (HttpDnsServer server = new HttpDnsServer(60)) {
            // The server URL is placed in the shadowed config map before init runs.
            ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_SERVER, server.url());
            System.out.println("HTTP-DNS server " + server.url());

            IHttpDnsService dns = new HttpDnsService();
            System.out.println("state before init: " + dns.getState());
            dns.init(app, System.getProperty("appKey", "httpdns-example"), false, timeOut);
            System.out.println("state after init: " + dns.getState() + ", setOpenId: " + dns.setOpenId("player-1"));

            for (String name : names) {
                System.out.println("getHostByName(" + name + ") = " + dns.getHostByName("game", name, timeOut)
                        + "  [server asked " + server.requests.size() + " times]");
            }
            // The request count printed here matches the previous line when the answer comes from
            // the cache.
            System.out.println("again " + names[0] + " = " + dns.getHostByName("game", names[0], timeOut)
                    + "  [server asked " + server.requests.size() + " times: from the cache]");

            // The network-change bridge is set up before the broadcast; idling the main looper
            // delivers CONNECTIVITY_ACTION, and ShadowNetworkChangeJni.clears counts the native
            // cache clears that follow.
            Jni.initDnsNetworkChangeC2j();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("network changed: native cache cleared " + ShadowNetworkChangeJni.clears.get() + " time(s); "
                    + names[0] + " = " + dns.getHostByNameForAll("game", names[0], timeOut)
                    + "  [server asked " + server.requests.size() + " times]");

            // The client string is the numeric value of TRANSPORT_CELLULAR, which selects the
            // cellular slot; ResolverCache returns that slot's binder.
            String cellular = String.valueOf(NetworkCapabilities.TRANSPORT_CELLULAR);
            System.out.println("client " + cellular + " (cellular slot): " + names[0] + " = "
                    + dns.getHostByName(cellular, names[0], timeOut));
            FdNetworkBinder binder = ResolverCache.getResolver(app, NetworkCapabilities.TRANSPORT_CELLULAR);
            System.out.println(binder.getTag() + ": prepare " + binder.prepare(app) + ", network " + binder.getNetwork()
                    + ", resolveHost(10.0.0.1) " + Arrays.toString(binder.resolveHost("10.0.0.1")));

            // The token lists the server URL as a JSON array; the printed hash is read from the
            // last request the server recorded, which is the recursive lookup's.
            dns.setRecursiveToken(ShadowPluginJni.token("user", "h1", "[\"" + server.url() + "\"]"));
            System.out.println("getHostByNameRecursive(" + names[0] + ") = " + dns.getHostByNameRecursive("game", names[0], timeOut)
                    + "  [hash sent: " + server.requests.get(server.requests.size() - 1).get("hash") + "]");

            System.out.println("core events reported:");
            for (ShadowReportJni.Event event : ShadowReportJni.reported) {
                System.out.println("  " + event);
            }
            System.out.println("events left open: " + ShadowReportJni.open.size());
            System.out.println("test logs the engine received:");
            for (String[] message : UnityPlayer.messages) {
                System.out.println("  " + String.join(" / ", message));
            }
            System.out.println("lines in the core log: " + ShadowLogJni.lines.size());
        }
    }
}
