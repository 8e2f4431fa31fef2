/*
 * Tests the embedded web view that EmbedWebViewManager lays over the game's content view. The
 * tests cover positioning, page-to-game and game-to-page messages, sharing and closing, and check
 * that a message containing an apostrophe reaches the page intact. Messages to the game are
 * captured through the callback and list shared with WebViewActivityTest.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;
import com.syrotro.gcloud.msdk.pelronix.webview.WebViewActivityTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmbedWebViewManagerTest {
    @After
    public void tearDown() {
        MSDKPlatform.releaseActivity();
    }

    /**
     * Returns the JSON of the newest captured line, after asserting that it is an embed callback
     * for the given observer.
     */
    private static JSONObject lastEmbed(List<String> toGame, int observer) throws Exception {
        String last = toGame.get(toGame.size() - 1);
        assertTrue(last, last.startsWith("embed " + observer + " "));
        return new JSONObject(last.substring(("embed " + observer + " ").length()));
    }

    @Test
    public void theEmbeddedPageSitsOverTheGameAndTalksWithIt() throws Exception {
        // The list is static and shared with other tests, so it is cleared first.
        List<String> toGame = WebViewActivityTest.toGame;
        toGame.clear();
        WebViewUtils.setCallback(WebViewActivityTest.CALLBACK);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.registerMSDKLifeCycle(game);
        MSDKWebViewReqInfo info = new MSDKWebViewReqInfo();
        info.url = "https://game.example/event";
        // Observer 5 becomes the ID on every embed callback, and WeChat is the channel the share
        // button uses.
        info.extraJson = "{\"withDialog\":false,\"MSDK_KEY_OBSERVER_ID\":5,\"WEBVIEW_SHARE_CHANNEL\":\"WeChat\"}";
        EmbedWebViewManager manager = EmbedWebViewManager.getInstance();
        manager.openUrl("seq", info);
        // Sets the position after opening; x becomes the left margin and height the layout height.
        manager.setPosition("seq", "{\"x\":10,\"y\":20,\"width\":300,\"height\":400}");
        ViewGroup content = game.findViewById(android.R.id.content);
        // The embedded view is added last, on top of the game's content.
        ToolBarWebView embedded = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams position = (FrameLayout.LayoutParams) embedded.getLayoutParams();
        assertEquals(10, position.leftMargin);
        assertEquals(400, position.height);

        // Layout: the view's first child is a column, whose first child holds the WebView and
        // whose second child is the tool bar.
        LinearLayout column = (LinearLayout) embedded.getChildAt(0);
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) column.getChildAt(0)).getChildAt(0);
        assertEquals("https://game.example/event", shadowOf(page).getLastLoadedUrl());
        // A jsCallNative prompt is consumed and relayed to the game as an embed callback.
        assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, "", "{\"MsdkMethod\":\"jsCallNative\",\"a\":1}", "",
                WebViewActivityTest.answer()));
        JSONObject fromPage = lastEmbed(toGame, 5);
        // The page's call arrives with method ID 413 and message type 101.
        assertEquals(413, fromPage.getInt("methodNameID"));
        assertEquals(101, fromPage.getInt("msgType"));
        // Game-to-page messages are loaded as a javascript: URL that passes the JSON to msdkCall
        // as a single-quoted string.
        manager.callJS("seq", "{\"b\":2}");
        assertEquals("javascript:msdkCall('{\"b\":2}')", shadowOf(page).getLastLoadedUrl());

        // The third tool bar button starts sharing; the last one closes the view.
        ViewGroup toolBar = (ViewGroup) column.getChildAt(1);
        ((Button) toolBar.getChildAt(2)).performClick();
        // Sharing starts an activity whose extras carry message type 103 and the configured
        // channel.
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(103, share.getIntExtra("ipc_webview_msg_type", 0));
        assertEquals("WeChat", new JSONObject(share.getStringExtra("ipc_webview_msg")).getString("channel"));
        manager.onShareCallback("{\"retCode\":2}");
        // The toast is posted to the main looper, so it is idled before being read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Share cancelled", ShadowToast.getTextOfLatestToast());

        ((Button) toolBar.getChildAt(toolBar.getChildCount() - 1)).performClick();
        // Closing reports method ID 413's counterpart, 411, and detaches the view from the
        // content.
        assertEquals(411, lastEmbed(toGame, 5).getInt("methodNameID"));
        assertTrue(embedded.getParent() == null);
        manager.callJS("seq", "{\"c\":3}");
        // After closing, callJS no longer reaches the page, and the last loaded URL is still the
        // earlier one.
        assertEquals("javascript:msdkCall('{\"b\":2}')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aMessageWithAnApostropheReachesThePageWhole() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ToolBarWebView embedded = new ToolBarWebView(game, "", false, false, true, true, false);
        new EmbedJsProcessor(embedded).sendToJs("{\"text\":\"Don't miss it\"}");
        LinearLayout column = (LinearLayout) embedded.getChildAt(0);
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) column.getChildAt(0)).getChildAt(0);
        // The apostrophe is escaped with a backslash so it cannot end the single-quoted JavaScript
        // string early.
        assertEquals("javascript:msdkCall('{\"text\":\"Don\\'t miss it\"}')", shadowOf(page).getLastLoadedUrl());
    }
}
