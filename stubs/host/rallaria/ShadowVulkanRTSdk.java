package rallaria;

import android.content.res.AssetManager;
import android.view.Surface;

import com.rallaria.pandora.srp.sdk.VulkanRTSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Vulkan render-texture library (a renderer, not rebuilt): Init succeeds once the
 * game's VkImage was handed over, Render draws a frame into the codec Surface and counts it, and
 * the other calls are kept in calls.
 */
@Implements(VulkanRTSdk.class)
public class ShadowVulkanRTSdk {
    public static final StringBuffer calls = new StringBuffer();
    public static volatile int framesRendered;
    private long mImage;
    private Surface mSurface;

    @Implementation
    protected void SetAssetManager(AssetManager assetManager) {
        calls.append("assets ");
    }

    @Implementation
    protected void SetCodecSurface(Surface surface) {
        mSurface = surface;
        calls.append("surface ");
    }

    @Implementation
    protected void SetRTVkImage(long image, int width, int height) {
        mImage = image;
        calls.append("image(" + image + ", " + width + "x" + height + ") ");
    }

    @Implementation
    protected boolean Init() {
        calls.append("init ");
        return mImage != 0;
    }

    @Implementation
    protected void Render() {
        if (mImage == 0) return;
        framesRendered++;
        if (mSurface != null && mSurface.isValid()) {
            android.graphics.Canvas canvas = mSurface.lockCanvas(null);
            canvas.drawColor(android.graphics.Color.BLUE);
            mSurface.unlockCanvasAndPost(canvas);
        }
    }

    @Implementation
    protected void Pause() {
        calls.append("pause ");
    }

    @Implementation
    protected void Resume() {
        calls.append("resume ");
    }

    @Implementation
    protected void CleanUp() {
        calls.append("cleanup ");
        mImage = 0;
    }
}
