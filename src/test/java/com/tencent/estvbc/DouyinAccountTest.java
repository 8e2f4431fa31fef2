/*
 * Checks the Douyin account answers that the game receives through Unity as type "4" messages once
 * the panel is open. BroadcastLitePlugin.signIn sets what the next sign-in yields, and
 * tokenLifetimeMs sets how long an issued token lasts. The tests set both before asking.
 * reAuthGetDouyinAccountData signs in, while getDouyinAccountData reuses the account from an
 * earlier sign-in and refreshes an expired token.
 */
package com.tencent.estvbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.byted.broadcast.lite.BroadcastLitePlugin;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class DouyinAccountTest {
    private EstvBackend backend;
    private Activity activity;

    /**
     * Opening the panel inits the SDK, which messages Unity; clearing afterwards leaves only
     * account answers for accountMessage.
     */
    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rig.openPanel(activity);
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // Puts back the two-hour token lifetime (7,200,000 ms), since tests change this static.
        BroadcastLitePlugin.tokenLifetimeMs = 2 * 60 * 60 * 1000L;
        backend.stop();
    }

    /**
     * The data of the next type-4 message the game gets.
     */
    private static JSONObject accountMessage() throws Exception {
        // Waits up to 20 s, then takes the oldest message off the list so that successive calls
        // read answers in order; element 2 holds the JSON.
        Rig.await(() -> !UnityPlayer.messages.isEmpty());
        JSONObject message = new JSONObject(UnityPlayer.messages.remove(0)[2]);
        assertEquals("4", message.getString("type"));
        return new JSONObject(message.getString("data"));
    }

    @Test
    public void reAuthorizingSignsInAndTheAccountIsThenAtHand() throws Exception {
        BroadcastLitePlugin.signIn("Nick", "https://img.example/nick.png");
        BcSDKFacade.reAuthGetDouyinAccountData(activity);
        JSONObject data = accountMessage();
        assertEquals("reAuthGetDouyinAccountData", data.getString("type"));
        assertEquals("1", data.getString("status"));
        assertEquals("Nick", data.getString("nickname"));
        assertEquals("https://img.example/nick.png", data.getString("avatar"));

        BcSDKFacade.getDouyinAccountData(activity);
        JSONObject again = accountMessage();
        assertEquals("getDouyinAccountData", again.getString("type"));
        // With no new sign-in, the same openid and access token come back.
        assertEquals(data.getString("openid"), again.getString("openid"));
        assertEquals(data.getString("access_token"), again.getString("access_token"));
    }

    @Test
    public void aCancelledSignInIsErrorThreeAndNoSignInIsErrorFour() throws Exception {
        // A sign-in with null nickname and avatar counts as cancelled and is answered with status
        // "0" and error_code 3; asking afterwards with no account gives error_code 4.
        BroadcastLitePlugin.signIn(null, null);
        BcSDKFacade.reAuthGetDouyinAccountData(activity);
        JSONObject data = accountMessage();
        assertEquals("0", data.getString("status"));
        assertEquals(3, data.getInt("error_code"));

        BcSDKFacade.getDouyinAccountData(activity);
        assertEquals(4, accountMessage().getInt("error_code"));
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheAccountIsSent() throws Exception {
        // A lifetime of -1 ms makes the issued token already expired, so the next request must
        // refresh it and send a new token with status "1".
        BroadcastLitePlugin.tokenLifetimeMs = -1;
        BroadcastLitePlugin.signIn("Nick", "https://img.example/nick.png");
        BcSDKFacade.reAuthGetDouyinAccountData(activity);
        String signedInToken = accountMessage().getString("access_token");
        BcSDKFacade.getDouyinAccountData(activity);
        JSONObject data = accountMessage();
        assertEquals("1", data.getString("status"));
        assertNotEquals(signedInToken, data.getString("access_token"));
    }

    @Test
    public void withTheSdkUnavailableTheAnswerIsErrorOne() throws Exception {
        // adultType "1" makes the SDK unavailable, so the answer is status "0" with error_code 1.
        BcSDKFacade.updateStartParams("{\"adultType\":\"1\"}");
        BcSDKFacade.getDouyinAccountData(activity);
        JSONObject data = accountMessage();
        assertEquals("0", data.getString("status"));
        assertEquals(1, data.getInt("error_code"));
    }
}
