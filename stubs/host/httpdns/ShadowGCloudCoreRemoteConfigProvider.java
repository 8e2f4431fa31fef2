package httpdns;

import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the GCloud core's remote config: the values a host puts in config, by key (null
 * for a key it has not).
 */
@Implements(GCloudCoreRemoteConfigProvider.class)
public class ShadowGCloudCoreRemoteConfigProvider {
    public static final Map<String, String> config = new ConcurrentHashMap<>();

    @Implementation
    protected static String getRemoteConfig(String key) {
        return config.get(key);
    }
}
