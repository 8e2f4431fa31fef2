package httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the GCloud core's native log: keeps the level it is set to and each line it is
 * given, as "level:text".
 */
@Implements(com.tencent.gcloud.httpdns.log.Jni.class)
public class ShadowLogJni {
    public static volatile int level = -1;
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void setLogLevel(int level) {
        ShadowLogJni.level = level;
    }

    @Implementation
    protected static void logWrite2(int level, String text) {
        lines.add(level + ":" + text);
    }
}
