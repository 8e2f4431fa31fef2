/*
 * Runs whole recordings end to end: a test configures the recorder and plays the system's part
 * (consent activity, service binding, encoders), starts it and waits for the start result "(1,
 * 1002". It then stops and checks the end result "(2, 1000" and the file named in that result's
 * JSON. Recording work runs on real threads, so the helpers poll through reflection with time
 * limits: the service's elapsed seconds, the capture thread's state, and the length of the
 * temporary output file. Shadow classes log Vulkan, codec SDK and native manager calls into string
 * buffers that the tests search.
 */
package com.rallaria.pandora.srp.media.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.RecorderHarness;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import rallaria.ShadowMMCodecSdk;
import rallaria.ShadowScreenRecordMgr;
import rallaria.ShadowVulkanRTSdk;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Parses the JSON between the first '{' and the last '}' of the result text. For "(2, 1000,
     * {\"dest\":\"/a.mp4\"})" it returns "/a.mp4", and it falls back to localVideoPath when dest
     * is absent.
     */
    private static String dest(String result) throws Exception {
        JSONObject json = new JSONObject(result.substring(result.indexOf('{'), result.lastIndexOf('}') + 1));
        return json.has("dest") ? json.getString("dest") : json.getString("localVideoPath");
    }

    /** Records until the service has counted the 2 s minimum, then stops and returns the end result. */
    private static String recordAndStop(RecorderHarness h) throws Exception {
        // Polls every 20 ms for up to 20 s, reading mDurationS while holding the monitor in
        // RecordService's static sSync field. Stopping before 2 s gives the -18 "duration less
        // than 2000ms" result.
        Object startLock = ReflectionHelpers.getStaticField(RecordService.class, "sSync");
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            synchronized (startLock) {
                // If 20 s pass without reaching 2 s, the loop just ends and the recording is
                // stopped anyway.
                if ((int) ReflectionHelpers.getStaticField(RecordService.class, "mDurationS") >= 2) break;
            }
            Thread.sleep(20);
        }
        ScreenRecordAssistant.stopRecorder();
        return h.await("(2");
    }

    /** The capture thread started after the snapshot, once it waits with no time limit, as a paused one does. */
    private static Thread awaitParkedCapture(Set<Thread> before) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Identifies the new capture thread by its name and by its absence from the snapshot.
            // Only State.WAITING counts, so a thread in a timed wait or a sleep is not treated as
            // paused.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("GR-ScreenCaptureThread") && !before.contains(t) && t.getState() == Thread.State.WAITING) return t;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the capture thread did not pause");
    }

    /** The file being recorded, once it holds data (waiting up to 10 s). */
    private static File recordingWithData() throws InterruptedException {
        // The temporary output path is read from the manager's private mVideoPathTmp field; a zero
        // length means no data has been written yet.
        File output = new File((String) ReflectionHelpers.getField(ScreenRecordAssistant.mScreenRecordMgr, "mVideoPathTmp"));
        long end = System.currentTimeMillis() + 10_000;
        while (output.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        return output;
    }

    @Test
    public void systemCaptureRecordsPausesOnBackgroundAndStops() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // The config is changed after start because the recorder reads it later; pause support is
        // what keeps the recording going through the background below.
        RecorderHarness.config("IsSupportRecordPauseAndRestart=1");
        // With lifecycle broadcasts on, pausing the activity reports event 5 with code 3 and
        // "onActivityPaused".
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(true);
        h.allowScreenCapture();
        assertTrue(ScreenRecordAssistant.startRecorder());
        // A second start while the first one waits for consent is refused.
        assertFalse(ScreenRecordAssistant.startRecorder());
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        assertTrue(ScreenRecordAssistant.isRecording());
        h.controller.pause();
        assertEquals("(5, 3, onActivityPaused)", h.await("(5, 3"));
        h.controller.resume();
        String end = recordAndStop(h);
        assertTrue(end, end.startsWith("(2, 1000"));
        assertTrue(new File(dest(end)).length() > 0);
        assertFalse(ScreenRecordAssistant.isRecording());
    }

    @Test
    public void theGameCanHoldBackScreenFrames() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        h.allowScreenCapture();
        // While the game holds back frames, the recording still ends normally, but its file is
        // empty.
        ScreenRecordAssistant.setScreenDrawFrameStatus(true);
        ScreenRecordAssistant.startRecorder();
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        String end = recordAndStop(h);
        assertTrue(end, end.startsWith("(2, 1000"));
        assertEquals(0, new File(dest(end)).length());
    }

    @Test
    public void stoppingWhilePausedStillFinishesTheFile() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        RecorderHarness.config("IsSupportRecordPauseAndRestart=1");
        h.allowScreenCapture();
        ScreenRecordAssistant.startRecorder();
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        h.controller.pause();
        // The stop is issued while the activity is still paused, and the end result is still
        // success.
        String end = recordAndStop(h);
        assertTrue(end, end.startsWith("(2, 1000"));
    }

    @Test
    public void withoutPauseSupportTheBackgroundStopsTheRecording() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        h.allowScreenCapture();
        ScreenRecordAssistant.startRecorder();
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        // Without pause support, leaving the foreground ends the recording before the 2 s minimum,
        // so the end result is -18.
        h.controller.pause().stop();
        assertEquals("(2, -18, duration less than 2000ms)", h.await("(2"));
    }

    @Test
    public void aStartCanFailBeforeRecording() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // The service is bound but the consent activity isn't registered, so the start fails with
        // -17 and empty extra info.
        h.bindRecordService();
        ScreenRecordAssistant.startRecorder();
        assertEquals("(1, -17, )", h.await("(1"));

        h.allowScreenCapture();
        ScreenRecordAssistant.startRecorder();
        // Refusing consent gives -15.
        h.answerConsent(false);
        assertEquals("(1, -15, permission request cancel by user)", h.await("(1"));

        // 1 << 30 MB is 1,073,741,824 MB of required free space, more than the device has, so the
        // start fails with -19 before consent is asked.
        ScreenRecordAssistant.setMinAvailableSpaceMB(1 << 30);
        ScreenRecordAssistant.startRecorder();
        assertEquals("(1, -19, )", h.await("(1"));
    }

    @Test
    public void aRenderTextureIsRecordedThroughOpenGl() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        RecorderHarness.config("IsSupportRecordPauseAndRestart=1");
        // Render-texture capture (source 1) needs no consent: it records texture 5 at 64×64 in the
        // shared render context.
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setCaptureTexture(5, 64, 64);
        ScreenRecordAssistant.setShareRenderContext();
        // A snapshot taken before the start lets awaitParkedCapture tell the new capture thread
        // apart.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ScreenRecordAssistant.startRecorder();
        assertNotNull(h.await("(1, 1002"));
        // In the background the capture pauses; the frames drawn once the game is back are recorded,
        // and the capture ends with the recording.
        h.controller.pause();
        Thread capture = awaitParkedCapture(before);
        h.controller.resume();
        // Each onPostRender hands one drawn frame to the capture.
        for (int i = 0; i < 3; i++) ScreenRecordAssistant.onPostRender();
        String end = recordAndStop(h);
        assertTrue(end.startsWith("(2, 1000"));
        assertTrue(new File(dest(end)).length() > 0);
        // Checks that the capture thread ends after the recording stops.
        capture.join(10_000);
        assertFalse(capture.isAlive());
    }

    @Test
    public void aVulkanRenderTextureNeedsTheGameImage() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // Render API 0 with source 1 and no texture set fails the start with 1003
        // "CreateVulkanDisplayFail".
        ScreenRecordAssistant.setGameUseRenderAPI(0);
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.startRecorder();
        assertEquals("(1, 1003, CreateVulkanDisplayFail)", h.await("(1"));

        ScreenRecordAssistant.stopRecorder();
        // Once the game's image (texture 9, 64×64) is given, the Vulkan path starts; the shadow
        // logs it as "image(9, 64x64)" and counts the frames it renders.
        ScreenRecordAssistant.setCaptureTexture(9, 64, 64);
        ScreenRecordAssistant.startRecorder();
        assertNotNull(h.await("(1, 1002"));
        int before = ShadowVulkanRTSdk.framesRendered;
        for (int i = 0; i < 3; i++) ScreenRecordAssistant.onPostRender();
        assertTrue(recordAndStop(h).startsWith("(2, 1000"));
        assertTrue(ShadowVulkanRTSdk.framesRendered > before);
        assertTrue(ShadowVulkanRTSdk.calls.toString().contains("image(9, 64x64)"));
    }

    @Test
    public void theSurfaceSourceRecords() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // The surface source (2) also records without consent.
        ScreenRecordAssistant.setCaptureSource(2);
        ScreenRecordAssistant.startRecorder();
        assertNotNull(h.await("(1, 1002"));
        assertTrue(recordAndStop(h).startsWith("(2, 1000"));
    }

    @Test
    public void theNativeRecorderStartsAfterConsentInTheSetOrientation() throws Exception {
        RecorderHarness.reset();
        // enableHighPerformance must be set after reset but before init, because init chooses the
        // manager; startKeepingSettings keeps the setting.
        ScreenRecordAssistant.enableHighPerformance(true);
        RecorderHarness h = RecorderHarness.startKeepingSettings();
        assertTrue(ScreenRecordAssistant.mScreenRecordMgr instanceof ScreenRecordMgr);
        // Orientation 1 reaches the native manager, whose shadow logs "landscape false".
        ScreenRecordAssistant.setVideoOrientation(1);
        ScreenRecordAssistant.enableInGameAudio(true);
        h.allowScreenCapture();
        ShadowScreenRecordMgr.calls.setLength(0);
        ScreenRecordAssistant.startRecorder();
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        assertTrue(ShadowScreenRecordMgr.calls.toString(), ShadowScreenRecordMgr.calls.toString().contains("landscape false"));
        // This path waits for the temporary file to hold data, instead of waiting on
        // RecordService's second count, and then stops.
        recordingWithData();
        ScreenRecordAssistant.stopRecorder();
        String end = h.await("(2");
        assertTrue(end, end.startsWith("(2, 1000"));
        assertTrue(new File(dest(end)).length() > 0);
    }

    @Test
    public void theActivityLayerStartsAndStopsThroughItsActivity() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // With the activity layer on, start launches RecordControllerActivity with key_type 1 and
        // stop launches it with 103.
        ScreenRecordAssistant.enableActivityLayer(true);
        ScreenRecordAssistant.startRecorder();
        Intent start = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(RecordControllerActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("key_type", 0));
        ScreenRecordAssistant.stopRecorder();
        assertEquals(103, shadowOf(h.activity).getNextStartedActivity().getIntExtra("key_type", 0));
    }

    @Test
    public void inGameAudioComesFromTheEngineTapWithTheBgmMixedIn() throws Exception {
        RecorderHarness h = RecorderHarness.start();
        // The game config turns on in-game music from the Wwise engine with one BGM track.
        RecorderHarness.config("IsSupportGameInnerMusic=1", "GameInnerMusicEngine=Wwise", "BgmAudioCount=1");
        ScreenRecordAssistant.enableInGameAudio(true);
        ScreenRecordAssistant.enableBgmMix(true);
        // Registers an AAC encoder and gives the microphone a source, so the recording gets an
        // audio track.
        RecorderHarness.addAudioEncoder();
        // What the AAC encoder takes in: the tap's stereo frames have equal channels, BGM1.aac's do not.
        AtomicBoolean bgmHeard = new AtomicBoolean();
        // Reads the input as 4-byte stereo frames and compares the two 16-bit samples in each. An
        // unequal pair marks mixed-in BGM, and the input is passed through unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            for (int i = in.position(); i + 4 <= in.limit(); i += 4) if (in.getShort(i) != in.getShort(i + 2)) bgmHeard.set(true);
            out.put(in);
        }));
        // The codec SDK log is cleared so the "tap-start" check only sees calls from this
        // recording.
        ShadowMMCodecSdk.calls.setLength(0);
        h.allowScreenCapture();
        ScreenRecordAssistant.startRecorder();
        h.answerConsent(true);
        assertNotNull(h.await("(1, 1002"));
        String end = recordAndStop(h);
        assertTrue(end.startsWith("(2, 1000"));
        // 2.5 s of 48 kHz 16-bit stereo is 480 KB; video frames alone are 16 bytes each.
        assertTrue(String.valueOf(new File(dest(end)).length()), new File(dest(end)).length() > 100_000);
        // "tap-start" in the log shows that audio was taken from the engine tap.
        assertTrue(ShadowMMCodecSdk.calls.toString(), ShadowMMCodecSdk.calls.toString().contains("tap-start"));
        assertTrue(ShadowMMCodecSdk.calls.toString(), bgmHeard.get());
    }
}
