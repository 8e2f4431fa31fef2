package com.tencent.estvbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.manager.gamecaller.AndroidCaller;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.MSDKUtil;
import com.tencent.estvbc.utils.SPUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import estvbc.EstvBackend;
import estvbc.ShadowCocosCreatorGameCaller;
import estvbc.ShadowCocosGameCaller;
import estvbc.ShadowUE4GameCaller;

@RunWith(RobolectricTestRunner.class)
public class BcSDKFacadeTest {
    private EstvBackend backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = Rig.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AndroidCaller.getInstance().setCallBack(null);
        backend.stop();
    }

    private static JSONObject error(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        assertEquals("3", json.getString("type"));
        assertEquals("0", json.getString("data"));
        return new JSONObject(json.getString("msg"));
    }

    private List<EstvBackend.Request> auths() {
        return backend.requests("/v1/core/auth");
    }

    @Test
    public void initRunsTheWholeFlowAndTellsTheGameAndTheAndroidListener() throws Exception {
        List<String> heard = new ArrayList<>();
        AndroidCaller.getInstance().setCallBack(heard::add);
        String message = Rig.init(activity, Rig.PARAMS, 1);
        JSONObject json = new JSONObject(message);
        assertEquals("3", json.getString("type"));
        assertEquals("1", json.getString("data"));
        assertTrue(new File(json.getString("libraryDir")).isDirectory());
        assertEquals("Obj", UnityPlayer.messages.get(0)[0]);
        assertEquals("callbackMethod", UnityPlayer.messages.get(0)[1]);
        assertEquals(List.of(message), heard);
        assertEquals("p1", PluginDataHolder.getInstance().broadcastingProductId);
        assertEquals("kb_o", PluginDataHolder.getInstance().kaiboOpenID);
        assertEquals("api-f.example", auths().get(0).host);
        assertEquals("kb_o", backend.requests("/v1/tvservice/get_tab_list").get(0).query.get("openid"));
    }

    @Test
    public void aClosedBroadcastSwitchFailsInitWithItsCode() throws Exception {
        backend.config.put("kaibo_switch", "0");
        assertEquals("4", error(Rig.init(activity, Rig.PARAMS, 1)).getString("errorCode"));
        assertFalse(BcSDKFacade.available());
    }

    @Test
    public void aRequestSignedWithAnotherKeyIsRejected() throws Exception {
        assertEquals("3", error(Rig.init(activity, Rig.PARAMS.replace("\"k\"", "\"other\""), 1)).getString("errorCode"));
        assertTrue(backend.requests("/v1/tvservice/get_tab_list").isEmpty());
    }

    @Test
    public void anUnreachableBackEndFailsTheAuthStep() throws Exception {
        backend.stop();
        assertEquals("3", error(Rig.init(activity, Rig.PARAMS, 1)).getString("errorCode"));
    }

    @Test
    public void aMachineWhosePrimaryAbiIsNotArm64FailsThePlatformCheck() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        assertEquals("1", error(Rig.init(activity, Rig.PARAMS, 1)).getString("errorCode"));
        assertTrue(auths().isEmpty());
    }

    @Test
    public void aRepeatedInitAnswersAgainAndAnotherUserRunsItAgain() throws Exception {
        Rig.init(activity, Rig.PARAMS, 1);
        assertEquals("1", new JSONObject(Rig.init(activity, Rig.PARAMS, 1)).getString("data"));
        assertEquals(1, auths().size());
        assertEquals("1", new JSONObject(Rig.init(activity, Rig.PARAMS.replace("\"o\"", "\"o2\""), 1)).getString("data"));
        assertEquals(2, auths().size());
        assertEquals("o2", auths().get(1).query.get("openid"));
    }

    @Test
    public void availabilityNeedsInitAndAnAdultAsTheGameLastSaid() throws Exception {
        assertFalse(BcSDKFacade.available());
        Rig.init(activity, Rig.PARAMS, 1);
        assertTrue(BcSDKFacade.available());
        BcSDKFacade.updateStartParams("{\"adultType\":\"1\"}");
        assertFalse(BcSDKFacade.available());
        BcSDKFacade.updateStartParams("{\"adultType\":\"\",\"nickName\":\"n\"}");
        assertFalse(BcSDKFacade.available());
        assertEquals("n", PluginDataHolder.getInstance().initParam.nickName);
    }

    @Test
    public void eachEngineCallerDeliversTheInitResult() throws Exception {
        int[] engines = {2, 4, 5};
        List<List<String>> received = List.of(ShadowUE4GameCaller.received, ShadowCocosGameCaller.received,
                ShadowCocosCreatorGameCaller.received);
        for (int i = 0; i < engines.length; i++) {
            Rig.init(activity, Rig.PARAMS.replace("\"u\"", "\"u" + i + "\""), engines[i]);
            assertEquals(1, received.get(i).size());
            assertTrue(received.get(i).get(0), received.get(i).get(0).startsWith("7:{\"type\":\"3\",\"data\":\"1\""));
        }
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void aTypeNinetyNineMessageIsKeptForTheNextInitInsteadOfSent() throws Exception {
        Rig.init(activity, Rig.PARAMS, 1);
        PluginDataHolder.getInstance().gameCaller.call("{\"type\":\"99\",\"data\":\"{\\\"Debug\\\":true,\\\"environment\\\":1}\"}");
        File debugFile = new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME);
        assertTrue(debugFile.isFile());
        assertEquals(1, UnityPlayer.messages.size());
        Rig.init(activity, Rig.PARAMS.replace("\"u\"", "\"u2\""), 1);
        assertEquals("api-b.example", auths().get(1).host);
        assertFalse(debugFile.exists());
    }

    @Test
    public void theDebugConfigOfTheFileProviderOverridesEnvironmentAndOpenId() throws Exception {
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://com.ngr.game.fileprovider/cfg/estvbc-cfg.txt"),
                () -> new ByteArrayInputStream("{\"Debug\":true,\"environment\":1,\"customOpenid\":\"dbg\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("1", new JSONObject(Rig.init(activity, Rig.PARAMS, 1)).getString("data"));
        assertEquals("api-b.example", auths().get(0).host);
        assertEquals("dbg", auths().get(0).query.get("openid"));
        assertEquals(1, PluginDataHolder.getInstance().commonInfo.envId);
    }

    @Test
    public void theGameSetMsdkParamIsSentWhenNoMsdkIsThere() throws Exception {
        MSDKUtil.setMsdkParam("x=1");
        try {
            Rig.init(activity, Rig.PARAMS, 1);
        } finally {
            MSDKUtil.setMsdkParam("testuser");
        }
        assertEquals("x=1", new JSONObject(auths().get(0).body).getString("msdk_params"));
    }

    @Test
    public void theDeprecatedUnityDemoSettingChangesNothing() {
        BcSDKFacade.initUnityDemoSetting(activity, "");
        assertFalse(BcSDKFacade.available());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void aNewerPublishedPluginIsDownloadedAndUsed() throws Exception {
        byte[] plugin = zip("config.json", "{\"version\":2}");
        backend.publish("android_broadcasting_plugin_update_cfg", "p2.zip", plugin, 2);
        assertEquals("1", new JSONObject(Rig.init(activity, Rig.PARAMS, 1)).getString("data"));
        assertEquals(2, InitData.getInstance().pluginVersion);
        assertEquals("2", PluginDataHolder.getInstance().commonInfo.pluginVersion);
    }

    @Test
    public void aDownloadWhoseHashDiffersIsNotUsed() throws Exception {
        backend.publish("android_broadcasting_plugin_update_cfg", "p2.zip", zip("config.json", "{\"version\":2}"), 2);
        JSONObject cfg = new JSONObject(backend.config.get("android_broadcasting_plugin_update_cfg"));
        backend.config.put("android_broadcasting_plugin_update_cfg", cfg.put("hash", new StringBuilder(cfg.getString("hash")).reverse()).toString());
        assertEquals("1", new JSONObject(Rig.init(activity, Rig.PARAMS, 1)).getString("data"));
        assertEquals(1, backend.requests("/files/p2.zip").size());
        assertEquals(1, InitData.getInstance().pluginVersion);
    }

    private static byte[] zip(String entry, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
