package rallaria;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the device's media parser reading an ADTS (AAC) stream, such as the game's BGM
 * assets, from a file descriptor: Robolectric's MediaExtractor knows only the tracks a test adds.
 * A stream that starts with an ADTS header gets one audio track of the header's sample rate and
 * channel count, the stream's bytes as its data; any other source is Robolectric's.
 */
@Implements(MediaExtractor.class)
public class ShadowAdtsMediaExtractor extends ShadowMediaExtractor {
    /** The sample rates of ADTS's sampling frequency index. */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** The sample rate of the ADTS header at aac[at]. */
    static int sampleRate(byte[] aac, int at) {
        return RATES[(aac[at + 2] >> 2) & 15];
    }

    /** The channel count of the ADTS header at aac[at]. */
    static int channels(byte[] aac, int at) {
        return ((aac[at + 2] & 1) << 2) | ((aac[at + 3] & 0xff) >> 6);
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        byte[] data = new byte[(int) length];
        try {
            // The descriptor stays open: it is the caller's.
            new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(data), offset);
        } catch (IOException e) {
            data = new byte[0];
        }
        if (data.length > 7 && (data[0] & 0xff) == 0xff && (data[1] & 0xf0) == 0xf0) {
            addTrack(DataSource.toDataSource(fd, offset, length), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate(data, 0), channels(data, 0)), data);
        }
        super.setDataSource(fd, offset, length);
    }
}
