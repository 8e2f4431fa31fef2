/*
 * Drives HttpDnsService end to end against a local HttpDnsServer, whose url is fed in through the
 * shadowed remote config under KEY_DNS_SERVER. Each test gets a fresh server and a service
 * initialised with the app key key1. Each test then reads back what the server received through
 * server.requests and what was reported through ShadowReportJni. Answers have the form IPv4;IPv6,
 * with 0 for an empty side, so a lookup that finds nothing reads 0;0.
 */
package com.tencent.gcloud.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.httpdns.core.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

import httpdns.HttpDnsServer;
import httpdns.ShadowGCloudCoreRemoteConfigProvider;
import httpdns.ShadowPluginJni;
import httpdns.ShadowReportJni;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsServiceTest {
    private HttpDnsServer server;
    private IHttpDnsService dns;

    @Before
    public void setUp() throws Exception {
        server = new HttpDnsServer(60);
        // The entry is also read at lookup time: aServerThatNeverAnswersTimesOut replaces it after
        // init, and the next lookup goes to the new address.
        ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_SERVER, server.url());
        dns = new HttpDnsService();
        dns.init(RuntimeEnvironment.getApplication(), "key1", false, 2000);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so the one from this test is closed here.
        server.close();
    }

    @Test
    public void lookupAsksTheServerOnceThenAnswersFromTheCache() {
        assertTrue(dns.getState());
        dns.setOpenId("u1");
        assertEquals("127.0.0.1;0", dns.getHostByName("cache", "localhost", 2000));
        // The second identical lookup is answered from the cache, which is why only one request
        // reaches the server.
        assertEquals("127.0.0.1;0", dns.getHostByName("cache", "localhost", 2000));
        assertEquals(1, server.requests.size());
        assertEquals("key1", server.requests.get(0).get("appkey"));
        assertEquals("u1", server.requests.get(0).get("openid"));

        assertEquals("0;0", dns.getHostByName("", "localhost", 2000));
        assertEquals("10.1.2.3;0", dns.getHostByName("cache", "10.1.2.3", 2000));
        assertEquals("0;::1", dns.getHostByName("cache", "::1", 2000));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void noAnswerIsZeroAndNotCached() {
        // A name with no answer is not cached, so it is asked for again on each call: two lookups
        // give two requests.
        assertEquals("0;0", dns.getHostByName("none", "nosuch.invalid", 2000));
        assertEquals("0;0", dns.getHostByName("none", "nosuch.invalid", 2000));
        assertEquals(2, server.requests.size());
        // An empty answer is reported with result code 1 in field #100100.
        assertEquals(1L, lastReport().fields.get("#100100"));
    }

    @Test
    public void aServerThatNeverAnswersTimesOut() throws Exception {
        // With a backlog of 1 on loopback, the OS accepts the connection but nothing ever reads or
        // answers, so only the timeout can end the lookup.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_SERVER,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/d");
            long start = System.nanoTime();
            // The 300 ms timeout passed here must end the call well inside the two-second bound
            // checked next.
            assertEquals("0;0", dns.getHostByName("slow", "localhost", 300));
            assertTrue(System.nanoTime() - start < 2_000_000_000L);
            // A timeout is reported with result code 2, unlike the 1 for an empty answer.
            assertEquals(2L, lastReport().fields.get("#100100"));
        }
    }

    @Test
    public void recursiveLookupAsksTheTokensServerWithItsHash() {
        // The token carries hash h7 and a URL list pointing at the test server.
        dns.setRecursiveToken(ShadowPluginJni.token("user", "h7", "[\"" + server.url() + "\"]"));
        // With the configured server removed, the answer can only come through the token's URL.
        ShadowGCloudCoreRemoteConfigProvider.config.remove(ConfigManager.KEY_DNS_SERVER);
        assertEquals("127.0.0.1;0", dns.getHostByNameForAllRecursive("rec", "localhost", 2000));
        assertEquals("h7", server.requests.get(0).get("hash"));

        // With the token cleared, the recursive lookup gets no answer and returns 0;0.
        dns.setRecursiveToken("");
        assertEquals("0;0", dns.getHostByNameRecursive("rec2", "localhost", 2000));
    }

    /**
     * Returns the most recent event captured by the report shadow; the list accumulates, so
     * earlier reports stay in front.
     */
    private static ShadowReportJni.Event lastReport() {
        return ShadowReportJni.reported.get(ShadowReportJni.reported.size() - 1);
    }
}
