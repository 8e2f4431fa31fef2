package rallaria;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.OnRecordListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for libnsr.so, the high-performance native recorder behind ScreenRecordMgr. Start gives
 * the Java side an input Surface and reports (1, 1002); each frame drawn into the Surface while not
 * paused is written to the output file as one record (its number and the size); stop closes the
 * file and reports (2, 1000, path). It keeps what it was asked in calls.
 */
@Implements(ScreenRecordMgr.class)
public class ShadowScreenRecordMgr {
    public static final StringBuffer calls = new StringBuffer();
    private OnRecordListener mListener;
    private HandlerThread mThread;
    private SurfaceTexture mTexture;
    private DataOutputStream mOut;
    private String mPath;
    private volatile boolean mPaused;
    private int mFrames;

    @Implementation
    protected void nativeSetListener(OnRecordListener listener) {
        mListener = listener;
    }

    @Implementation
    protected Surface nativeStartRecord(final int width, final int height, int bitRate, String outPath, boolean landscape) {
        calls.append("start(" + width + "x" + height + ", " + bitRate + ", landscape " + landscape + ") ");
        try {
            mOut = new DataOutputStream(new FileOutputStream(outPath));
        } catch (IOException e) {
            mListener.onRecordResult(1, -911, e.getMessage());
            return null;
        }
        mPath = outPath;
        mThread = new HandlerThread("StandIn-NSR-Encoder");
        mThread.start();
        mTexture = new SurfaceTexture(0);
        mTexture.setOnFrameAvailableListener(texture -> {
            if (mPaused || mOut == null) return;
            try {
                mOut.writeInt(mFrames++);
                mOut.writeInt(width);
                mOut.writeInt(height);
            } catch (IOException ignored) {
            }
        }, new Handler(mThread.getLooper()));
        mListener.onRecordResult(1, 1002, "{\"rts\":" + System.currentTimeMillis() + "}");
        return new Surface(mTexture);
    }

    @Implementation
    protected void nativePauseRecord() {
        calls.append("pause ");
        mPaused = true;
    }

    @Implementation
    protected void nativeResumeRecord() {
        calls.append("resume ");
        mPaused = false;
    }

    @Implementation
    protected void nativeStopRecord() {
        calls.append("stop ");
        if (mOut == null) return;
        new Handler(mThread.getLooper()).post(() -> {
            try {
                mOut.close();
            } catch (IOException ignored) {
            }
            mOut = null;
            mThread.quit();
            mListener.onRecordResult(2, 1000, mPath);
        });
    }
}
