/*
 * Runs the MSDK web layer inside Robolectric, playing the game and the web page. It first routes
 * calls for the chosen channel to each plugin kind. It then opens the in-app browser on a page
 * from a loopback HttpServer and drives the page's JS hooks by calling the WebChromeClient's
 * onJsPrompt directly. Messages from the browser reach the game only after relay creates the
 * WebViewIPCActivity each step started, so relay follows every step that sends something.
 * WebViewUtils' callback prints what arrives, and the server is stopped in a finally block.
 */
package msdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.widget.Button;
import android.widget.LinearLayout;

import com.epicgames.ue4.GameActivity;
import com.sun.net.httpserver.HttpServer;
import com.syrotro.gcloud.msdk.api.crash.MSDKPluginCrash;
import com.syrotro.gcloud.msdk.api.extend.MSDKPluginExtend;
import com.syrotro.gcloud.msdk.api.friend.MSDKPluginFriend;
import com.syrotro.gcloud.msdk.api.login.MSDKPluginLogin;
import com.syrotro.gcloud.msdk.api.push.MSDKPluginPush;
import com.syrotro.gcloud.msdk.api.report.MSDKPluginReport;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewCallback;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.embedwebview.EmbedWebViewManager;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewActivity;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewConfiguration;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewIPCActivity;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Does the game's part for the MSDK web layer: routes a call to each plugin kind of channel
 * -Dchannel (default WeChat, which has no plugin here; Test takes the test plugins), opens the
 * in-app browser on a page served from loopback, calls the page's JS, sends a message and a share
 * from the page, saves an image, closes the page so the relay tells the game, and opens the embedded
 * web view, printing what reaches the game. The browser and its share menu are saved as
 * target/msdk-browser.png and target/msdk-share.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MsdkWebHost {
    public static void main(String[] args) {
        // Exits the JVM with 0 when every test in this class passes and 1 otherwise.
        System.exit(JUnitCore.runClasses(MsdkWebHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * A ClassNotFoundException is printed as "no plugin" because a channel without a plugin class
     * fails that way. Any other exception is printed as is, so one failing call does not stop the
     * later ones.
     */
    private static void route(String what, Callable<Object> call) {
        try {
            System.out.println(what + ": " + call.call());
        } catch (ClassNotFoundException e) {
            System.out.println(what + ": no plugin (" + e.getMessage() + ")");
        } catch (Exception e) {
            System.out.println(what + ": " + e);
        }
    }

    private static void save(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // If measuring gives a zero width or height, createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /** Runs the relay activities that the web views started, so their messages reach the game. */
    private static void relay(Activity from) {
        // Idles first so intents posted on the main looper have been started before they are
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (WebViewIPCActivity.class.getName().equals(next.getComponent().getClassName())) {
                // Only create is run, which is enough for the relay activity's onCreate to hand
                // the message to the game.
                Robolectric.buildActivity(WebViewIPCActivity.class, next).create();
            } else {
                System.out.println("started " + next);
            }
        }
    }

    private static String prompt(android.webkit.WebView view, String json) {
        // A JsPromptResult with a no-op receiver lets the test read the string the handler
        // confirms.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Calling onJsPrompt directly with the JSON as the message stands in for the page's JS
        // calling prompt(). The result is null if the handler does not confirm a string.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "", json, "", result);
        return result.getStringResult();
    }

    @Test
    public void run() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        MSDKPlatform.initialize(game);
        String channel = System.getProperty("channel", "WeChat");
        // Void plugin calls return "sent" so route has something to print when they do not throw.
        route("login", () -> { MSDKPluginLogin.login(channel, "{\"seqID\":\"s1\"}"); return "sent"; });
        route("push setTag", () -> { MSDKPluginPush.setTag(channel, "vip", "s2"); return "sent"; });
        route("crash init", () -> { MSDKPluginCrash.init(channel); return "sent"; });
        route("report event", () -> { MSDKPluginReport.reportEvent(channel, "open", "start", new HashMap<>(), true, ""); return "sent"; });
        route("friend backend supported", () -> MSDKPluginFriend.isBackendSupported(channel, 1, 0, "p"));
        route("extend echo", () -> MSDKPluginExtend.invoke(channel, "echo", "x", "p"));
        // Lets any plugin work posted to the main looper run before the web part starts.
        shadowOf(Looper.getMainLooper()).idle();

        WebViewUtils.setCallback(new WebViewCallback() {
            @Override
            public void handlerIPCMsg(int msgType, int observerId, String jsonMsg, String seqId) {
                System.out.println("to the game: message " + msgType + " (observer " + observerId + ") " + jsonMsg);
            }

            @Override
            public void embedwebviewCallback(int observerId, String retJson, String seqId) {
                System.out.println("to the game: embedded web view (observer " + observerId + ") " + retJson);
            }
        });
        // Port 0 lets the system pick a free port; the page URL below reads it back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same small page; closing the exchange ends the response.
        server.createContext("/", exchange -> {
            byte[] page = "<html><title>Notice</title><body>notice</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            MSDKWebViewReqInfo info = new MSDKWebViewReqInfo();
            info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.html";
            // Observer id 9 is the value the callback should report for this browser's messages.
            info.extraJson = "{\"MSDK_KEY_OBSERVER_ID\":9}";
            WebViewManager.getInstance().openUrl("seq-web", info, new WebViewConfiguration());
            // openUrl only starts an intent from the game, so the browser activity is built from
            // that intent.
            ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class,
                    shadowOf(game).getNextStartedActivity()).setup();
            // The WebView is the first child of the msdk_webview container.
            android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) browser.get().findViewById(
                    browser.get().getResources().getIdentifier("msdk_webview", "id", game.getPackageName()))).getChildAt(0);
            System.out.println("browser loads " + shadowOf(page).getLastLoadedUrl());
            save(browser.get().getWindow().getDecorView(), "msdk-browser.png");

            WebViewManager.getInstance().callJS("seq-web", "{\"from\":\"game\"}");
            // callJS reaches the running browser as another intent from the game, delivered here
            // through newIntent; the idle then lets the page's JS evaluation run.
            browser.newIntent(shadowOf(game).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page JS run: " + shadowOf(page).getLastEvaluatedJavascript());
            prompt(page, "{\"MsdkMethod\":\"jsCallNative\",\"from\":\"page\"}");
            // The pause gives the page's handler time to start the relay activity before relay
            // drains it.
            Thread.sleep(200);
            relay(browser.get());

            browser.get().findViewById(browser.get().getResources().getIdentifier("msdk_webview_more", "id",
                    game.getPackageName())).performClick();
            // The "more" button opens the share menu as the latest dialog; clicking its first
            // channel starts relay work for the share.
            Dialog menu = ShadowDialog.getLatestDialog();
            save(menu.getWindow().getDecorView(), "msdk-share.png");
            RecyclerView channels = menu.findViewById(browser.get().getResources().getIdentifier("share_recyclerView", "id",
                    game.getPackageName()));
            channels.getChildAt(0).performClick();
            relay(browser.get());

            String image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
            // Gives the page an image-type hit-test result holding a data URI, so the long click
            // offers to save an image.
            shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, image));
            shadowOf(page).getOnLongClickListener().onLongClick(page);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ContentResolver album = browser.get().getContentResolver();
            // Polls up to 300 rounds of 10 ms because the image is inserted into the content
            // resolver off the main thread.
            for (int i = 0; i < 300 && shadowOf(album).getInsertStatements().isEmpty(); i++) {
                Thread.sleep(10);
            }
            for (ShadowContentResolver.InsertStatement insert : shadowOf(album).getInsertStatements()) {
                System.out.println("photo saved to " + insert.getUri() + " as " + insert.getContentValues().get("_display_name"));
            }

            // Destroying the browser makes it start a relay that tells the game the page closed;
            // isRunning shows the state afterwards.
            browser.pause().stop().destroy();
            relay(browser.get());
            System.out.println("browser running: " + WebViewUtils.isRunning);

            // Reuses the request with a new extraJson for the embedded view, which turns the
            // dialog off, sets observer 4 and names a share channel.
            info.extraJson = "{\"withDialog\":false,\"MSDK_KEY_OBSERVER_ID\":4,\"WEBVIEW_SHARE_CHANNEL\":\"WeChat\"}";
            EmbedWebViewManager.getInstance().openUrl("seq-embed", info);
            EmbedWebViewManager.getInstance().setPosition("seq-embed", "{\"x\":40,\"y\":60,\"width\":640,\"height\":480}");
            ViewGroup content = game.findViewById(android.R.id.content);
            // The embedded view is the last child added to the activity's content view.
            ToolBarWebView embedded = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
            LinearLayout column = (LinearLayout) embedded.getChildAt(0);
            // Inside the embedded view the column's first child wraps the WebView and its second
            // child is the toolbar.
            android.webkit.WebView embeddedPage = (android.webkit.WebView) ((ViewGroup) column.getChildAt(0)).getChildAt(0);
            // The left and top margins show whether setPosition's x of 40 and y of 60 were applied
            // to the layout params.
            System.out.println("embedded web view loads " + shadowOf(embeddedPage).getLastLoadedUrl() + " at "
                    + ((ViewGroup.MarginLayoutParams) embedded.getLayoutParams()).leftMargin + ","
                    + ((ViewGroup.MarginLayoutParams) embedded.getLayoutParams()).topMargin);
            prompt(embeddedPage, "{\"MsdkMethod\":\"jsCallNative\",\"from\":\"embedded page\"}");
            ViewGroup toolBar = (ViewGroup) column.getChildAt(1);
            ((Button) toolBar.getChildAt(toolBar.getChildCount() - 1)).performClick();
        } finally {
            // Stopping with a delay of 0 closes the server at once, whether or not the steps above
            // threw.
            server.stop(0);
        }
    }
}
