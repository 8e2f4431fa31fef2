/*
 * Resolves host names over HTTP through one shared instance. init stores the keys and the default
 * timeout. Every public lookup funnels into lookup, which answers empty names and address literals
 * at once, then reads the per-client cache. Only on a cache miss does it call ask, which gives the
 * request to a worker thread that tries each server in turn, optionally over a slot's bound
 * network. ask waits at most the timeout and reports the outcome code, duration and name as an
 * event.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;
import android.net.Network;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.base.log.ILogNode;
import com.tencent.gcloud.httpdns.core.HttpDnsManager;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;
import com.tencent.gcloud.httpdns.core.config.HttpUrlConfigs;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;
import com.tencent.gcloud.httpdns.report.GCloudCoreReporter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The resolver behind HttpDnsService. A lookup answers from DnsCache, or asks the HTTP-DNS server
 * (GET url?dn=name, answered {"ipv4":[...],"ipv6":[...],"ttl":seconds}) over the client's network,
 * caches the answer and reports that lookup as a GCloud core event. Answers are
 * "ipv4[,ipv4...];ipv6[,ipv6...]", with "0" for a family that has no address.
 */
public final class HttpDnsResolver {
    /**
     * Stands for a family with no address, and for both halves when the name is empty.
     */
    private static final String NONE = "0";
    /**
     * Passed as the environment argument of every lookup event.
     */
    private static final int REPORT_ENV = 1;
    /**
     * Created eagerly with the class, so getInstance never returns null, but the fields stay empty
     * until init.
     */
    private static final HttpDnsResolver sInstance = new HttpDnsResolver();

    /**
     * Written by init and read on the worker thread in ask, hence volatile. It is null before
     * init, and network() then falls back to the default network.
     */
    private volatile Context mContext;
    private volatile String mAppKey = "";
    private volatile String mDnsId = "";
    private volatile String mDnsKey = "";
    private volatile String mOpenId = "";
    private volatile int mTimeOutMs;

    public static HttpDnsResolver getInstance() {
        return sInstance;
    }

    public void addLogNode(ILogNode node) {
        DnsLog.addLogNode(node);
    }

    public void init(Context ctx, String appKey, boolean isDebug, int timeOutMs) {
        // An empty id and key mean that queries carry no id or sign parameters.
        init(ctx, appKey, "", "", isDebug, timeOutMs);
    }

    public void init(Context ctx, String appKey, String dnsId, String dnsKey, boolean isDebug, int timeOutMs) {
        // Only the application context is stored, so an Activity passed in is not retained.
        mContext = ctx.getApplicationContext();
        mAppKey = appKey == null ? "" : appKey;
        mDnsId = dnsId == null ? "" : dnsId;
        mDnsKey = dnsKey == null ? "" : dnsKey;
        mTimeOutMs = timeOutMs;
        HttpDnsManager.initConnectivityChangeReceiver(mContext);
        DnsLog.i("HttpDnsResolver init, appKey:" + appKey + ", dnsId:" + dnsId + ", debug:" + isDebug + ", timeout:" + timeOutMs);
    }

    public void setRemoteConfigProvider(IRemoteConfigProvider provider) {
        ConfigManager.setRemoteConfigProvider(provider);
    }

    public boolean WGSetDnsOpenId(String openId) {
        // An empty id is refused, and the previous open id stays in use.
        if (TextUtils.isEmpty(openId)) {
            return false;
        }
        mOpenId = openId;
        return true;
    }

    /**
     * A lookup over the default network, within the init timeout.
     */
    public String getAddrByName(String host, String extraInfo) {
        // An empty client name parses to slot -1, so this always uses the default network. Its
        // null hash keeps it in the plain-lookup cache.
        return lookup("getAddrByName", "", host, extraInfo, mTimeOutMs, server(), null, false);
    }

    public String getHostByName(String clientName, String host, String extraInfo, int timeOut) {
        return lookup("getHostByName", clientName, host, extraInfo, timeOut, server(), null, false);
    }

    public String getHostByNameForAll(String clientName, String host, String extraInfo, int timeOut) {
        return lookup("getHostByNameForAll", clientName, host, extraInfo, timeOut, server(), null, true);
    }

    /**
     * Asks the servers of the configs, sending their token's hash. Without configs there is none to
     * ask.
     */
    public String getHostByNameRecursive(String clientName, String host, String extraInfo, int timeOut,
                                         HttpUrlConfigs configs) {
        // With null configs the server list is empty, so ask tries nothing, reports code 2, and
        // the answer is "0;0". An empty hash still adds ":" to the cache key, which keeps
        // recursive answers apart from plain ones, but query sends no hash parameter for it.
        return lookup("getHostByNameRecursive", clientName, host, extraInfo, timeOut,
                configs == null ? Collections.<String>emptyList() : configs.mConfigs,
                configs == null ? "" : configs.mHash, false);
    }

    public String getHostByNameForAllRecursive(String clientName, String host, String extraInfo, int timeOut,
                                               HttpUrlConfigs configs) {
        return lookup("getHostByNameForAllRecursive", clientName, host, extraInfo, timeOut,
                configs == null ? Collections.<String>emptyList() : configs.mConfigs,
                configs == null ? "" : configs.mHash, true);
    }

    private static List<String> server() {
        String server = ConfigManager.getDnsServer();
        // When no server is configured the list is empty, so every plain lookup fails without
        // sending a request.
        return TextUtils.isEmpty(server) ? Collections.<String>emptyList() : Collections.singletonList(server);
    }

    /**
     * @param hash the recursive token's hash, null for a plain lookup
     * @param all  every address of a family, or its first
     */
    private String lookup(String method, String clientName, String host, String extraInfo, int timeOut,
                          List<String> servers, String hash, boolean all) {
        String result;
        if (TextUtils.isEmpty(host)) {
            // An empty or null name is answered without a cache read, a request or an event.
            result = NONE + ";" + NONE;
        } else if (IpAddressUtil.isIpAddress(host)) {
            result = host.indexOf(':') < 0 ? host + ";" + NONE : NONE + ";" + host;
        } else {
            // Answers are cached per client, channel and recursive token.
            String netInfo = clientName + ":" + extraInfo + (hash == null ? "" : ":" + hash);
            // Example keys: client "2", extra "cn" and hash "h" give "2:cn:h"; the same lookup
            // without a hash uses "2:cn".
            DnsRecord v4 = DnsCache.getIpv4Record(host, netInfo);
            DnsRecord v6 = DnsCache.getIpv6Record(host, netInfo);
            // A cached record of either family skips the request; a family not cached then answers
            // "0".
            if (v4 == null && v6 == null) {
                DnsRecord[] answer = ask(method, slotOf(clientName), host, extraInfo, hash, servers,
                        timeOut > 0 ? timeOut : mTimeOutMs);
                // A null answer (no server, a failure or a timeout) caches nothing, so the next
                // lookup asks again.
                if (answer != null) {
                    v4 = answer[0];
                    v6 = answer[1];
                    DnsCache.putRecord(host, netInfo, v4);
                    DnsCache.putRecord(host, netInfo, v6);
                }
            }
            result = ips(v4, all) + ";" + ips(v6, all);
        }
        DnsLog.d("[Test]" + method + "(" + clientName + ", " + host + ")=" + result);
        return result;
    }

    private static String ips(DnsRecord record, boolean all) {
        if (!DnsRecord.isValid(record)) {
            return NONE;
        }
        // Example: addresses [a, b] give "a,b" with all and "a" without it; a record with no
        // address gives "0".
        return all ? TextUtils.join(",", record.getIps()) : record.getIps()[0];
    }

    /**
     * A client named by a slot number (0..4) looks up over that slot's network; any other client
     * over the default network.
     */
    private static int slotOf(String clientName) {
        try {
            // "3" gives 3 and "game" gives -1; any negative slot keeps the default network.
            return Integer.parseInt(clientName);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Asks the servers in turn on the work executor, and waits for them at most timeOut ms. Returns
     * the IPv4 and IPv6 records of the first server that answers, or null.
     */
    private DnsRecord[] ask(String method, final int slot, final String host, final String extraInfo,
                            final String hash, final List<String> servers, final int timeOut) {
        long start = SystemClock.elapsedRealtime();
        final AtomicReference<DnsRecord[]> answer = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        TaskRunner.workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Network network = network(slot);
                    for (String server : servers) {
                        try {
                            // The first server that returns HTTP 200 with parseable JSON ends the
                            // loop, even when it lists no address (reported as code 1). A server
                            // that throws is logged, and the next one is tried.
                            answer.set(query(server, network, host, extraInfo, hash, timeOut));
                            return;
                        } catch (Exception e) {
                            DnsLog.w("HttpDns server " + server + " failed: " + e);
                        }
                    }
                } finally {
                    // Counting down in finally ends the wait as soon as an answer is set or the
                    // servers run out, instead of waiting for the timeout.
                    done.countDown();
                }
            }
        });
        try {
            // After a timed-out wait the answer is read at once, so anything the worker sets later
            // is not used by this lookup. Each query may take up to timeOut to connect and again
            // to read, so the worker can outlast the wait.
            done.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the lookup goes on with whatever answer has been set.
            Thread.currentThread().interrupt();
        }
        DnsRecord[] records = answer.get();
        // 0: addresses, 1: an answer without any, 2: no answer (no server, a failure or the timeout).
        int code = records == null ? 2 : DnsRecord.isValid(records[0]) || DnsRecord.isValid(records[1]) ? 0 : 1;
        Map<String, String> event = new HashMap<>();
        event.put("methodName", method);
        event.put("resultCode", String.valueOf(code));
        // The duration covers the hand-off and the wait, measured on the monotonic clock.
        event.put("duration", String.valueOf(SystemClock.elapsedRealtime() - start));
        event.put("domain", host);
        GCloudCoreReporter.reportEvent(REPORT_ENV, "HttpDnsLookup", event);
        return records;
    }

    /**
     * The slot's network once its binder has one; until then (and for other clients) null, the
     * default network.
     */
    private Network network(int slot) {
        if (slot < 0 || mContext == null) {
            return null;
        }
        FdNetworkBinder binder = ResolverCache.getResolver(mContext, slot);
        return binder != null && ResolverCache.isResolverActive(slot) ? binder.getNetwork() : null;
    }

    private DnsRecord[] query(String server, Network network, String host, String extraInfo, String hash,
                              int timeOut) throws Exception {
        // Parameters follow in the order dn, appkey, id and sign, openid, ext, hash, each added
        // only when its value is non-empty.
        Uri.Builder uri = Uri.parse(server).buildUpon().appendQueryParameter("dn", host);
        if (!TextUtils.isEmpty(mAppKey)) {
            uri.appendQueryParameter("appkey", mAppKey);
        }
        if (!TextUtils.isEmpty(mDnsId)) {
            uri.appendQueryParameter("id", mDnsId).appendQueryParameter("sign", sign(host));
        }
        if (!TextUtils.isEmpty(mOpenId)) {
            uri.appendQueryParameter("openid", mOpenId);
        }
        if (!TextUtils.isEmpty(extraInfo)) {
            uri.appendQueryParameter("ext", extraInfo);
        }
        if (!TextUtils.isEmpty(hash)) {
            uri.appendQueryParameter("hash", hash);
        }
        URL url = new URL(uri.build().toString());
        // A Network opens the connection bound to that network, whatever the process default is.
        HttpURLConnection conn = (HttpURLConnection) (network != null ? network.openConnection(url) : url.openConnection());
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        try {
            // A non-200 status throws, which ask treats like any other failure and moves to the
            // next server.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            JSONObject json = new JSONObject(read(conn.getInputStream()));
            // A missing ttl reads as 0, and a missing ipv4 or ipv6 array gives a record with no
            // addresses.
            long ttl = json.optLong("ttl");
            return new DnsRecord[]{record(json.optJSONArray("ipv4"), ttl, false), record(json.optJSONArray("ipv6"), ttl, true)};
        } finally {
            // Disconnecting in finally releases the connection both on success and on every throw.
            conn.disconnect();
        }
    }

    private static DnsRecord record(JSONArray array, long ttl, boolean ipv6) {
        String[] ips = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = array.optString(i);
        }
        return new DnsRecord(ips, ttl, ipv6);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns 0 only for an empty buffer, so "> 0" stops exactly at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * With a dnsId, the name is signed with the dnsKey (HMAC-SHA256, hex).
     */
    private String sign(String host) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mDnsKey.getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits, giving 64 characters for the 32-byte SHA-256 MAC.
        for (byte b : mac.doFinal(host.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
