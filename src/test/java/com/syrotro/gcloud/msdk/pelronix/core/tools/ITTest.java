/*
 * Exercises the IT tools class against a test game activity. It covers channel ids read from APK
 * files built on the fly, return messages from json assets, toasts and reports, plugin results
 * sent to script code, and device ids gated by the sensitive-info switches and by permission. It
 * also covers bitmap compression and bitmap loading over HTTP. game builds the activity from asset
 * name and content pairs and registers the platform lifecycle on it. tearDown releases that
 * activity and clears the shadow config, so each test starts fresh.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import msdk.ShadowMSDKReport;
import msdk.ShadowMSDKTools;

@RunWith(RobolectricTestRunner.class)
public class ITTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
        ShadowMSDKTools.config.clear();
    }

    /**
     * files alternates asset names and contents and is appended after an ini that holds only the
     * game id. registerMSDKLifeCycle hands the activity to the platform before any IT call.
     */
    private static Activity game(String... files) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("MSDKConfig.ini", "MSDK_GAME_ID = 77"));
        all.addAll(Arrays.asList(files));
        Activity activity = TestGameActivity.build(new Intent(), all.toArray(new String[0])).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(activity);
        return activity;
    }

    /** A zip file; with a comment, or with an APK Signing Block holding one pair, or plain. */
    static File apk(String comment, int pairId, String value) throws Exception {
        // Writes a one-entry zip in memory. A comment set here goes at the very end, after the End
        // of Central Directory record.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
            if (comment != null) {
                zip.setComment(comment);
            }
        }
        byte[] bytes = out.toByteArray();
        if (value != null) {
            // The EOCD record is the last 22 bytes only when there is no comment, so a value must
            // be given with a null comment. getInt uses an absolute index into the whole array,
            // and length-6 is the central directory offset field.
            ByteBuffer eocd = ByteBuffer.wrap(bytes, bytes.length - 22, 22).order(ByteOrder.LITTLE_ENDIAN);
            int cdOffset = eocd.getInt(bytes.length - 6);
            byte[] v = value.getBytes(StandardCharsets.UTF_8);
            // The APK Signing Block is laid out as a leading size, one pair (an 8-byte length, a
            // 4-byte id and the value), the size again, and a 16-byte magic. For the value
            // 87654321 the capacity is 8+12+8+24 = 52 bytes, the size is 44 and the pair length is
            // 12.
            ByteBuffer block = ByteBuffer.allocate(8 + 12 + v.length + 24).order(ByteOrder.LITTLE_ENDIAN);
            long size = block.capacity() - 8;
            block.putLong(size).putLong(4 + v.length).putInt(pairId).put(v).putLong(size)
                    .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            // The block is spliced in just before the central directory. The EOCD offset is then
            // moved forward by the block's capacity, 52 bytes in that example, so readers still
            // find the central directory and the block sits right before it.
            signed.write(bytes, 0, cdOffset);
            signed.write(block.array());
            signed.write(bytes, cdOffset, bytes.length - cdOffset);
            bytes = signed.toByteArray();
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length - 6, cdOffset + block.capacity());
        }
        File file = File.createTempFile("game", ".apk");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
        return file;
    }

    /**
     * Appends the property text's byte length as a little-endian short and then a fixed 4-byte int
     * after the text. A reader can find the text by working back from the end of the comment; the
     * properties used below are 41 bytes, giving a 47-byte comment.
     */
    private static byte[] v1Comment(String properties) {
        byte[] data = properties.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(data.length + 6).order(ByteOrder.LITTLE_ENDIAN)
                .put(data).putShort((short) data.length).putInt(0x4B44534D).array();
    }

    @Test
    public void channelIdComesFromTheApkItself() throws Exception {
        game();
        // Decoding with ISO-8859-1 turns each byte of the built comment into exactly one char.
        TestGameActivity.codePath = apk(new String(v1Comment("channelId=12345678\nadjustTrackerToken=t1\n"),
                StandardCharsets.ISO_8859_1), 0, null).getPath();
        // With both flags false, the channel id is read from the comment's properties.
        // getAdjustTrackerToken reads t1 from the same comment once MSDK_V2_SIGN_ENABLE is set to
        // 0 in the shadow config.
        assertEquals("12345678", IT.getConfigChannelID("s", false, false));
        ShadowMSDKTools.config.put("MSDK_V2_SIGN_ENABLE", "0");
        assertEquals("t1", IT.getAdjustTrackerToken());

        // With the signing-block apk, the id stored in the pair is found when the third argument
        // is true. When it is false, the default 00000000 comes back.
        TestGameActivity.codePath = apk(null, 0x4D534443, "87654321").getPath();
        assertEquals("87654321", IT.getConfigChannelID("s", false, true));
        assertEquals("00000000", IT.getConfigChannelID("s", false, false));

        // A plain zip with no comment or block gives 00000000, and so does a path to no file.
        TestGameActivity.codePath = apk(null, 0, null).getPath();
        assertEquals("00000000", IT.getConfigChannelID("s", true, false));
        TestGameActivity.codePath = "/no/such.apk";
        assertEquals("00000000", IT.getConfigChannelID("s", false, false));
    }

    @Test
    public void retMessagesAlertsAndReports() throws Exception {
        // With both files present, MSDKRetMsg_en.json is used in place of MSDKRetMsg.json, so key
        // 2, which only the latter has, gives an empty string.
        game("MSDKRetMsg_en.json", "{\"1\":\"one\"}", "MSDKRetMsg.json", "{\"1\":\"uno\",\"2\":\"due\"}");
        assertEquals("one", IT.getRetMsg(1));
        assertEquals("", IT.getRetMsg(2));
        // Releasing the activity first lets game register a new activity with different assets,
        // where key 2 is then found.
        MSDKPlatform.releaseActivity();
        game("MSDKRetMsg.json", "{\"1\":\"uno\",\"2\":\"due\"}");
        assertEquals("due", IT.getRetMsg(2));

        // The toast is shown through the main looper, so the looper must be idled before its text
        // can be read.
        IT.showEnvAlert("test environment");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test environment", ShadowToast.getTextOfLatestToast());

        // The report's arguments are kept by position: type first, then three nulls, then seq and
        // extra at positions 7 and 8.
        IT.reportLog("type", "seq", "extra");
        List<Object> report = ShadowMSDKReport.reports.get(ShadowMSDKReport.reports.size() - 1);
        assertEquals(Arrays.asList("type", null, null, null), report.subList(0, 4));
        assertEquals(Arrays.asList("seq", "extra"), report.subList(7, 9));
    }

    @Test
    public void pluginResultsGoToJs() throws Exception {
        List<String> toJs = new ArrayList<>();
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
        MSDKRet ret = new MSDKRet(3, 0, "ok");
        // ret goes into data as a JSON string that MSDKRet can parse back, and observerID goes in
        // as text.
        IT.onPluginRetCallback(5, ret, "seq");
        JSONObject msg = new JSONObject(toJs.get(0));
        assertEquals("plugin-operate-callback", msg.getString("module"));
        assertEquals("seq", msg.getString("seqID"));
        JSONObject data = new JSONObject(msg.getString("data"));
        assertEquals("5", data.getString("observerID"));
        assertEquals(3, new MSDKRet(data.getString("ret")).retCode);
    }

    @Test
    public void deviceIdsFollowTheSensitiveSwitchesAndPermission() throws Exception {
        Activity activity = game();
        // With collection turned off, getIMEI returns the game-supplied Imei from
        // sensitive_json_info instead of the device id.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
        MSDKWare.set("sensitive_json_info", "{\"Imei\":\"from-game\"}");
        MSDKWare.set("sensitive_could_collect", "false");
        assertEquals("from-game", IT.getIMEI(activity));

        // With collection on and Imei allowed in the cache, the device id is read only while
        // READ_PHONE_STATE is granted; otherwise getIMEI gives an empty string. AndroidID set to
        // false makes getAndroidId return null.
        MSDKWare.set("sensitive_could_collect", "true");
        MSDKWare.set("sensitive_collect_cache", "{\"Imei\":true,\"AndroidID\":false}");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(IT.checkPermission(activity, Manifest.permission.READ_PHONE_STATE));
        assertEquals("", IT.getIMEI(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", IT.getIMEI(activity));
        assertNull(IT.getAndroidId(activity));

        // A sequence id is the game id, a 36-char part made of hex digits and hyphens, and two
        // numeric parts, all joined by hyphens.
        assertTrue(IT.createSequenceId().matches("77-[0-9a-f-]{36}-\\d+-\\d+"));
        // getCollectSensitiveInfo reports the cached switches, with their booleans turned into
        // strings.
        assertEquals("{\"AndroidID\":\"false\",\"Imei\":\"true\"}", com.syrotro.gcloud.msdk.api.sensitive.MSDKSensitiveHelper.getCollectSensitiveInfo(""));
        // Both keys are set to null so these switches do not reach other tests.
        MSDKWare.set("sensitive_collect_cache", null);
        MSDKWare.set("sensitive_json_info", null);
    }

    @Test
    public void aCompressedBitmapFitsThePixelBudgetOnBothSides() {
        // 2000x1500 is 3,000,000 pixels. The result halves both sides to 1000x750, which is
        // 750,000 pixels and fits the 1,000,000 budget.
        Bitmap bitmap = IT.imageCompress(Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888), 1000000);
        assertEquals(1000, bitmap.getWidth());
        assertEquals(750, bitmap.getHeight());
    }

    @Test
    public void bitmapsComeFromUrlsFilesAndFailedUrls() throws Exception {
        game();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Serves a 4x4 PNG from a local HTTP server on a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The socket is bound and then closed, leaving a port with nothing listening, so the
        // second URL fails to connect.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        String failed = "http://127.0.0.1:" + closedPort + "/b.png";
        try {
            CompletableFuture<HashMap<String, Bitmap>> got = new CompletableFuture<>();
            // Results arrive through onNotify as a map keyed by URL; a call to onResult fails the
            // future, and with it the test.
            IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
                @Override
                public void onNotify(HashMap<String, Bitmap> result) {
                    got.complete(result);
                }

                @Override
                public void onResult(MSDKRet ret) {
                    got.completeExceptionally(new AssertionError("ret " + ret.retCode));
                }
            }, url, failed);
            HashMap<String, Bitmap> bitmaps = got.get(20, TimeUnit.SECONDS);
            // The failed URL stays in the map as a key with a null bitmap, and the whole query
            // still succeeds.
            assertNotNull(bitmaps.get(url));
            assertTrue(bitmaps.containsKey(failed));
            assertNull(bitmaps.get(failed));
        } finally {
            // Stopping with a zero delay shuts the server down at once, and the finally block does
            // this even when an assertion fails.
            server.stop(0);
        }
    }
}
