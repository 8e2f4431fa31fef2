/*
 * Drives WebViewActivity, the full-screen browser the game opens through WebViewManager. Messages
 * from the browser reach the game only when the WebViewIPCActivity intents it starts are built, so
 * relay does that, and CALLBACK records what arrives in the shared toGame list. The tests cover
 * the pieces in turn: loading and the user agent, calls both ways, closing, the browser and share
 * buttons, saving a long-pressed image and file choosing. They also cover microphone permission, a
 * phone-number request over the cellular network and prompt helpers that answer directly.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView.HitTestResult;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.webkit.JsPromptResult;

import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewCallback;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.sun.net.httpserver.HttpServer;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.tools.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Static and public so EmbedWebViewManagerTest can share it; each test clears it first.
     */
    public static final List<String> toGame = new ArrayList<>();
    private Activity game;

    /** Records what reaches the game as "type observer json". */
    public static final WebViewCallback CALLBACK = new WebViewCallback() {
        @Override
        public void handlerIPCMsg(int msgType, int observerId, String jsonMsg, String seqId) {
            // The seqId is left out of the recorded line.
            toGame.add(msgType + " " + observerId + " " + jsonMsg);
        }

        @Override
        public void embedwebviewCallback(int observerId, String retJson, String seqId) {
            // Embed callbacks are prefixed "embed" so they can be told apart from IPC messages.
            toGame.add("embed " + observerId + " " + retJson);
        }
    };

    @Before
    public void setUp() {
        toGame.clear();
        WebViewUtils.setCallback(CALLBACK);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The registered activity is the one whose started activities open and the callJS tests
        // read.
        MSDKPlatform.registerMSDKLifeCycle(game);
    }

    @After
    public void tearDown() {
        // Releases the game activity so the next test starts without one.
        MSDKPlatform.releaseActivity();
    }

    /** Opens url as the game does and builds the browser activity it starts. */
    static ActivityController<WebViewActivity> open(Activity game, String url, String extraJson) {
        MSDKWebViewReqInfo info = new MSDKWebViewReqInfo();
        info.url = url;
        info.screenType = 2;
        info.extraJson = extraJson;
        // Every open uses seqID "seq", which callJS and the close message then refer to.
        WebViewManager.getInstance().openUrl("seq", info, new WebViewConfiguration());
        Intent started = shadowOf(game).getNextStartedActivity();
        // setup runs create, start and resume on the browser built from the intent the game
        // started.
        return Robolectric.buildActivity(WebViewActivity.class, started).setup();
    }

    /** Runs the IPC relay activities the browser started, so their messages reach the game. */
    static void relay(Activity from) {
        // Idling first lets queued main-looper work start its relay activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (WebViewIPCActivity.class.getName().equals(next.getComponent().getClassName())) {
                // Creating a relay activity is what delivers its message; other started intents
                // are dropped.
                Robolectric.buildActivity(WebViewIPCActivity.class, next).create();
            }
        }
    }

    static android.webkit.WebView page(WebViewActivity activity) {
        // The WebView is the first child of the activity's web view container.
        return (android.webkit.WebView) activity.mWebView.getChildAt(0);
    }

    /** A prompt's answer, as the system web view hands it to the page. */
    public static JsPromptResult answer() {
        // A result whose confirm or cancel does nothing, for prompts whose answer is read back or
        // ignored.
        return new JsPromptResult(result -> { });
    }

    static boolean prompt(WebViewActivity activity, String json) {
        android.webkit.WebView view = page(activity);
        // Returns whether the page's chrome client consumed the prompt.
        return shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://page", json, "", answer());
    }

    @Test
    public void pagesOpenInTheBrowserAndTalkWithTheGame() throws Exception {
        ActivityController<WebViewActivity> browser = open(game, "https://game.example/notice", "{\"MSDK_KEY_OBSERVER_ID\":7}");
        WebViewActivity activity = browser.get();
        assertEquals("https://game.example/notice", shadowOf(page(activity)).getLastLoadedUrl());
        // The user agent ends with the MSDK version followed by app and device fields that are
        // empty in this setup.
        assertTrue(page(activity).getSettings().getUserAgentString().endsWith(" MSDK/5.44.100.7629 mQQAppId/ mWXAppId/ mGameId/ MSDKdeviceId/"));
        // Opening the browser sets the running flag, and destroying it clears it again.
        assertTrue(WebViewUtils.isRunning);

        WebViewManager.getInstance().callJS("seq", "{\"a\":1}");
        // callJS reaches the browser as a new intent started from the game and handed to the
        // existing activity.
        browser.newIntent(shadowOf(game).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // In the full browser, a game call is evaluated with evaluateJavascript rather than loaded
        // as a javascript: URL.
        assertEquals("msdkCall('{\"a\":1}')", shadowOf(page(activity)).getLastEvaluatedJavascript());

        assertTrue(prompt(activity, "{\"MsdkMethod\":\"accountTicket\",\"ticket\":\"t\"}"));
        assertTrue(prompt(activity, "{\"MsdkMethod\":\"jsCallNative\",\"data\":\"x\"}"));
        // The ticket reaches the game unchanged as type 111 for observer 7.
        String ticket = "111 7 {\"MsdkMethod\":\"accountTicket\",\"ticket\":\"t\"}";
        // The jsCallNative call arrives as type 101 with isToastShow and a from_key of 1 added.
        String nativeCall = "101 7 {\"MsdkMethod\":\"jsCallNative\",\"data\":\"x\",\"isToastShow\":true,\"from_key\":1}";
        // Up to 1000 rounds of 10 ms, relaying each round, because the messages may be started
        // from another thread.
        for (int i = 0; i < 1000 && !(toGame.contains(ticket) && toGame.contains(nativeCall)); i++) {
            Thread.sleep(10);
            relay(activity);
        }
        assertTrue(toGame.toString(), toGame.contains(ticket));
        assertTrue(toGame.toString(), toGame.contains(nativeCall));

        browser.pause().stop().destroy();
        relay(activity);
        // Closing the browser sends type 21 for observer 7.
        assertTrue(toGame.toString(), toGame.contains("21 7 "));
        assertTrue(!WebViewUtils.isRunning);
    }

    @Test
    public void aCallFromTheGameKeepsTheBrowsersModeAndSeqId() {
        // This callback records the seqId, which CALLBACK leaves out.
        List<String> closed = new ArrayList<>();
        WebViewUtils.setCallback(new WebViewCallback() {
            @Override
            public void handlerIPCMsg(int msgType, int observerId, String jsonMsg, String seqId) {
                closed.add(msgType + " " + seqId + " " + jsonMsg);
            }

            @Override
            public void embedwebviewCallback(int observerId, String retJson, String seqId) {
            }
        });
        // The mode from extraJson must come back in the close message.
        ActivityController<WebViewActivity> browser = open(game, "https://game.example/", "{\"MSDK_WEBVIEW_MODE\":\"GCloudMode\"}");
        WebViewManager.getInstance().callJS("seq", "{\"a\":1}");
        browser.newIntent(shadowOf(game).getNextStartedActivity());
        browser.pause().stop().destroy();
        relay(browser.get());
        // Only the close message reaches handlerIPCMsg; callJS adds nothing to it, and the close
        // carries seqId "seq" and the opening mode.
        assertEquals(Collections.singletonList("21 seq {\"MSDK_WEBVIEW_MODE\":\"GCloudMode\"}"), closed);
    }

    @Test
    public void theOpenInBrowserButtonHandsThePageToTheBrowser() {
        WebViewActivity activity = open(game, "https://game.example/news", null).get();
        activity.findViewById(WebViewResID.openByBrowser).performClick();
        // The view intent is started from the application, not the browser activity.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/news", view.getDataString());
    }

    @Test
    public void theShareMenuSendsThePageToTheChosenChannel() throws Exception {
        WebViewActivity activity = open(game, "https://game.example/news", "{\"MSDK_KEY_OBSERVER_ID\":3}").get();
        // The "more" button opens the share menu as a dialog.
        activity.findViewById(WebViewResID.more).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView channels = menu.findViewById(ResourceUtil.getId(activity, "share_recyclerView"));
        // The channel list is measured and laid out by hand so its item views exist before being
        // read.
        channels.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        channels.layout(0, 0, 1000, 200);
        assertEquals("WeChat", ((TextView) channels.getChildAt(0)).getText().toString());
        channels.getChildAt(0).performClick();
        relay(activity);
        // The share arrives as type 103 for observer 3, and that prefix is cut off to parse the
        // JSON.
        JSONObject share = new JSONObject(toGame.get(toGame.size() - 1).substring("103 3 ".length()));
        assertEquals("WeChat", share.getString("channel"));
        assertEquals("https://game.example/news", share.getString("link"));
        // A share from the menu carries from_key 2, where a jsCallNative prompt carries 1.
        assertEquals(2, share.getInt("from_key"));
    }

    @Test
    public void aLongPressedImageIsSavedToTheAlbum() throws Exception {
        WebViewActivity activity = open(game, "https://game.example/", null).get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the data URL on one line.
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        shadowOf(page(activity)).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, image));
        // The long press is consumed and opens a confirm dialog.
        assertTrue(shadowOf(page(activity)).getOnLongClickListener().onLongClick(page(activity)));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The save runs after the positive button, and idling runs what it posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent scan = null;
        // Polls up to 10 seconds for the media-scanner broadcast, because the save can finish on
        // another thread.
        for (int i = 0; i < 1000 && scan == null; i++) {
            Thread.sleep(10);
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())) {
                    scan = sent;
                }
            }
        }
        // The scanned URI lies under the external images content URI.
        assertTrue(scan.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void aChosenFileReachesThePageAndACancelAnswersNothing() {
        ActivityController<WebViewActivity> browser = open(game, "https://game.example/upload", null);
        android.webkit.WebView view = page(browser.get());
        List<Uri[]> chosen = new ArrayList<>();
        // The chooser is accepted, and the callback collects whatever the result delivers.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, chosen::add, null));
        Intent chooser = shadowOf(browser.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = Uri.parse("content://files/1");
        // An OK result with data hands the page an array whose first element is that URI.
        shadowOf(browser.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen.get(0)[0]);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, chosen::add, null);
        shadowOf(browser.get()).receiveResult(shadowOf(browser.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancel delivers null instead of an empty array.
        assertEquals(null, chosen.get(1));
    }

    @Test
    public void aPageGetsTheMicrophoneOnlyWhenThePlayerAllowsIt() {
        android.webkit.WebView view = page(open(game, "https://game.example/voice", null).get());
        List<String> answers = new ArrayList<>();
        android.webkit.PermissionRequest request = new android.webkit.PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://game.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("grant " + resources[0]); }
            @Override public void deny() { answers.add("deny"); }
        };
        // The request is held until the player answers the dialog.
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        assertEquals(Collections.emptyList(), answers);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the deny, which lands first in the answer list.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The allow button grants exactly the requested audio-capture resource.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("deny", "grant " + android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    /** The device's cellular network, whose connections here go out as this machine's. */
    @Implements(Network.class)
    public static class ShadowCellularNetwork {
        /**
         * Opens the connection through the default route, so a request bound to the cellular
         * network reaches the local server.
         */
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Test
    @Config(shadows = ShadowCellularNetwork.class)
    public void thePhoneNumberRequestFollowsARedirectOverTheCellularNetwork() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for both URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean first = exchange.getRequestURI().getPath().equals("/a");
            byte[] body = "{\"phone\":\"13800000000\"}".getBytes();
            if (first) {
                // Only /a redirects: it answers 302 with a Location pointing at /b on the same
                // port.
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/b");
            }
            // A length of -1 sends no body with the redirect; /b sends the phone JSON.
            exchange.sendResponseHeaders(first ? 302 : 200, first ? -1 : body.length);
            if (!first) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            WebViewActivity activity = open(game, "https://game.example/", null).get();
            ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
            assertTrue(prompt(activity, "{\"MsdkMethod\":\"sendGetPhoneNumberRequest\",\"open_url\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/a\",\"carrier\":1,\"Provider\":2}"));
            // Each hop waits for a cellular network: once for /a and once for the redirect to /b.
            // The pending callback is taken, removed so the next hop finds its own, and told a
            // network is available.
            for (int hop = 0; hop < 2; hop++) {
                ConnectivityManager.NetworkCallback callback = cm.getNetworkCallbacks().iterator().next();
                cm.getNetworkCallbacks().remove(callback);
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            String call = shadowOf(page(activity)).getLastLoadedUrl();
            // The result comes as a javascript:msdkNativeCallback('...') URL; the prefix and the
            // trailing "')" are cut off to get the JSON.
            JSONObject result = new JSONObject(call.substring("javascript:msdkNativeCallback('".length(), call.length() - 2));
            assertEquals(0, result.getInt("flag"));
            assertEquals("13800000000", result.getJSONObject("data").getString("phone"));
            // Flag 0 marks success, and the request's Provider is echoed back.
            assertEquals(2, result.getInt("Provider"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageHelpersAnswerThePromptDirectly() throws Exception {
        WebViewActivity activity = open(game, "https://game.example/", null).get();
        // The picture is read from this file in the MSDK file directory.
        File line = new File(new FileUtils().filePathForMSDK(true), "wxgameline.jpg");
        Files.write(line.toPath(), new byte[]{1, 2});
        android.webkit.WebView view = page(activity);
        JsPromptResult result = answer();
        assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, "", "{\"MsdkMethod\":\"WGGetWXGameLinePicture\"}", "", result));
        // The bytes 1 and 2 encode to "AQI="; the trailing newline comes from default Base64
        // flags.
        assertEquals("AQI=\n", result.getStringResult());
        result = answer();
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "", "{\"MsdkMethod\":\"isAppInstalled\",\"packageName\":\"com.ngr.game\"}", "", result);
        // The answer is the text "true", not a JSON value.
        assertEquals("true", result.getStringResult());
        // Text that is not JSON is not consumed, leaving the prompt to default handling.
        assertTrue(!shadowOf(view).getWebChromeClient().onJsPrompt(view, "", "plain text", "", answer()));
    }

    @Test
    public void shareResultsShowAToastAndBadOnesNone() {
        WebViewManager.getInstance().onShareCallback("not json");
        shadowOf(Looper.getMainLooper()).idle();
        // A result that is not JSON shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        WebViewManager.getInstance().onShareCallback("{\"retCode\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        // retCode 0 shows "Shared", where retCode 2 shows "Share cancelled".
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }
}
