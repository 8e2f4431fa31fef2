package com.rallaria.pandora.srp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.util.SparseArray;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.record.GetScreenData;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.ui.SrpUIController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rallaria.Microphone;

/**
 * Test and example plumbing: puts the recorder's process-wide state back to a fresh start (the
 * sandbox keeps statics between tests), lets a test give record_config.cfg's settings in place of
 * the shipped file, starts the recorder on a new game activity and collects what the game's
 * listener receives.
 */
public class RecorderHarness {
    public final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    public Activity activity;
    public ActivityController<Activity> controller;

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's record_config.cfg, as "Key=value" lines. */
    public static void config(String... lines) {
        Properties properties = new Properties();
        for (String line : lines) {
            int eq = line.indexOf('=');
            properties.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        try {
            Field table = DefaultSettings.class.getDeclaredField("mAssetProperties");
            table.setAccessible(true);
            table.set(DefaultSettings.getInstance(), properties);
            Field init = DefaultSettings.class.getDeclaredField("isInit");
            init.setAccessible(true);
            init.set(DefaultSettings.getInstance(), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A fresh start with the settings a test gives (none until config is called). */
    public static void reset() {
        resetRecorder();
        config();
    }

    /** A fresh start that keeps the settings DefaultSettings has, such as the shipped file's. */
    public static void resetRecorder() {
        setStatic(ScreenRecordAssistant.class, "mMainActivity", null);
        setStatic(ScreenRecordAssistant.class, "mSRListener", null);
        setStatic(ScreenRecordAssistant.class, "mCurType", 6);
        setStatic(ScreenRecordAssistant.class, "mEnableActivityLayer", false);
        setStatic(ScreenRecordAssistant.class, "mIsActivityLifeCycleEnable", false);
        setStatic(ScreenRecordAssistant.class, "isResume", true);
        ScreenRecordAssistant.mScreenRecordMgr = null;
        RecorderTypeMgr.mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_IDLE;
        GetScreenData.dropFrame = false;
        setStatic(SrpUIController.class, "sInstance", null);
        setStatic(UserSettings.class, "mUserSettingCache", new SparseArray<Object>());
    }

    /** A fresh recorder on a new game activity, its results going to this harness. */
    public static RecorderHarness start() {
        reset();
        return startKeepingSettings();
    }

    /** As start, keeping the settings made since reset. */
    public static RecorderHarness startKeepingSettings() {
        RecorderHarness h = new RecorderHarness();
        h.controller = Robolectric.buildActivity(Activity.class).setup();
        h.activity = h.controller.get();
        ScreenRecordAssistant.initScreenRecord(h.activity);
        ScreenRecordAssistant.setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                h.results.add("(" + eventID + ", " + errorCode + ", " + extraInfo + ")");
            }
        });
        return h;
    }

    /**
     * Plays the system's part of screen capture: the consent activity exists, and binding the
     * recorder's service connects to a created ScreenRecordService. Returns that service.
     */
    public ScreenRecordService allowScreenCapture() {
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        return bindRecordService();
    }

    /** The system's part of binding the recorder's service: it connects to a created one. */
    public ScreenRecordService bindRecordService() {
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordService.class), service.onBind(null));
        return service;
    }

    /** The device's codec list offers an AAC encoder and its microphone speaks, so recordings get their audio track. */
    public static void addAudioEncoder() {
        ShadowAudioRecord.setSource(new Microphone());
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)).build())
                .build());
    }

    /** Answers the consent dialog the recorder opened, as the game activity forwards it. */
    public void answerConsent(boolean allow) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScreenRecordAssistant.onActivityResult(111, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? new Intent() : null);
    }

    /** The next result that starts with the prefix, such as "(7, 0", waiting up to 10 s. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            String r = results.poll(20, TimeUnit.MILLISECONDS);
            if (r != null && r.startsWith(prefix)) return r;
        }
        return null;
    }
}
