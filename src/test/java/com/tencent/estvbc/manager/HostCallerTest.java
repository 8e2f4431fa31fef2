/*
 * Calls the host's callHostMethod entry point the way the plugin does and checks each answer as a
 * "code data" string. It runs against the backend from Rig and BroadcastLitePlugin. The tests
 * cover authorization state, token and account answers, what quitting login clears, a broadcast
 * start and turn-off round trip, and handing the callback activity to a game's entry class. setUp
 * opens a panel on a fresh activity and signs in; tearDown resets the broadcasting state and stops
 * the backend.
 */
package com.tencent.estvbc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.byted.broadcast.lite.BroadcastLitePlugin;
import com.tencent.estvbc.Rig;
import com.tencent.estvbc.shadow.common.IHostCaller;
import com.tencent.estvbc.shadow.common.PluginDataHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class HostCallerTest {
    /**
     * A WX entry activity of the game: the class the plugin names in wxEntryPath.
     */
    public static class WXEntryActivity extends Activity {
        /**
         * Static, and set only through setStartActClass. The last test reads it to see which class
         * the host passed on.
         */
        static Class<?> startActClass;

        public static void setStartActClass(Class<?> clazz) {
            startActClass = clazz;
        }
    }

    private EstvBackend backend;
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        Rig.openPanel(Robolectric.buildActivity(Activity.class).setup().get());
        // An account is signed in before each test, so the login call succeeds unless a test signs
        // out first.
        BroadcastLitePlugin.signIn("Nick", "https://img.example/nick.png");
    }

    @After
    public void tearDown() {
        // The broadcasting state lives in the shared holder singleton. It is put back here,
        // otherwise a started broadcast would carry into the next test.
        PluginDataHolder.getInstance().broadcastingState = BroadcastingState.UNBROADCASTED;
        backend.stop();
    }

    /**
     * Calls the host as the plugin does and returns the answer "code data".
     */
    private String call(String method, String params) {
        // All answers go into one shared list. Remembering its size first lets call wait for, and
        // return, only the answer to this call.
        int before = answers.size();
        PluginDataHolder.getInstance().hostCaller.callHostMethod(method, params,
                (code, data) -> answers.add(code + " " + data));
        Rig.await(() -> answers.size() > before);
        return answers.get(before);
    }

    /**
     * Asserts the "0 " success prefix, then parses the rest of the answer as a JSON object.
     */
    private static JSONObject data(String answer) throws Exception {
        assertEquals("0 ", answer.substring(0, 2));
        return new JSONObject(answer.substring(2));
    }

    @Test
    public void douyinInitAndLoginAnswerThePlugin() throws Exception {
        // Before init and login the plugin is told it is not authorized. After signing out, login
        // answers -1 with code 2 and a cancel prompt. After signing back in, a second login
        // succeeds and the flag becomes "1".
        assertEquals("0 {\"isAuthorized\":\"0\"}", call("douyinIsAuthorized", ""));
        assertEquals("0 ", call("douyinInit", ""));
        BroadcastLitePlugin.signIn(null, null);
        assertEquals("-1 {\"code\":2,\"prompts\":\"authorization cancelled\"}", call("douyinLogin", ""));
        BroadcastLitePlugin.signIn("Nick", "https://img.example/nick.png");
        assertEquals("0 ", call("douyinLogin", ""));
        assertEquals("0 {\"isAuthorized\":\"1\"}", call("douyinIsAuthorized", ""));
    }

    @Test
    public void tokenAndAccountCallsAnswerFromTheSignedInAccount() throws Exception {
        call("douyinInit", "");
        call("douyinLogin", "");
        JSONObject token = data(call("douyinGetAccessToken", ""));
        JSONObject info = data(call("douyinGetAccountInfo", ""));
        assertEquals(0, info.getInt("status_code"));
        assertEquals("Nick", info.getString("nickname"));
        assertEquals("https://img.example/nick.png", info.getString("avatar_large"));
        JSONObject account = data(call("douyinGetAccountData", ""));
        // The account data must carry the same open id and access token as the token call.
        assertEquals(token.getString("open_id"), account.getString("openid"));
        assertEquals(token.getString("access_token"), account.getString("access_token"));
        assertEquals("Nick", account.getString("nickname"));
        JSONObject refreshed = data(call("douyinRefreshAccessToken", ""));
        // Refreshing gives a new access token but keeps the open id.
        assertNotEquals(token.getString("access_token"), refreshed.getString("access_token"));
        assertEquals(token.getString("open_id"), refreshed.getString("open_id"));
    }

    @Test
    public void afterQuitLoginRefreshAndAccountDataFail() throws Exception {
        call("douyinInit", "");
        call("douyinLogin", "");
        // The callback is null because no answer is awaited. The calls that follow show that the
        // quit took effect.
        PluginDataHolder.getInstance().hostCaller.callHostMethod("douyinQuitLogin", "", null);
        assertEquals("0 {\"isAuthorized\":\"0\"}", call("douyinIsAuthorized", ""));
        // After quitting, the token call still answers 0 but with an empty object, while refresh
        // and account data both answer -1.
        assertEquals("0 {}", call("douyinGetAccessToken", ""));
        assertEquals("-1 {\"code\":4019002,\"msg\":\"user unauthorized\"}", call("douyinRefreshAccessToken", ""));
        assertEquals("-1 ", call("douyinGetAccountData", ""));
    }

    @Test
    public void aBroadcastStartedForThePluginReachesItsGameNotifyAndIsTurnedOff() throws Exception {
        call("douyinInit", "");
        call("douyinLogin", "");
        // The banner switch "1" comes back in the notification's extraParams as
        // enable_banner_setting.
        PluginDataHolder.getInstance().hostCaller.callHostMethod("douyinStartBroadcast",
                "{\"kaibo_douyin_banner\":\"1\",\"kaibo_text_switch\":\"0\"}", null);
        // Rig.await polls BroadcastLitePlugin.startLive until it holds.
        Rig.await(BroadcastLitePlugin::startLive);
        // The first notification sent to the plugin under this method name describes the new room
        // with type code 0 and status code 0.
        JSONObject created = new JSONObject(Rig.pluginCalls("startDouyinBroadcasting", 1).get(0));
        assertEquals(0, created.getInt("typeCode"));
        assertEquals(0, created.getInt("statusCode"));
        assertEquals("{\"enable_banner_setting\":\"1\"}", created.getString("extraParams"));
        assertEquals(BroadcastingState.BROADCASTING, PluginDataHolder.getInstance().broadcastingState);

        String roomId = created.getString("openRoomId");
        // A room id that does not match the live room answers status 1 with a "not live" prompt.
        // The broadcast stays on.
        assertEquals("0 {\"statusCode\":1,\"prompts\":\"room " + roomId + "x is not live\"}",
                call("douyinTurnOffBroadcast", "{\"roomId\":\"" + roomId + "x\"}"));
        assertEquals("0 {\"statusCode\":0,\"prompts\":\"ok\"}", call("douyinTurnOffBroadcast", "{\"roomId\":\"" + roomId + "\"}"));
        // Turning off the right room sends a second notification with type code 3 and returns the
        // holder's state to UNBROADCASTED.
        assertEquals(3, new JSONObject(Rig.pluginCalls("startDouyinBroadcasting", 2).get(1)).getInt("typeCode"));
        assertEquals(BroadcastingState.UNBROADCASTED, PluginDataHolder.getInstance().broadcastingState);
    }

    @Test
    public void theCallbackActivityIsHandedToTheGamesWxEntry() {
        IHostCaller host = PluginDataHolder.getInstance().hostCaller;
        // This first call names a class that does not exist. It must not throw, and it must not
        // keep the second call from reaching the test's entry activity.
        host.callHostMethod("setBroadcastingCallbackActivity", "{\"wxEntryPath\":\"no.such.WXEntryActivity\",\"callbackClazz\":\"android.app.Activity\"}", null);
        host.callHostMethod("setBroadcastingCallbackActivity", "{\"wxEntryPath\":\"" + WXEntryActivity.class.getName()
                + "\",\"callbackClazz\":\"android.app.Activity\"}", null);
        // The host handed the callbackClazz class to the entry class named by wxEntryPath.
        assertSame(Activity.class, WXEntryActivity.startActClass);
    }
}
