package rallaria;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMMCodecSdk.so, the codec library behind MMCodecSdk: it keeps the log level and
 * the callback it is given, cuts and merges clips (VideoCutMerge, below), turns BGM assets into PCM
 * (AudioDecode, below), and plays the game engine's (Wwise) audio tap: between StartRecord and
 * StopRecord, ReadAudioData gives 16-bit stereo 48 kHz PCM of a 440 Hz tone in real time.
 */
@Implements(MMCodecSdk.class)
public class ShadowMMCodecSdk {
    public static volatile int logLevel = -1;
    public static volatile RecordCallback callback;

    @Implementation
    protected void SetCallback(Class<?> callbackClass, RecordCallback recordCallback) {
        callback = recordCallback;
    }

    @Implementation
    protected void SetLogLevel(int level) {
        logLevel = level;
    }

    public static final StringBuffer calls = new StringBuffer();
    private static final int RATE = 48000;
    private volatile boolean mTapOpen;
    private long mSample;

    @Implementation
    protected int[] GetAudioConfig() {
        return new int[]{2, RATE, 16};
    }

    @Implementation
    protected int GetAudioSamplesPerFrame() {
        return 1024;
    }

    @Implementation
    protected void StartRecord() {
        calls.append("tap-start ");
        mTapOpen = true;
    }

    @Implementation
    protected void StopRecord() {
        calls.append("tap-stop ");
        mTapOpen = false;
    }

    @Implementation
    protected void SetWwiseListenerStatus(boolean isMultiple) {
        calls.append("wwise-multiple " + isMultiple + " ");
    }

    @Implementation
    protected void EnableVariableIsRecording(boolean enable) {
        calls.append("is-recording " + enable + " ");
    }

    @Implementation
    protected int ReadAudioData(ByteBuffer buffer, int size) throws InterruptedException {
        if (!mTapOpen) return 0;
        int frames = size / 4;
        Thread.sleep(Math.max(1, frames * 1000L / RATE));
        for (int i = 0; i < frames; i++, mSample++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * mSample / RATE));
            buffer.put(i * 4, (byte) v).put(i * 4 + 1, (byte) (v >> 8)).put(i * 4 + 2, (byte) v).put(i * 4 + 3, (byte) (v >> 8));
        }
        return frames * 4;
    }

    /**
     * Writes the asset, an AAC (ADTS) stream, as 16-bit PCM at the given rate into
     * getDir("VRecorder")/BGM<n>-<rate>.pcm (the rate as "%5d"), the file the audio encoder mixes in.
     * It holds no AAC decoder: each frame gives its 1024 samples a channel, at the given rate, from
     * its own bytes in turn (one byte, as the high byte, a sample), so the PCM lasts as long as the
     * asset and comes from it. An unreadable asset leaves no file.
     */
    @Implementation
    protected void AudioDecode(AssetManager assets, String assetPath, int sampleRate) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        File out = new File(RuntimeEnvironment.getApplication().getDir("VRecorder", Context.MODE_PRIVATE),
                String.format("%s-%5d.pcm", assetPath.replaceAll("\\.aac$", ""), sampleRate));
        try (InputStream in = assets.open(assetPath)) {
            byte[] aac = in.readAllBytes();
            int at = 0;
            while (at + 7 < aac.length && (aac[at] & 0xff) == 0xff) {
                int length = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xff) << 3) | ((aac[at + 5] & 0xff) >> 5);
                int header = (aac[at + 1] & 1) == 1 ? 7 : 9;
                if (length <= header || at + length > aac.length) break;
                int samples = 1024 * sampleRate / ShadowAdtsMediaExtractor.sampleRate(aac, at)
                        * ShadowAdtsMediaExtractor.channels(aac, at);
                for (int i = 0; i < samples; i++) {
                    pcm.write(0);
                    pcm.write(aac[at + header + i % (length - header)]);
                }
                at += length;
            }
            Files.write(out.toPath(), pcm.toByteArray());
        } catch (IOException e) {
            calls.append("bgm-decode " + assetPath + " failed ");
            return;
        }
        calls.append("bgm-decode " + assetPath + " " + sampleRate + " -> " + out.getName() + " " + out.length() + " bytes ");
    }

    /**
     * On a thread of its own, writes each job's destination: the header file, then for each kept
     * segment the part of the source file that the segment's share of the source's duration covers
     * (the whole file when the duration is unknown), then the tail file. Segments are clamped to the
     * source's duration; a null segment is skipped. Reports onStatus(percent done, bytes per ms)
     * after each job, then onVideoTime with the segment times it really cut.
     */
    @Implementation
    protected void VideoCutMerge(final VideoCutAudioInfo[] jobs) {
        final RecordCallback cb = callback;
        new Thread(() -> {
            long[][] starts = new long[jobs.length][];
            long[][] ends = new long[jobs.length][];
            long begin = System.currentTimeMillis();
            long written = 0;
            for (int i = 0; i < jobs.length; i++) {
                VideoCutAudioInfo job = jobs[i];
                int count = job.timestamps == null ? 0 : job.timestamps.length;
                starts[i] = new long[count];
                ends[i] = new long[count];
                try {
                    byte[] src = Files.readAllBytes(new File(job.srcVideoPath).toPath());
                    long duration = durationMs(job.srcVideoPath);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    append(out, job.headerVideoPath);
                    for (int j = 0; j < count; j++) {
                        Timestamp ts = job.timestamps[j];
                        if (ts == null) continue;
                        long start = duration > 0 ? Math.min(Math.max(ts.startTime, 0), duration) : ts.startTime;
                        long end = duration > 0 ? Math.min(Math.max(ts.endTime, start), duration) : ts.endTime;
                        starts[i][j] = start;
                        ends[i][j] = end;
                        int from = duration > 0 ? (int) (src.length * start / duration) : 0;
                        int to = duration > 0 ? (int) (src.length * end / duration) : src.length;
                        out.write(src, from, to - from);
                    }
                    append(out, job.tailVideoPath);
                    try (FileOutputStream file = new FileOutputStream(job.destVideoPath)) {
                        out.writeTo(file);
                    }
                    written += out.size();
                } catch (IOException e) {
                    cb.onStatus(-911, 0, jobs);
                    return;
                }
                cb.onStatus(100 * (i + 1) / jobs.length, (int) (written / Math.max(1, System.currentTimeMillis() - begin)), jobs);
            }
            cb.onVideoTime(starts, ends, jobs);
        }, "StandIn-VideoCutMerge").start();
    }

    private static void append(ByteArrayOutputStream out, String path) throws IOException {
        if (path != null && !path.isEmpty()) out.write(Files.readAllBytes(new File(path).toPath()));
    }

    private static long durationMs(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
