package rallaria;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;

import org.robolectric.annotation.Implementation;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMMCodecSdk.so, the codec library behind MMCodecSdk: it keeps the log level and
 * the callback it is given, and plays the game engine's (Wwise) audio tap: between StartRecord and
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
}
