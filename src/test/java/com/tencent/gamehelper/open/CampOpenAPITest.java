/*
 * Exercises the CampOpenAPI singleton. When the camp app is installed it opens it by deep link;
 * when it is not, it falls back to an in-game browser handler or a system chooser. The tests also
 * check app id, config and schema validation, sending a message to the camp entry activity and
 * getting its result back through CampAgentActivity, and tracking the current activity. setUp
 * clears recorded browser opens and reported events, then inits the API with a fresh activity,
 * registers an app id and sets a config. installCamp registers the camp package with the package
 * manager.
 */
package com.tencent.gamehelper.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.BeaconReport;
import com.tencent.gamehelper.open.utils.QueryParamsUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import small.ShadowOpenInnerBrowserHandlerBridge;

@RunWith(RobolectricTestRunner.class)
public class CampOpenAPITest {
    /**
     * The API is a shared instance, so setUp inits and registers it again before each test.
     */
    private final CampOpenAPI api = CampOpenAPI.instance;
    private final List<String> results = new ArrayList<>();
    /**
     * Records each outcome as "success" or "code:msg", so one list string shows the outcomes in
     * order.
     */
    private final CampCallback callback = new CampCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onFail(int code, String msg) {
            results.add(code + ":" + msg);
        }
    };
    private Activity game;

    @Before
    public void setUp() {
        ShadowOpenInnerBrowserHandlerBridge.reset();
        BeaconReport.getInstance().reported.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Both the activity supplier and the context point at the test's activity. The tests read
        // the intents started from that activity.
        api.init(() -> game, game);
        api.registerApp("app1");
        api.setConfig(new Config.Builder().setSign("q36").setOAID("oa").setUid("u1").setGameDiskSize("2048").build());
    }

    /**
     * Installs a package under the camp package name. With a version, the metadata carries it
     * under CAMP_META_VERSION; with null, there is no metadata at all.
     */
    private void installCamp(Integer openSdkVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = CampOpenAPI.CAMP_PACKAGE;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = CampOpenAPI.CAMP_PACKAGE;
        if (openSdkVersion != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putInt(CampOpenAPI.CAMP_META_VERSION, openSdkVersion);
        }
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /**
     * Returns the most recently reported event. It fails if nothing has been reported.
     */
    private BeaconEvent lastEvent() {
        List<BeaconEvent> events = BeaconReport.getInstance().reported;
        return events.get(events.size() - 1);
    }

    @Test
    public void anInstalledCampOpensByDeepLink() {
        installCamp(1);
        // With the camp installed, the schema keeps its own query and gains the app id and scene.
        // The intent also carries the openSdk route type.
        api.openCamp("smobagamehelper://team?id=9", "lobby", null, callback);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("openSdk", intent.getStringExtra(CampOpenAPI.ROUTE_TYPE));
        Uri uri = intent.getData();
        assertEquals("smobagamehelper", uri.getScheme());
        assertEquals("9", uri.getQueryParameter("id"));
        assertEquals("app1", uri.getQueryParameter("ca_appId"));
        assertEquals("lobby", uri.getQueryParameter("ca_scene"));
        assertEquals("[success]", results.toString());
        assertEquals("campOpenSdkOpenCampEvent", lastEvent().getCode());
        // The open is reported with install_camp "1".
        assertEquals("1", lastEvent().getParams().get("install_camp"));
    }

    @Test
    public void withoutCampTheLandingPageGoesToTheInGameBrowser() throws Exception {
        // Handler id 7 appears as the "7:" prefix on each URL the handler is asked to open, and as
        // the id released on destroy.
        OpenInnerBrowserHandlerBridge browser = new OpenInnerBrowserHandlerBridge(7);
        api.openCamp("smobagamehelper://team", "lobby", browser, callback);
        String opened = ShadowOpenInnerBrowserHandlerBridge.opened.get(0);
        assertTrue(opened, opened.startsWith("7:https://landing.example/h5/webdist/redirect-app/index.html?ca_appId=app1"));
        // Drops the "7:" prefix to get the bare landing URL.
        String url = opened.substring(2);
        // The original schema rides along as ca_schema. The rest of the data is encrypted into the
        // URL, and decryptData recovers the sign, uid, install flag 0 and disk size.
        assertEquals("smobagamehelper://team", Uri.parse(url).getQueryParameter("ca_schema"));
        JSONObject data = new JSONObject(QueryParamsUtils.decryptData(url));
        assertEquals("q36", data.getString("ca_sub1"));
        assertEquals("u1", data.getString("ca_sub3"));
        assertEquals(0, data.getJSONObject("ext").getInt("install_camp"));
        assertEquals("2048", data.getJSONObject("ext").getString("game_disk_size"));
        assertEquals("[success]", results.toString());
        browser.destroy();
        assertEquals(7L, (long) ShadowOpenInnerBrowserHandlerBridge.released.get(0));
    }

    @Test
    public void withoutCampOrHandlerABrowserIsChosen() {
        // With no camp, no handler and no app that views https links, the open fails with -7.
        api.openCamp("smobagamehelper://team", "lobby", null, callback);
        assertEquals("[-7:schema格式不正确]", results.toString());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // Registering an activity that handles ACTION_VIEW for https makes the same call start a
        // chooser intent and succeed.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, filter);
        api.openCamp("smobagamehelper://team", "lobby", null, callback);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(game).getNextStartedActivity().getAction());
        assertEquals("success", results.get(1));
    }

    @Test
    public void appIdConfigAndSchemaAreChecked() {
        List<String> log = new ArrayList<>();
        // This logger keeps only debug messages, so the test can check that a missing app id gets
        // logged.
        CampLog.setImpl(new ILogger() {
            public void i(String tag, String msg) { }
            public void i(String tag, String msg, Throwable tr) { }
            public void d(String tag, String msg) { log.add(msg); }
            public void d(String tag, String msg, Throwable tr) { }
            public void e(String tag, String msg) { }
            public void e(String tag, String msg, Throwable tr) { }
        });
        // Three bad schemas: no scheme, the camp scheme with nothing after it, and a different
        // scheme. Each fails with the same -7 code and message.
        api.openCamp("abc", "s", null, callback);
        api.openCamp("smobagamehelper://", "s", null, callback);
        api.openCamp("https://example.com/a-long-enough-path", "s", null, callback);
        // A null config gives -6. When the app id is also null the answer is -1, so the app id is
        // checked before the config.
        api.setConfig(null);
        api.openCamp("smobagamehelper://team", "s", null, callback);
        api.registerApp(null);
        api.openCamp("smobagamehelper://team", "s", null, callback);
        // Clears the custom logger so later tests do not write into this list.
        CampLog.setImpl(null);
        assertEquals("[-7:schema不能为空, -7:schema不能为空, -7:schema不能为空, -6:config不能为空, -1:appId不能为空]",
                results.toString());
        assertTrue(log.contains("appId not init"));
    }

    @Test
    public void aMessageGoesToTheCampEntryAndItsResultComesBack() {
        CampMessage message = new CampMessage();
        message.type = CampMessageType.TYPE_LINK;
        message.title = "Join us";
        message.uri = "https://e.x/team";
        // Sending with no camp gives -2. With the camp installed but no version metadata it gives
        // -4. Both messages are null.
        api.sendMessage(message, callback);
        installCamp(null);
        api.sendMessage(message, callback);
        assertEquals("[-2:null, -4:null]", results.toString());

        // With version 1, the message goes by explicit component to the camp entry class. The
        // game's package name and the message travel as extras.
        installCamp(1);
        api.sendMessage(message, callback);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(CampOpenAPI.CAMP_ENTRY_CLASS, intent.getComponent().getClassName());
        assertEquals(game.getPackageName(), intent.getStringExtra(CampOpenAPI.EXTRA_PACKAGE));
        CampMessage sent = intent.getParcelableExtra(CampOpenAPI.EXTRA_DATA);
        assertEquals("Join us", sent.title);
        assertEquals("https://e.x/team", sent.uri);
        // The start of the share is reported with param_open_sdk_share_start "1".
        assertEquals("1", lastEvent().getParams().get("param_open_sdk_share_start"));

        // Creating the agent activity with a result code and message hands them to the pending
        // callback as "-3:x". The activity is already finishing after create.
        Intent result = new Intent(game, CampAgentActivity.class)
                .putExtra(CampOpenAPI.RESULT_CODE, ErrorCode.ERROR_USER_CANCEL).putExtra(CampOpenAPI.RESULT_MESSAGE, "x");
        ActivityController<CampAgentActivity> agent = Robolectric.buildActivity(CampAgentActivity.class, result).create();
        assertTrue(agent.get().isFinishing());
        assertEquals("-3:x", results.get(2));
        // The failed share is reported with is_success "0" and its code.
        assertEquals("0", lastEvent().getParams().get("param_open_sdk_share_is_success"));
        assertEquals("-3", lastEvent().getParams().get("param_open_sdk_share_code"));
        // A result code of 0 on its own counts as success.
        Robolectric.buildActivity(CampAgentActivity.class, new Intent().putExtra(CampOpenAPI.RESULT_CODE, 0)).create();
        assertEquals("success", results.get(3));
    }

    @Test
    public void theLatestLiveActivityIsTheCurrentOne() {
        // Both activities are only created, never resumed, yet the later one becomes current.
        // Destroying it falls back to the first.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        assertEquals(second.get(), SDKActivityManager.getCurrentActivity());
        second.destroy();
        assertEquals(first.get(), SDKActivityManager.getCurrentActivity());
    }
}
