package rallaria;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device's microphone under Robolectric's AudioRecord (install it with
 * ShadowAudioRecord.setSource): 16-bit mono 44.1 kHz PCM of a quiet 220 Hz tone, delivered in real
 * time as a microphone does, so a read of n bytes takes as long as n bytes of sound.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 44100;
    private long mSample;

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        int samples = sizeInBytes / 2;
        try {
            Thread.sleep(Math.max(1, samples * 1000L / RATE));
        } catch (InterruptedException e) {
            return 0;
        }
        for (int i = 0; i < samples; i++, mSample++) {
            short v = (short) (2000 * Math.sin(2 * Math.PI * 220 * mSample / RATE));
            buffer.put(i * 2, (byte) v).put(i * 2 + 1, (byte) (v >> 8));
        }
        return samples * 2;
    }
}
