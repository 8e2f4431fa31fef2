/*
 * Robolectric tests of popup selection and display on one shared game activity, built lazily from
 * a local config of seven popups plus two bundled pages. `popup` builds one popup entry, and
 * `start` packs a config and pages into assets, builds the activity and calls `MSDKPopup.init`.
 * `answer` drives the dialog on the main looper and returns the newest result from the shared list
 * that `CALLBACK` fills. Because the game and the popup state are shared, tests that show a popup
 * change what later tests see (an agreed policy stays hidden). Each test therefore works on its
 * own scenes.
 */
package com.syrotro.gcloud.msdk.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrotro.gcloud.msdk.TestGameActivity;
import com.syrotro.gcloud.msdk.popup.base.MSDKDialogFragment;
import com.syrotro.gcloud.msdk.popup.utils.Md5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Popups load once per process, so these run in a sandbox of their own (the extra instrumented
 * package only sets it apart), on one local config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "msdk.popup")
public class MSDKPopupTest {
    /**
     * Bundled page text; its MD5 is the signature of "policy".
     */
    static final String POLICY = "<p>Our privacy policy</p>";
    /**
     * A URL popup is signed with the MD5 of this URL itself.
     */
    static final String NOTICE = "https://notice.example/today";
    /**
     * Also assigned by `MSDKPopupRemoteTest`; `answer` uses its package name to resolve view ids.
     */
    static Activity game;

    /**
     * pop_type is always 1 and pop_id is the scene's length, e.g. "policy" gets 6 and "once" gets
     * 4.
     */
    static JSONObject popup(String scene, int sceneType, int contentType, String uri, String sig, int frequency) throws Exception {
        return new JSONObject().put("scene", scene).put("scene_type", sceneType).put("content_type", contentType)
                .put("uri", uri).put("sig", sig).put("pop_freq", frequency).put("pop_type", 1).put("pop_id", scene.length());
    }

    /** Starts the popups on a game whose assets hold the local config and its pages. */
    static Activity start(JSONArray popups, String... pages) throws Exception {
        // The array holds path/content pairs: the config's path and its JSON first, then the given
        // pages. For example, two pages (four strings) make an array of six.
        String[] files = new String[pages.length + 2];
        files[0] = "popup/MSDKPopupLocal.config";
        files[1] = new JSONObject().put("popups", popups).toString();
        System.arraycopy(pages, 0, files, 2, pages.length);
        Activity activity = TestGameActivity.build(new Intent(), files).setup().get();
        // `init` runs after `setup`, so the activity has been created before the popups load.
        MSDKPopup.init(activity);
        return activity;
    }

    private static Activity game() throws Exception {
        // Built once and reused by every test in this class.
        if (game == null) {
            JSONArray popups = new JSONArray()
                    .put(popup("policy", 0, 1, "popup/policy.html", Md5.md5(POLICY), 1))
                    .put(popup("notice", 1, 3, NOTICE, Md5.md5(NOTICE), 2))
                    .put(popup("expired", 1, 3, NOTICE, Md5.md5(NOTICE), 2).put("expire_time", 1000))
                    .put(popup("later", 1, 3, NOTICE, Md5.md5(NOTICE), 2).put("valid_time", 3000))
                    .put(popup("vip", 1, 3, NOTICE, Md5.md5(NOTICE), 2).put("valid_platform", "2, 5"))
                    .put(popup("tampered", 1, 3, NOTICE + "?x", Md5.md5(NOTICE), 2))
                    .put(popup("once", 2, 1, "popup/once.html", Md5.md5("<b>once</b>"), 1));
            // "tampered" keeps NOTICE's signature but changes its URL, "vip" is limited to
            // channels 2 and 5, and "expired" and "later" carry time limits.
            game = start(popups, "popup/policy.html", POLICY, "popup/once.html", "<b>once</b>");
        }
        return game;
    }

    /** Waits for the dialog's view with this id, clicks it, and waits for the popup's result. */
    static String answer(List<String> results, String viewId) throws Exception {
        // Each attempt idles the main looper and clicks the named view once it is shown. Setting
        // the id to null stops further clicks, and the loop ends when a result is added or after
        // about five seconds. With a null id it only waits. If no result came, the newest earlier
        // result is returned.
        int before = results.size();
        for (int i = 0; i < 500 && results.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = MSDKDialogFragment.getInstance().getDialog();
            View view = dialog == null || viewId == null ? null
                    : dialog.findViewById(dialog.getContext().getResources().getIdentifier(viewId, "id", game.getPackageName()));
            if (view != null && view.isShown()) {
                view.performClick();
                viewId = null;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    private static final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Joins action and message with a space, so a SKIP with an empty message reads "SKIP ".
     */
    private static final IMSDKPopupWindowCallback CALLBACK = (action, message) -> results.add(action + " " + message);

    @Test
    public void onlyValidPopupsOfTheRightChannelAndTimeShow() throws Exception {
        Activity activity = game();
        assertTrue(MSDKPopup.havePopupWindow(activity, "notice"));
        // Scenes can also be queried by scene type; "notice" has type 1.
        assertTrue(MSDKPopup.havePopupWindow(activity, 1));
        // After this jump on the shadow clock, the test expects both "expired" (expire_time 1000)
        // and "later" (valid_time 3000) to be hidden.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2000));
        assertFalse(MSDKPopup.havePopupWindow(activity, "expired"));
        assertFalse(MSDKPopup.havePopupWindow(activity, "later"));
        // The URL no longer matches its signature, so "tampered" stays hidden.
        assertFalse(MSDKPopup.havePopupWindow(activity, "tampered"));
        assertFalse(MSDKPopup.havePopupWindow(activity, "missing"));
        MSDKPopup.setLoginState(1, "g1", "t", "j");
        // Channel 1 is not in "vip"'s valid_platform "2, 5", but channel 5 is.
        assertFalse(MSDKPopup.havePopupWindow(activity, "vip"));
        MSDKPopup.setLoginState(5, "g1", "t", "j");
        assertTrue(MSDKPopup.havePopupWindow(activity, "vip"));
        // Resets the login state so other tests do not see channel 5.
        MSDKPopup.setLoginState(0, "", "", "");
    }

    @Test
    public void anAgreedPolicyAndAnAnsweredOncePopupDoNotShowAgain() throws Exception {
        Activity activity = game();
        assertTrue(MSDKPopup.havePopupWindow(activity, "policy"));
        MSDKPopup.showDialog(activity, "policy", CALLBACK);
        // Confirming the policy answers "SKIP ", and from then on the policy is no longer offered.
        assertEquals("SKIP ", answer(results, "msdkpopup_policy_dialog_confirm"));
        assertFalse(MSDKPopup.havePopupWindow(activity, "policy"));

        assertTrue(MSDKPopup.havePopupWindow(activity, "once"));
        // Showing by scene type 2 picks "once"; after it is closed, a second request reports an
        // error.
        MSDKPopup.showDialogs(activity, 2, CALLBACK);
        assertEquals("SKIP ", answer(results, "msdkpopup_richtext_dialog_close"));
        assertFalse(MSDKPopup.havePopupWindow(activity, "once"));
        MSDKPopup.showDialogs(activity, 2, CALLBACK);
        assertEquals("ERROR should not show this dialog", answer(results, null));
    }

    @Test
    public void aPopupPageEndsWithTheActionItSends() throws Exception {
        Activity activity = game();
        MSDKPopup.showDialog(activity, "notice", CALLBACK);
        WebView page = null;
        for (int i = 0; i < 500 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = MSDKDialogFragment.getInstance().getDialog();
            ViewGroup container = dialog == null ? null : dialog.findViewById(activity.getResources()
                    .getIdentifier("msdkpopup_webview_dialog_container", "id", activity.getPackageName()));
            page = container == null || container.getChildCount() == 0 ? null : (WebView) container.getChildAt(0);
            Thread.sleep(10);
        }
        // A URL popup loads with empty lang, country, province and city parameters appended.
        assertEquals(NOTICE + "?lang=&country=&province=&city=", shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("MSDKPopup");
        // Action 1 from the page's JS is reported as COMMIT with the page's JSON as the message.
        bridge.getClass().getMethod("onJSCall", int.class, String.class).invoke(bridge, 1, "{\"choice\":\"a\"}");
        assertEquals("COMMIT {\"choice\":\"a\"}", answer(results, null));
    }

    @Test
    public void showingNeedsInitAnActivityAndAKnownScene() throws Exception {
        game();
        // These errors are reported synchronously, so the latest result is read directly rather
        // than through `answer`.
        MSDKPopup.showDialog(null, "notice", CALLBACK);
        assertEquals("ERROR MSDKPopup.show failed: activity is null", results.get(results.size() - 1));
        MSDKPopup.showDialog(game, "missing", CALLBACK);
        assertEquals("ERROR There are no popups to show!", results.get(results.size() - 1));
        MSDKPopup.showDialogs(game, 99, CALLBACK);
        assertEquals("ERROR MSDKPopup.show failed: sceneType is invalid", results.get(results.size() - 1));
    }
}
