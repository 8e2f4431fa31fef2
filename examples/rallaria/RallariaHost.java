package rallaria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.rallaria.pandora.srp.RecorderHarness;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Does the game's part for the screen recorder: it starts the recorder on its activity with the
 * Unity listener, and prints every result the game's SRMessageReceiver gets. -Dalbum names the
 * gallery album (default "GameClips"); -Dpermission the permission to ask for (default
 * RECORD_AUDIO), answered as -Dgrant (default false).
 */
@RunWith(RobolectricTestRunner.class)
public class RallariaHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(RallariaHost.class).wasSuccessful() ? 0 : 1);
    }

    private static int printed;

    /** Prints what reached the game since the last call, after letting the main thread run. */
    static void printResults(long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        while (printed < UnityPlayer.messages.size()) {
            System.out.println("  game received " + UnityPlayer.messages.get(printed++)[2]);
        }
    }

    @Test
    public void run() throws Exception {
        base();
        recording();
    }

    /** A new game activity with the recorder started on it, results going to Unity. */
    static RecorderHarness startGame() {
        RecorderHarness.reset();
        RecorderHarness h = new RecorderHarness();
        h.controller = Robolectric.buildActivity(Activity.class).setup();
        h.activity = h.controller.get();
        UnityPlayer.currentActivity = h.activity;
        ScreenRecordAssistant.initScreenRecord(h.activity);
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        return h;
    }

    static void printFile(String label) throws Exception {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
        org.json.JSONObject info = new org.json.JSONObject(new org.json.JSONObject(last).getString("extraInfo"));
        File file = new File(info.has("dest") ? info.getString("dest") : info.getString("localVideoPath"));
        System.out.println("  " + label + " saved " + file + " (" + file.length() + " bytes)");
    }

    /** System capture with pause on background, render texture (OpenGL), surface, native recorder. */
    void recording() throws Exception {
        long seconds = Long.getLong("seconds", 3);
        System.out.println("== system screen capture, " + seconds + " s, paused while in the background");
        RecorderHarness h = startGame();
        RecorderHarness.config("IsSupportRecordPauseAndRestart=1");
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(true);
        h.allowScreenCapture();
        System.out.println("startRecorder() -> " + ScreenRecordAssistant.startRecorder() + "; the user allows the capture");
        printResults(100);
        h.answerConsent(true);
        printResults(500);
        System.out.println("the game goes to the background and comes back");
        h.controller.pause();
        printResults(300);
        h.controller.resume();
        printResults(seconds * 1000);
        System.out.println("stopRecorder()");
        ScreenRecordAssistant.stopRecorder();
        printResults(1000);
        printFile("system capture");

        System.out.println("== render texture (OpenGL), texture 5 of 64x64 drawn each frame");
        startGame();
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(5, 64, 64);
        ScreenRecordAssistant.setShareRenderContext();
        ScreenRecordAssistant.startRecorder();
        printResults(500);
        for (int i = 0; i < seconds * 30; i++) {
            ScreenRecordAssistant.onPostRender();
            Thread.sleep(33);
        }
        ScreenRecordAssistant.stopRecorder();
        printResults(1000);
        printFile("render texture");

        System.out.println("== surface source");
        startGame();
        ScreenRecordAssistant.setCaptureSource(2);
        ScreenRecordAssistant.startRecorder();
        printResults(seconds * 1000);
        ScreenRecordAssistant.stopRecorder();
        printResults(1000);
        printFile("surface");

        System.out.println("== native (high performance) recorder");
        RecorderHarness.reset();
        ScreenRecordAssistant.enableHighPerformance(true);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        h = new RecorderHarness();
        h.activity = game;
        h.allowScreenCapture();
        ScreenRecordAssistant.startRecorder();
        printResults(100);
        h.answerConsent(true);
        printResults(seconds * 1000);
        ScreenRecordAssistant.stopRecorder();
        printResults(1000);
        printFile("native recorder");
        System.out.println("  the native library was asked: " + ShadowScreenRecordMgr.calls);
    }

    void base() throws Exception {
        String album = System.getProperty("album", "GameClips");
        String permission = System.getProperty("permission", "RECORD_AUDIO");
        boolean grant = Boolean.parseBoolean(System.getProperty("grant", "false"));

        // The game's assets/record_config.cfg, and the system's media provider.
        RecorderHarness.reset();
        RecorderHarness.config("IsSupportGallery=1");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;

        System.out.println("initScreenRecord, setScreenRecordListener(-1)");
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        System.out.println("  SDK " + ScreenRecordAssistant.getSDKVersion() + ", device " + ScreenRecordAssistant.getDeviceInfo());
        System.out.println("  capture source " + ScreenRecordAssistant.getCaptureSource() + ", recording " + ScreenRecordAssistant.isRecording()
                + ", free disk " + ScreenRecordAssistant.getFreeDiskSpace() + " MB");
        ScreenRecordAssistant.setVideoQuality(3);
        ScreenRecordAssistant.setVideoBitrate(3, 500);
        ScreenRecordAssistant.setVideoBitrate(3, 6000000);
        ScreenRecordAssistant.setFrameRate(60);
        int[] size = ScreenRecordAssistant.getVideoQuality();
        System.out.println("  quality 3 gives " + size[0] + "x" + size[1] + ", dialog position " + ScreenRecordAssistant.getRecorderDialogPositionPercent());
        System.out.println("  licence: pxaSetSecretKey -> " + ScreenRecordAssistant.pxaSetSecretKey("key") + ", version \"" + ScreenRecordAssistant.pxaGetSdkVersion() + "\"");

        File video = new File(game.getExternalFilesDir("GameJoyRecorder"), "clip.mp4");
        File image = new File(game.getExternalFilesDir("GameJoyRecorder"), "cover.png");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[512]);
        }
        System.out.println("moveVideoToAlbum(11, " + album + ", " + video + ") and moveImageToAlbum(12, ...)");
        ScreenRecordAssistant.moveVideoToAlbum(11, album, video.getAbsolutePath());
        ScreenRecordAssistant.moveImageToAlbum(12, album, image.getAbsolutePath());
        printResults(500);

        String imageUri = new org.json.JSONObject(UnityPlayer.messages.get(printed - 1)[2]).getString("extraInfo");
        System.out.println("getFilePathFromUri(" + imageUri + ") -> " + ScreenRecordAssistant.getFilePathFromUri(imageUri));
        ComponentName share = new ComponentName("com.share.app", "com.share.app.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(share, filter);
        System.out.println("convertUri(13, " + imageUri + ", com.ngr.game.srp.fileprovider, com.share.app)");
        ScreenRecordAssistant.convertUri(13, imageUri, "com.ngr.game.srp.fileprovider", "com.share.app");
        printResults(0);

        System.out.println("checkSDKPermission(" + permission + ") -> " + ScreenRecordAssistant.checkSDKPermission(permission)
                + "; requestSDKPermission(1001, " + permission + ")");
        ScreenRecordAssistant.requestSDKPermission(1001, permission);
        printResults(100);
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        if (request != null) {
            System.out.println("  the system asked the user for " + String.join(",", request.requestedPermissions) + ", who answers " + (grant ? "allow" : "deny"));
            if (grant) shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ScreenRecordAssistant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        printResults(100);
    }
}
