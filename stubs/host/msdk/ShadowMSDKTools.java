package msdk;

import com.syrotro.gcloud.msdk.api.tools.MSDKTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the MSDK native tools module's config: a config map the host fills. Its other
 * natives are called only by the scripts.
 */
@Implements(MSDKTools.class)
public class ShadowMSDKTools {
    public static final Map<String, String> config = new ConcurrentHashMap<>();

    @Implementation
    protected static String getConfig(String key, String defStr) {
        String value = config.get(key);
        return value == null ? defStr : value;
    }
}
