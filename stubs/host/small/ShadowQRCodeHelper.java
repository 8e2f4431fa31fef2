package small;

import com.tencent.ngr.QRCodeHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of QRCodeHelper: it records each encoded code and
 * each scan result it receives.
 */
@Implements(QRCodeHelper.class)
public class ShadowQRCodeHelper {
    /** One call of notifyQREncodeInfo. */
    public static class Encoded {
        public final String url;
        public final int errorCode;
        public final byte[] png;

        Encoded(String url, int errorCode, byte[] png) {
            this.url = url;
            this.errorCode = errorCode;
            this.png = png;
        }
    }

    public static final List<Encoded> encoded = Collections.synchronizedList(new ArrayList<>());
    /** Each notifyQRScanResult as {url, sceneName}. */
    public static final List<String[]> scans = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static int notifyQREncodeInfo(String url, int errorCode, byte[] bitmapData) {
        encoded.add(new Encoded(url, errorCode, bitmapData));
        return 0;
    }

    @Implementation
    protected static int notifyQRScanResult(String url, String sceneName) {
        scans.add(new String[]{url, sceneName});
        return 0;
    }

    public static void reset() {
        encoded.clear();
        scans.clear();
    }
}
