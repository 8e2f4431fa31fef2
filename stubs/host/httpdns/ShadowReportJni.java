/*
 * Tokens count up from 1 and are not reused; after destroyReportEvent, report and the add methods
 * give false for that token, while an event already in reported keeps its fields.
 */
package httpdns;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the GCloud core's native event reporter: each created event lives under a token
 * (in open) until destroyed; report keeps it in reported with the fields it was given
 * (numeric keys as "#key").
 */
@Implements(com.tencent.gcloud.httpdns.report.Jni.class)
public class ShadowReportJni {
    /** One event: its environment, name and fields. */
    public static class Event {
        public final int env;
        public final String name;
        public final Map<String, Object> fields = Collections.synchronizedMap(new LinkedHashMap<>());

        Event(int env, String name) {
            this.env = env;
            this.name = name;
        }

        @Override
        public String toString() {
            return name + "(env " + env + ") " + fields;
        }
    }

    private static final AtomicLong nextToken = new AtomicLong(1);
    public static final Map<Long, Event> open = new ConcurrentHashMap<>();
    public static final List<Event> reported = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static long createReportEvent(int env, String eventName) {
        long token = nextToken.getAndIncrement();
        open.put(token, new Event(env, eventName));
        return token;
    }

    @Implementation
    protected static boolean addIL(long token, int key, long value) {
        return add(token, "#" + key, value);
    }

    @Implementation
    protected static boolean addIS(long token, int key, String value) {
        return add(token, "#" + key, value);
    }

    @Implementation
    protected static boolean addSS(long token, String key, String value) {
        return add(token, key, value);
    }

    @Implementation
    protected static boolean report(long token) {
        Event event = open.get(token);
        return event != null && reported.add(event);
    }

    @Implementation
    protected static boolean destroyReportEvent(long token) {
        return open.remove(token) != null;
    }

    private static boolean add(long token, String key, Object value) {
        Event event = open.get(token);
        if (event == null) {
            return false;
        }
        event.fields.put(key, value);
        return true;
    }
}
