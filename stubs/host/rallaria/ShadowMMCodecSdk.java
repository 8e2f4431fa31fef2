package rallaria;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libMMCodecSdk.so, the codec library behind MMCodecSdk: it keeps the log level and
 * the callback it is given.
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
}
