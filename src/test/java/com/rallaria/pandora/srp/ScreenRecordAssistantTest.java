/*
 * Tests the static ScreenRecordAssistant entry points one call at a time. setUp gives each test a
 * fresh harness: process-wide statics are reset, the config is empty, and a new game activity is
 * set up with a listener that queues every result as "(eventID, errorCode, extraInfo)". A test
 * calls the assistant and then either reads settings or state back at once, or waits on that queue
 * with h.await, which runs the main looper while it polls. Shadow classes record the Unity
 * messages, native listener results and SDK calls so they can be checked.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.record.ScreenRecordManager;
import com.rallaria.pandora.srp.util.PathUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import media.MediaStoreProvider;
import rallaria.ShadowMMCodecSdk;
import rallaria.ShadowScreenRecordAssistant;

/**
 * The Robolectric sandbox keeps static fields from one test to the next, so setUp has to reset
 * them through the harness before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest {
    /**
     * Made fresh for each test; its results queue holds each result the assistant delivered to the
     * game's listener.
     */
    private RecorderHarness h;

    @Before
    public void setUp() {
        // start calls config() with no lines, which marks DefaultSettings as initialised with
        // empty properties so record_config.cfg is not read; then it calls initScreenRecord on a
        // new activity.
        h = RecorderHarness.start();
    }

    @Test
    public void initPicksTheSystemRecorderAndReportsTheDevice() throws Exception {
        // With the empty config, init picks the system ScreenRecordManager; RecordingTest shows
        // enableHighPerformance(true) before init picking ScreenRecordMgr instead.
        assertTrue(ScreenRecordAssistant.mScreenRecordMgr instanceof ScreenRecordManager);
        // The default capture source is 0; RecordingTest switches to 1 (render texture) and 2
        // (surface).
        assertEquals(0, ScreenRecordAssistant.getCaptureSource());
        // getDeviceInfo returns a JSON object whose SdkVersion matches getSDKVersion.
        assertEquals("6.9.7", new JSONObject(ScreenRecordAssistant.getDeviceInfo()).getString("SdkVersion"));
        assertEquals("6.9.7", ScreenRecordAssistant.getSDKVersion());
    }

    @Test
    public void resultsReachUnityOrTheNativeListener() throws Exception {
        // The earlier Unity messages are cleared so that index 0 is the message this dispatch
        // produces.
        UnityPlayer.messages.clear();
        // A listener handle of -1 sends results to Unity, and each message is recorded as
        // [receiver object, method, JSON payload].
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(4, 0, "");
        String[] message = UnityPlayer.messages.get(0);
        assertEquals("SRMessageReceiver", message[0]);
        assertEquals("onRecordResult", message[1]);
        JSONObject json = new JSONObject(message[2]);
        assertEquals(4, json.getInt("eventID"));
        assertEquals(0, json.getInt("errorCode"));

        // Any other handle, here 77, sends results to the native listener, which the shadow logs
        // as "listener <handle>: (event, code, info)".
        ShadowScreenRecordAssistant.results.clear();
        ScreenRecordAssistant.setScreenRecordListener(77L);
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(7, 0, "1");
        assertEquals("listener 77: (7, 0, 1)", ShadowScreenRecordAssistant.results.get(0));
    }

    /**
     * Unlike the other tests, this one reads the packaged file, because a new DefaultSettings
     * instance does not carry the empty properties that config() set on the shared instance.
     */
    @Test
    public void theShippedConfigTurnsOnPauseGalleryAndInGameAudioWithBgm() {
        DefaultSettings shipped = new DefaultSettings(); // loads record_config.cfg, as a new process does
        assertTrue(shipped.getSupportInterrupt());
        assertTrue(shipped.getSupportGallery());
        assertTrue(shipped.getSupportMusicInGame());
        assertEquals("Wwise", shipped.getMusicEngineInGame());
        assertEquals(1, shipped.getBGMAudioCount(0));
    }

    @Test
    public void aListenerSetBeforeInitIsIgnored() {
        // reset without initScreenRecord leaves mScreenRecordMgr null, so each of the following
        // calls returns its no-recorder answer instead of failing.
        RecorderHarness.reset();
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        assertNull(ScreenRecordAssistant.mScreenRecordMgr);
        // With no recorder: fd -1, an empty path, -17 for the permission check, and -1/-1 for the
        // dialog position.
        assertEquals(-1, ScreenRecordAssistant.getFdFromUri("content://media/external/video/media/1"));
        assertEquals("", ScreenRecordAssistant.getFilePathFromUri("content://media/external/video/media/1"));
        assertEquals(-17, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        assertEquals("{\"x\":-1, \"y\": -1}", ScreenRecordAssistant.getRecorderDialogPositionPercent());
    }

    @Test
    public void aGrantedPermissionIsReportedAtOnce() throws Exception {
        // Once the permission is granted, the check gives 0 and the request reports straight away
        // through the listener, echoing the caller's id 1001 as the event ID.
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(1001, "RECORD_AUDIO");
        assertEquals("(1001, 0, {\"permission\" :RECORD_AUDIO, \"isGrant\": true })", h.await("(1001"));
    }

    @Test
    public void aDeniedPermissionIsAskedForAndItsAnswerReported() throws Exception {
        assertEquals(-17, ScreenRecordAssistant.checkSDKPermission("RECORD_AUDIO"));
        ScreenRecordAssistant.requestSDKPermission(1001, "RECORD_AUDIO");
        // The permission request is posted to the main looper, so it has to run before
        // ShadowActivity has recorded it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(h.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The system's answer is forwarded with the request code the recorder chose, as the game
        // activity would forward it.
        ScreenRecordAssistant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial uses -17, the same code checkSDKPermission gives for a permission that is not
        // held.
        assertEquals("(1001, -17, {\"permission\" :RECORD_AUDIO, \"isGrant\": false })", h.await("(1001"));
        // A second delivery of the same answer reaches no one.
        ScreenRecordAssistant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs anything the second delivery posted. await already took the first result, so any
        // new entry would come from the repeat.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(h.results.isEmpty());
    }

    @Test
    public void savingToTheGalleryFollowsTheConfig() throws Exception {
        // A 3-byte file, so that the copy's length can be compared afterwards.
        File video = new File(h.activity.getExternalFilesDir(null), "saved.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        // With gallery support off (empty config), the call still reports success, but the extra
        // info is the method name, not a media URI.
        ScreenRecordAssistant.moveVideoToAlbum(7, "Game", video.getAbsolutePath());
        assertEquals("(7, 0, moveVideoToAlbum)", h.await("(7"));

        // Turning on IsSupportGallery and registering a MediaStore provider makes the result carry
        // the new item's content URI.
        RecorderHarness.config("IsSupportGallery=1");
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ScreenRecordAssistant.moveVideoToAlbum(7, "Game", video.getAbsolutePath());
        String saved = h.await("(7");
        assertTrue(saved, saved.startsWith("(7, 0, content://media/external/video/media/"));
        String uri = saved.substring("(7, 0, ".length(), saved.length() - 1);
        File copy = new File(ScreenRecordAssistant.getFilePathFromUri(uri));
        // The copy is stored in a folder named after the album argument and keeps all 3 bytes.
        assertEquals("Game", copy.getParentFile().getName());
        assertEquals(3, copy.length());

        // A source image that does not exist gives -911, with the path echoed as the extra info.
        ScreenRecordAssistant.moveImageToAlbum(7, "Game", "/missing/cover.png");
        assertEquals("(7, -911, /missing/cover.png)", h.await("(7"));
    }

    @Test
    public void galleryAccessByUriAndDelete() throws Exception {
        RecorderHarness.config("IsSupportGallery=1");
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File video = new File(h.activity.getExternalFilesDir(null), "clip.mp4");
        new FileOutputStream(video).close();
        // addFile registers the file with the test MediaStore provider and returns the URI the
        // assistant resolves below.
        Uri uri = media.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

        assertEquals(video.getAbsolutePath(), ScreenRecordAssistant.getFilePathFromUri(uri.toString()));
        // A URI that resolves gives a positive descriptor; after the delete the same URI gives -1.
        assertTrue(ScreenRecordAssistant.getFdFromUri(uri.toString()) > 0);
        ScreenRecordAssistant.deleteVideoByAlbum(8, "album", uri.toString());
        assertEquals("(8, 0, deleteVideoByAlbum)", h.await("(8"));
        assertFalse(video.exists());
        assertEquals(-1, ScreenRecordAssistant.getFdFromUri(uri.toString()));
        // Deleting an item that is already gone reports -1 with the method name.
        ScreenRecordAssistant.deleteVideoByAlbum(8, "album", uri.toString());
        assertEquals("(8, -1, deleteVideoByAlbum)", h.await("(8"));
    }

    @Test
    public void convertUriSharesAFileProviderUriWithOnePackage() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        File image = new File(h.activity.getExternalFilesDir(null), "cover.png");
        new FileOutputStream(image).close();
        Uri uri = media.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The caller supplies the FileProvider authority, and the shared URI is built under it
        // with an external_files path.
        String authority = "com.ngr.game.srp.fileprovider";

        // An image ID the provider doesn't know fails with -20 before the package is checked.
        ScreenRecordAssistant.convertUri(9, "content://media/external/images/media/999", authority, "com.share.app");
        assertEquals("(9, -20, Get Media Path from Uri FAIL)", h.await("(9"));

        // A known image still fails with -20 while the target package has no activity registered.
        ScreenRecordAssistant.convertUri(9, uri.toString(), authority, "com.share.app");
        assertEquals("(9, -20, Not Supported packageName)", h.await("(9"));

        ComponentName share = new ComponentName("com.share.app", "com.share.app.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(h.activity.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(h.activity.getPackageManager()).addIntentFilterForActivity(share, filter);
        ScreenRecordAssistant.convertUri(9, uri.toString(), authority, "com.share.app");
        assertEquals("(9, 0, content://" + authority + "/external_files/cover.png)", h.await("(9"));
    }

    @Test
    public void settingsKeepTheirRanges() {
        // A value out of range gives the level a constant (MID_BITRATE for level 2, HIGH_BITRATE
        // for level 3), while 3,000,000 is stored as given.
        ScreenRecordAssistant.setVideoBitrate(2, 500);
        assertEquals(MediaInfo.MID_BITRATE, MediaInfo.getBitRate(2));
        ScreenRecordAssistant.setVideoBitrate(2, 3000000);
        assertEquals(3000000, MediaInfo.getBitRate(2));
        ScreenRecordAssistant.setVideoBitrate(3, 20000001);
        assertEquals(MediaInfo.HIGH_BITRATE, MediaInfo.getBitRate(3));

        // Both 24 and 121 are rejected, so after these two calls the key is still unset and the
        // default -1 is returned.
        ScreenRecordAssistant.setFrameRate(24);
        ScreenRecordAssistant.setFrameRate(121);
        assertEquals(-1, UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, -1));
        ScreenRecordAssistant.setFrameRate(60);
        assertEquals(60, UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, -1));

        // setVideoQuality(2, 9) stores nothing under the raw key 101102, while
        // setVideoResolution(2, 480) stores 480 there.
        ScreenRecordAssistant.setVideoQuality(2, 9);
        assertEquals(-1, UserSettings.getInt(101102, -1));
        ScreenRecordAssistant.setVideoResolution(2, 480);
        assertEquals(480, UserSettings.getInt(101102, -1));

        // A compression of 0 is raised to 0.1.
        ScreenRecordAssistant.setCoverCompression(0f);
        assertEquals(0.1f, UserSettings.getFloat(UserSettings.KEY_COVER_COMPRESSION, 0), 0f);
        // An X scale of -1 becomes 1.0, and the Y scale of 2 is kept.
        ScreenRecordAssistant.scaleRecorderDialog(-1, 2);
        assertEquals(1.0f, UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_X, 0), 0f);
        assertEquals(2.0f, UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, 0), 0f);

        ScreenRecordAssistant.setUseScreenMaxSize(false);
        // Checks that enabling the media-key profile does not change the max-size flag set just
        // before it.
        ScreenRecordAssistant.enableMediaKeyProfile(true);
        assertFalse(UserSettings.getBoolean(UserSettings.KEY_USE_SCREEN_MAX_SIZE, true));
    }

    @Test
    public void theFrameLimiterDropsAFrameThatFollowsAPassedOneTooSoon() {
        // The first call records a starting time. At 30 fps the frame interval is about 33 ms, so
        // after 40 ms a frame passes, and a frame straight after it is dropped.
        ScreenRecordAssistant.isNeedToDropFrame(30);
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(30));
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(30));
    }

    @Test
    public void videoQualityIsAMultipleOfFourWithTheLongSideAcross() {
        // The long side stays horizontal and the short side becomes 720. The expected 1556 matches
        // 2341 × 720 / 1081 ≈ 1559.2 rounded down to a multiple of 4.
        ScreenRecordAssistant.setScreenResolution(2341, 1081);
        int[] size = ScreenRecordAssistant.getVideoQuality();
        assertEquals(0, size[0] % 4);
        assertEquals(0, size[1] % 4);
        assertEquals(720, size[1]);
        assertEquals(1556, size[0]);
    }

    @Test
    public void recordingStartsOnlyWithTheStartResult() throws Exception {
        // From idle, the first toggle accepts a start and a second toggle while that start is
        // pending refuses it. isRecording stays false until event 1 arrives with code 1002.
        assertTrue(RecorderTypeMgr.toggleVideoStart());
        assertFalse(ScreenRecordAssistant.isRecording());
        assertFalse(RecorderTypeMgr.toggleVideoStart());
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(1, 1002, "{}");
        assertTrue(ScreenRecordAssistant.isRecording());
        // An end result (event 2, code -18) stops the recording, so a new start is accepted again.
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(2, -18, "");
        assertFalse(ScreenRecordAssistant.isRecording());
        assertTrue(RecorderTypeMgr.toggleVideoStart());
        // A failed start result (-15) puts the status back to TYPE_RECORD_IDLE.
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(1, -15, "");
        assertEquals(RecorderTypeMgr.TYPE_RECORD_IDLE, RecorderTypeMgr.mCurVideoStatus);
    }

    @Test
    public void cleanWorkFoldersEmptiesTheRecordingFolders() throws Exception {
        // One file goes in the folder for (1, true) and one in the folder for (4, false); only the
        // first should be removed by cleanWorkFolders(0).
        File moment = new File(PathUtil.getVideoPathDir(1, true), "a.mp4");
        File kept = new File(PathUtil.getVideoPathDir(4, false), "b.mp4");
        new FileOutputStream(moment).close();
        new FileOutputStream(kept).close();
        ScreenRecordAssistant.cleanWorkFolders(0);
        assertFalse(moment.exists());
        assertTrue(kept.exists());
        // The folder for (1, false) is still there as a directory after cleaning.
        assertTrue(new File(PathUtil.getVideoPathDir(1, false)).isDirectory());
    }

    @Test
    public void licenceCallsKeepTheirBuildAnswers() {
        // pxaSetSecretKey returns 1 for any key, pxaGetSdkVersion returns an empty string, and
        // pxaLogout returns nothing.
        assertEquals(1, ScreenRecordAssistant.pxaSetSecretKey("any"));
        assertEquals("", ScreenRecordAssistant.pxaGetSdkVersion());
        ScreenRecordAssistant.pxaLogout();
        assertTrue(ScreenRecordAssistant.getFreeDiskSpace() >= 0);
        // The logger level is passed on to the codec SDK, whose shadow stores the last value.
        ScreenRecordAssistant.setLoggerLevel(2);
        assertEquals(2, ShadowMMCodecSdk.logLevel);
    }
}
