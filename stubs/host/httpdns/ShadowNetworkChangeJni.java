package httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GCloud core's native DNS cache: counts the times it is cleared.
 */
@Implements(com.tencent.gcloud.httpdns.networkchange.Jni.class)
public class ShadowNetworkChangeJni {
    public static final AtomicInteger clears = new AtomicInteger();

    @Implementation
    protected static void clearCache() {
        clears.incrementAndGet();
    }
}
