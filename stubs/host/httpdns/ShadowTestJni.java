package httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native receiver of HTTP DNS test logs (reached where no engine is present):
 * keeps each log.
 */
@Implements(com.tencent.gcloud.httpdns.test.Jni.class)
public class ShadowTestJni {
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void OnTestLog(String log) {
        logs.add(log);
    }
}
