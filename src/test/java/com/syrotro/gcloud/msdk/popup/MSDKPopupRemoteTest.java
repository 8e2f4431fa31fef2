/*
 * Robolectric test of the remote popup config against a local `PopupServer` that uses a game key.
 * The server supplies popups, pages and extra query data; `requestRemoteConfig` fetches them off
 * the main thread, so the test polls with short sleeps. It checks that remote and local popups are
 * both available, that the request path carries the game id, and that remote popups are kept out
 * of the stored config file. It also checks that a conditional popup loads its URL with the
 * server's extra fields, that a JS commit reaches the callback and is reported to the server with
 * the login openid, and that a wrong key makes `getInfo` fail.
 */
package com.syrotro.gcloud.msdk.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrotro.gcloud.msdk.popup.base.MSDKDialogFragment;
import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLoginState;
import com.syrotro.gcloud.msdk.popup.network.MSDKPopupHttpUtils;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import msdk.PopupServer;

/**
 * The remote config loads once per process: a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "msdk.popupremote")
public class MSDKPopupRemoteTest {
    @Test
    public void signedRequestsBringTheServersPopupsAndItsConditions() throws Exception {
        String page = "<p>event</p>";
        // try-with-resources closes the server even when an assertion fails.
        try (PopupServer server = new PopupServer("game-key")) {
            server.pages.put("/event.html", page);
            String conditional = server.url() + "/page.html";
            // For a page popup (content type 1) the signature is the MD5 of the page's text; for a
            // URL popup (type 3) it is the MD5 of the URL. "gift" also names check and report
            // endpoints on the same server.
            server.popups = new JSONArray()
                    .put(MSDKPopupTest.popup("event", 1, 1, server.url() + "/event.html", Md5.md5(page), 2))
                    .put(MSDKPopupTest.popup("gift", 3, 3, conditional, Md5.md5(conditional), 3)
                            .put("check_url", server.url() + "/popup/check").put("report_url", server.url() + "/popup/report"));
            // Each field of this JSON is added to the gift popup's URL as a query parameter, as
            // `gift=g1` below shows.
            server.extra = "{\"gift\":\"g1\"}";
            Activity game = MSDKPopupTest.start(new JSONArray()
                    .put(MSDKPopupTest.popup("local", 1, 3, "https://local.example", Md5.md5("https://local.example"), 2)));
            // `MSDKPopupTest.answer` resolves view ids through this static game's package, so it
            // has to point at this activity.
            MSDKPopupTest.game = game;
            MSDKPopup.requestRemoteConfig(server.url(), "1001", "game-key");
            // Polls up to 500 times at 10 ms, about five seconds, for the remote "event" popup to
            // arrive.
            for (int i = 0; i < 500 && !MSDKPopup.havePopupWindow(game, "event"); i++) {
                Thread.sleep(10);
            }
            assertTrue(MSDKPopup.havePopupWindow(game, "event"));
            assertTrue(MSDKPopup.havePopupWindow(game, "local"));
            assertTrue(server.requests.get(0).startsWith("GET /popup/get_info?game_id=1001&install_id="));
            // The remote "event" popup is absent from the stored config file, even though it can
            // be shown.
            String stored = new String(Files.readAllBytes(new File(game.getFilesDir(), "popup/MSDKPopup.config").toPath()));
            assertFalse(stored.contains("event"));

            List<String> results = new CopyOnWriteArrayList<>();
            // Login state is set before showing, and the report later carries "player" as its
            // gopenid.
            MSDKPopup.setLoginState(1, "player", "token", "jwt");
            MSDKPopup.showDialog(game, "gift", (action, message) -> results.add(action + " " + message));
            WebView web = null;
            // Idles the main looper until the dialog's container holds its WebView as first child,
            // within about five seconds.
            for (int i = 0; i < 500 && web == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = MSDKDialogFragment.getInstance().getDialog();
                ViewGroup container = dialog == null ? null : dialog.findViewById(game.getResources()
                        .getIdentifier("msdkpopup_webview_dialog_container", "id", game.getPackageName()));
                web = container == null || container.getChildCount() == 0 ? null : (WebView) container.getChildAt(0);
                Thread.sleep(10);
            }
            // The loaded URL is the popup URL with `gift=g1` followed by empty lang, country,
            // province and city parameters.
            assertEquals(conditional + "?gift=g1&lang=&country=&province=&city=", shadowOf(web).getLastLoadedUrl());
            Object bridge = shadowOf(web).getJavascriptInterface("MSDKPopup");
            // The JS interface is reached by reflection on its runtime class; action 1 with
            // "taken" becomes a COMMIT callback.
            bridge.getClass().getMethod("onJSCall", int.class, String.class).invoke(bridge, 1, "taken");
            assertEquals("COMMIT taken", MSDKPopupTest.answer(results, null));
            // The report is sent off the main thread, so the test waits up to about five seconds
            // for the server to record it.
            for (int i = 0; i < 500 && server.reports.isEmpty(); i++) {
                Thread.sleep(10);
            }
            JSONObject report = server.reports.get(0);
            assertEquals("taken", report.getString("data"));
            assertEquals("player", report.getString("gopenid"));

            // With a key other than the one the server was built with, `getInfo` returns code -1.
            MSDKPopupLoginState.getInstance().sdkKey = "wrong-key";
            assertEquals(-1, MSDKPopupHttpUtils.getInfo().code);
        }
    }
}
