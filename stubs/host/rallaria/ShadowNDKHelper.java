package rallaria;

import android.app.Activity;

import com.rallaria.pandora.srp.util.NDKHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libnsr.so's path setup: it keeps the storage paths it is given.
 */
@Implements(NDKHelper.class)
public class ShadowNDKHelper {
    public static volatile String internalPath;
    public static volatile String externalPath;

    @Implementation
    protected void nativeSetSystemPath(Activity activity, String internal, String external) {
        internalPath = internal;
        externalPath = external;
    }
}
