package rallaria;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for a hardware video encoder's input Surface, which Robolectric's MediaCodec lacks (the
 * rest is Robolectric's own codec). Each frame posted into the Surface becomes one access unit
 * (the frame's number and timestamp, 16 bytes) queued into the codec; signalEndOfInputStream
 * queues the end of the stream. As a device's AVC encoder, it takes a whole YUV 4:2:0 frame, up to
 * 1920x1080, in one input buffer (Robolectric's hold 512 bytes).
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {
    private static final int FRAME_BYTES = 1920 * 1080 * 3 / 2;
    @RealObject
    private MediaCodec mCodec;
    private HandlerThread mInputThread;
    private volatile boolean mEnded;
    private long mFrames;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addEncoder(name, new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        SurfaceTexture texture = new SurfaceTexture(0);
        mInputThread = new HandlerThread("StandIn-EncoderInput");
        mInputThread.start();
        texture.setOnFrameAvailableListener(t -> queue(0), new Handler(mInputThread.getLooper()));
        return new Surface(texture);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        mEnded = true;
        queue(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        if (mInputThread != null) mInputThread.quitSafely();
    }

    private synchronized void queue(int flags) {
        if (mEnded && flags == 0) return;
        try {
            int index = mCodec.dequeueInputBuffer(10000);
            if (index < 0) return;
            long ptsUs = System.nanoTime() / 1000;
            ByteBuffer input = mCodec.getInputBuffer(index);
            input.clear();
            int size = 0;
            if (flags == 0) {
                input.putLong(mFrames++).putLong(ptsUs);
                size = 16;
            }
            mCodec.queueInputBuffer(index, 0, size, ptsUs, flags);
        } catch (IllegalStateException e) {
            // The codec was stopped or released meanwhile.
        }
    }
}
