package pelronix;

import com.pelronix.pxauth.PxAuthAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licence libraries pxauth and PxAuthAPI behind PxAuthAPI. Like a licence server
 * that can't be had, it refuses every key and every component with NOT_AUTHORISED.
 */
@Implements(PxAuthAPI.class)
public class ShadowPxAuthAPI {
    public static final int NOT_AUTHORISED = -1;

    @Implementation
    protected static int NativePxAuthInit(String AuthKey) {
        return NOT_AUTHORISED;
    }

    @Implementation
    protected static int NativePxAuthVerify(String AuthKey) {
        return NOT_AUTHORISED;
    }

    @Implementation
    protected static int NativePxAuthDestroy(String AuthKey) {
        return NOT_AUTHORISED;
    }

    @Implementation
    protected static int NativePxAuthVerifyComponent(String UniqueKey, String ComponentId) {
        return NOT_AUTHORISED;
    }

    @Implementation
    protected static String NativeGetSdkVersion() {
        return "pxauth stand-in 1.0";
    }
}
