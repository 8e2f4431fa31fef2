/*
 * Plays the game's side of the screen recorder under Robolectric, starting the recorder on an
 * activity whose results go to UnityPlayer.messages. The main test runs base, then recording, then
 * edit, and the saved file from recording is the input that edit clips and merges. A second test,
 * with native graphics, drives the float record button and console and draws them to PNGs.
 * startGame resets the recorder and sets UnityPlayer.currentActivity before each part.
 * printResults advances the main looper for a given time and prints only the messages added since
 * its last call, which the static printed index tracks.
 */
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

import media.MediaStoreProvider;

/**
 * Does the game's part for the screen recorder: it starts the recorder on its activity with the
 * Unity listener, and prints every result the game's SRMessageReceiver gets. The recorder's
 * settings are the shipped record_config.cfg's. -Dalbum names the
 * gallery album (default "GameClips"); -Dpermission the permission to ask for (default
 * RECORD_AUDIO), answered as -Dgrant (default false).
 */
@RunWith(RobolectricTestRunner.class)
public class RallariaHost {
    public static void main(String[] args) {
        // JUnitCore runs the tests from main; the exit code is 0 only when every test passed.
        System.exit(JUnitCore.runClasses(RallariaHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Index of the next UnityPlayer message not yet printed; it is shared by all printResults
     * calls, so each message is printed once.
     */
    private static int printed;

    /** Prints what reached the game since the last call, after letting the main thread run. */
    static void printResults(long waitMs) throws InterruptedException {
        // The loop is a do-while, so even printResults(0) idles the main looper once. Each round
        // runs queued work and then sleeps 20 ms, so background threads can post more work before
        // the time runs out.
        long end = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        while (printed < UnityPlayer.messages.size()) {
            // Element 2 of each message is the payload; earlier elements are not printed.
            System.out.println("  game received " + UnityPlayer.messages.get(printed++)[2]);
        }
    }

    @Test
    public void run() throws Exception {
        // The order matters: recording returns the native recorder's saved path, and edit works on
        // that file.
        base();
        String recording = recording();
        edit(recording);
    }

    /** The float record button and the console, drawn as pictures. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void screens() throws Exception {
        floatButton();
    }

    /** Draws the window of a float panel (or any view) as the user would see it, into target/. */
    static void picture(android.view.View view, String name) throws Exception {
        // AT_MOST with 1080x1920 lets the view take its own size up to a phone-sized screen, and
        // layout then uses the measured size.
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.AT_MOST),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Math.max(1, ...) keeps createBitmap from getting a zero side, which it rejects, when a
        // view measures empty. The green fill shows through transparent parts of the window.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.rgb(40, 90, 60));
        view.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file.getAbsolutePath());
    }

    static android.view.View find(com.rallaria.pandora.srp.ui.component.FloatPanel panel, String id) {
        // The id is resolved by name through getIdentifier, so find works with a name string
        // instead of a compiled R field.
        return panel.getViewContainer().findViewById(panel.getContext().getResources().getIdentifier(id, "id", panel.getContext().getPackageName()));
    }

    /** Clip cut, cover, md5, info list and header/tail merge of the recording. */
    void edit(String recording) throws Exception {
        // -Dseconds defaults to 3, which makes the durations below 3000 ms.
        long seconds = Long.getLong("seconds", 3);
        System.out.println("== editing " + recording);
        startGame();
        // What the device's media parser would say of the files: duration, size and a frame.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(528, 360, android.graphics.Bitmap.Config.ARGB_8888);
        frame.eraseColor(android.graphics.Color.DKGRAY);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(recording);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "528");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        File dir = new File(recording).getParentFile();
        File moment = new File(dir, "moment.mp4");
        org.robolectric.shadows.util.DataSource momentSource = org.robolectric.shadows.util.DataSource.toDataSource(moment.getAbsolutePath());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(momentSource, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(momentSource, 0, frame);
        // Two cut ranges in milliseconds: with the default 3 s they are 0–3000 and 500–1000,
        // written into moment.mp4 next to the recording.
        String edits = "[{\"srcVideo\":\"" + recording + "\",\"destVideo\":\"" + moment + "\",\"timestamps\":[{\"start\":0,\"end\":"
                + seconds * 1000 + "},{\"start\":500,\"end\":1000}]}]";
        System.out.println("clipVideo(21, " + edits + ")");
        ScreenRecordAssistant.clipVideo(21, edits);
        printResults(1000);
        System.out.println("  the moment file has " + moment.length() + " bytes");
        String paths = "{\"paths\":[\"" + recording + "\"]}";
        System.out.println("generateVideoCover(22, " + paths + "), getVideoMd5(23, ...), getVideoInfo(24, ...)");
        ScreenRecordAssistant.generateVideoCover(22, paths);
        ScreenRecordAssistant.getVideoMd5(23, paths);
        ScreenRecordAssistant.getVideoInfo(24, paths);
        printResults(1000);

        File header = new File(dir, "header.mp4");
        // The header clip is 256 zero bytes, and MediaExtractor is told it has one AVC video track
        // at 528x360 with 256 bytes of sample data.
        try (FileOutputStream out = new FileOutputStream(header)) {
            out.write(new byte[256]);
        }
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(header.getAbsolutePath()),
                android.media.MediaFormat.createVideoFormat("video/avc", 528, 360), new byte[256]);
        File tail = new File(dir, "tail.png");
        try (FileOutputStream out = new FileOutputStream(tail)) {
            frame.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("videoMerge(25, recording, " + header.getName() + ", " + tail.getName() + ")");
        ScreenRecordAssistant.videoMerge(25, recording, header.getAbsolutePath(), tail.getAbsolutePath());
        printResults(2000);
        // The merged file is named merge_ plus the recording's name. Its size is printed next to
        // the sizes of the trans_header and trans_tail files found in the same folder.
        File merged = new File(dir, "merge_" + new File(recording).getName());
        System.out.println("  the merged file has " + merged.length() + " bytes: header clip " + new File(dir, "trans_header.mp4").length()
                + " + recording " + new File(recording).length() + " + image clip " + new File(dir, "trans_tail.mp4").length());
    }

    /** The float record button: shown, expanded, recording from it, stopped from it; and the console. */
    void floatButton() throws Exception {
        long seconds = Long.getLong("seconds", 3);
        System.out.println("== float record button");
        RecorderHarness h = startGame();
        // Screen capture is allowed up front, so tapping record goes through the consent path
        // answered below.
        h.allowScreenCapture();
        com.rallaria.pandora.srp.ui.SrpUIController ui = com.rallaria.pandora.srp.ui.SrpUIController.getInstance();
        System.out.println("showRecorderDialog(0.5, 0.5)");
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        printResults(300);
        picture(ui.getRecordDialog().getViewContainer(), "rallaria-float-button");
        System.out.println("the user taps the button, which expands");
        find(ui.getRecordDialog(), "record_layout").performClick();
        printResults(300);
        // The expanded panel is read from the controller's mExpandDialog field by reflection.
        com.rallaria.pandora.srp.ui.component.FloatPanel expand = org.robolectric.util.ReflectionHelpers.getField(ui, "mExpandDialog");
        picture(expand.getViewContainer(), "rallaria-float-expanded");
        System.out.println("the user taps UI control, then record, and allows the capture");
        find(expand, "btn_ui_control").performClick();
        find(expand, "btn_record").performClick();
        printResults(300);
        // Consent is answered after the record tap, and the recording then runs for the configured
        // seconds before the button is pictured in its recording state.
        h.answerConsent(true);
        printResults(seconds * 1000);
        picture(ui.getRecordDialog().getViewContainer(), "rallaria-float-recording");
        System.out.println("the user taps the button to stop");
        find(ui.getRecordDialog(), "record_layout").performClick();
        printResults(1500);
        // The status is read after the stop tap and 1.5 s of looper time, so it shows the dialog's
        // state once stopping has been handled.
        System.out.println("  dialog status " + ui.getRecordDialog().getStatus());
        System.out.println("showConsole()");
        ScreenRecordAssistant.showConsole();
        android.view.View console = org.robolectric.util.ReflectionHelpers.getField(ui, "mConsoleContainer");
        console.findViewById(com.rallaria.pandora.srp.R.id.btn_toggle).performClick();
        picture(console, "rallaria-console");
        console.findViewById(com.rallaria.pandora.srp.R.id.quality_high).performClick();
        // getInt's default of 2 is what prints if no quality was stored; after the quality_high
        // click the stored value shows instead.
        System.out.println("  quality_high checked: video quality setting is now " + com.rallaria.pandora.srp.cache.UserSettings.getInt(com.rallaria.pandora.srp.cache.UserSettings.KEY_QUALITY_FLAG, 2));
    }

    /** A new game activity with the recorder started on it, results going to Unity. */
    static RecorderHarness startGame() {
        // The recorder is reset first so each part starts from a fresh recorder.
        RecorderHarness.resetRecorder();
        RecorderHarness h = new RecorderHarness();
        h.controller = Robolectric.buildActivity(Activity.class).setup();
        h.activity = h.controller.get();
        // UnityPlayer.currentActivity is set before init so results sent to Unity have an
        // activity.
        UnityPlayer.currentActivity = h.activity;
        ScreenRecordAssistant.initScreenRecord(h.activity);
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        return h;
    }

    /**
     * Reads the latest Unity message, whose extraInfo is a JSON string of its own, and takes the
     * dest path or else localVideoPath. This throws if no message has arrived yet, because the
     * index becomes -1.
     */
    static String printFile(String label) throws Exception {
        String last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2];
        org.json.JSONObject info = new org.json.JSONObject(new org.json.JSONObject(last).getString("extraInfo"));
        File file = new File(info.has("dest") ? info.getString("dest") : info.getString("localVideoPath"));
        System.out.println("  " + label + " saved " + file + " (" + file.length() + " bytes)");
        return file.getAbsolutePath();
    }

    /** System capture with pause on background, render texture (OpenGL), surface, native recorder. */
    String recording() throws Exception {
        long seconds = Long.getLong("seconds", 3);
        System.out.println("== system screen capture, " + seconds + " s, in-game audio with BGM mixed in, paused while in the background");
        RecorderHarness h = startGame();
        // Lifecycle broadcasts, in-game audio and BGM mixing are all enabled before startRecorder,
        // so the recording takes them into account and pauses in the background.
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(true);
        ScreenRecordAssistant.enableInGameAudio(true);
        ScreenRecordAssistant.enableBgmMix(true);
        RecorderHarness.addAudioEncoder();
        // RECORD_AUDIO is granted before capture is allowed, so audio capture needs no prompt.
        shadowOf(h.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        h.allowScreenCapture();
        System.out.println("startRecorder() -> " + ScreenRecordAssistant.startRecorder() + "; the user allows the capture");
        printResults(100);
        h.answerConsent(true);
        printResults(500);
        System.out.println("the game goes to the background and comes back");
        // A pause and a resume of the activity with looper time in between exercise the
        // pause-while-in-background path.
        h.controller.pause();
        printResults(300);
        h.controller.resume();
        printResults(seconds * 1000);
        System.out.println("stopRecorder()");
        ScreenRecordAssistant.stopRecorder();
        printResults(1000);
        printFile("system capture");
        System.out.println("  the codec library was asked: " + ShadowMMCodecSdk.calls);
        // The PCM files listed come from the private VRecorder directory of the activity.
        for (File pcm : h.activity.getDir("VRecorder", android.content.Context.MODE_PRIVATE).listFiles()) {
            System.out.println("  the mix took in " + pcm.getName() + " (" + pcm.length() + " bytes of PCM)");
        }

        System.out.println("== render texture (OpenGL), texture 5 of 64x64 drawn each frame");
        startGame();
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(5, 64, 64);
        ScreenRecordAssistant.setShareRenderContext();
        ScreenRecordAssistant.startRecorder();
        printResults(500);
        // Calls onPostRender once every 33 ms, about 30 frames a second, so the default 3 s gives
        // 90 frames.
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
        // This part does not use startGame: high performance is enabled after the reset but before
        // initScreenRecord, and the harness gets the activity without a controller.
        RecorderHarness.resetRecorder();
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
        // The native recorder's file path is returned, and edit() uses it as the source recording.
        String saved = printFile("native recorder");
        System.out.println("  the native library was asked: " + ShadowScreenRecordMgr.calls);
        return saved;
    }

    void base() throws Exception {
        // The three system properties choose the album name, the permission requested, and whether
        // the user allows it.
        String album = System.getProperty("album", "GameClips");
        String permission = System.getProperty("permission", "RECORD_AUDIO");
        boolean grant = Boolean.parseBoolean(System.getProperty("grant", "false"));

        // The system's media provider.
        RecorderHarness.resetRecorder();
        // The media provider is registered under MediaStore.AUTHORITY so album moves can insert
        // into it.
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
        // Two bitrates are set for quality 3, and then the frame rate; getVideoQuality reports the
        // size quality 3 gives.
        ScreenRecordAssistant.setVideoBitrate(3, 6000000);
        ScreenRecordAssistant.setFrameRate(60);
        int[] size = ScreenRecordAssistant.getVideoQuality();
        System.out.println("  quality 3 gives " + size[0] + "x" + size[1] + ", dialog position " + ScreenRecordAssistant.getRecorderDialogPositionPercent());
        System.out.println("  licence: pxaSetSecretKey -> " + ScreenRecordAssistant.pxaSetSecretKey("key") + ", version \"" + ScreenRecordAssistant.pxaGetSdkVersion() + "\"");

        File video = new File(game.getExternalFilesDir("GameJoyRecorder"), "clip.mp4");
        File image = new File(game.getExternalFilesDir("GameJoyRecorder"), "cover.png");
        // The video and image are written as 4096 and 512 zero bytes into the recorder's external
        // files folder, so the album moves have real files to move.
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

        String imageUri = "";
        // Scans every message received so far; the last one with eventID 12 (the image move)
        // supplies the URI used below.
        for (String[] message : UnityPlayer.messages) {
            org.json.JSONObject json = new org.json.JSONObject(message[2]);
            if (json.getInt("eventID") == 12) imageUri = json.getString("extraInfo");
        }
        System.out.println("getFilePathFromUri(" + imageUri + ") -> " + ScreenRecordAssistant.getFilePathFromUri(imageUri));
        // A share app that accepts ACTION_SEND for any type is registered, so convertUri has a
        // target package that resolves.
        ComponentName share = new ComponentName("com.share.app", "com.share.app.Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(share, filter);
        System.out.println("convertUri(13, " + imageUri + ", com.ngr.game.srp.fileprovider, com.share.app)");
        ScreenRecordAssistant.convertUri(13, imageUri, "com.ngr.game.srp.fileprovider", "com.share.app");
        // printResults(0) still idles once, which delivers convertUri's result.
        printResults(0);

        System.out.println("checkSDKPermission(" + permission + ") -> " + ScreenRecordAssistant.checkSDKPermission(permission)
                + "; requestSDKPermission(1001, " + permission + ")");
        ScreenRecordAssistant.requestSDKPermission(1001, permission);
        printResults(100);
        // The request is null when no permission dialog was shown, for example when the permission
        // is already held, and then no answer is sent.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        if (request != null) {
            System.out.println("  the system asked the user for " + String.join(",", request.requestedPermissions) + ", who answers " + (grant ? "allow" : "deny"));
            // When -Dgrant is true, RECORD_AUDIO is granted before the result is delivered. The
            // result array holds a single entry, the grant or denial.
            if (grant) shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            ScreenRecordAssistant.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        printResults(100);
    }
}
