package tdm;

import android.content.Context;

import com.minomex.tdm.MinoMex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the TDM native library behind MinoMex: initialize gives the device a uid, and each
 * event and binary report is recorded as the library received it.
 */
@Implements(MinoMex.class)
public class ShadowMinoMex {
    /** One report: an event (with its map and real-time flag) or a binary (with its bytes). */
    public static class Report {
        public final int srcID;
        public final String eventName;
        public final Map<String, String> eventInfo;
        public final boolean realTime;
        public final byte[] data;

        Report(int srcID, String eventName, Map<String, String> eventInfo, boolean realTime, byte[] data) {
            this.srcID = srcID;
            this.eventName = eventName;
            this.eventInfo = eventInfo;
            this.realTime = realTime;
            this.data = data;
        }

        @Override
        public String toString() {
            return data == null
                    ? "event(src=" + srcID + ", " + eventName + ", " + eventInfo + ", realTime=" + realTime + ")"
                    : "binary(src=" + srcID + ", " + eventName + ", " + data.length + " bytes)";
        }
    }

    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    public static volatile Context context;
    private static volatile String uid = "";

    @Implementation
    protected void TDMInitialize(Context context) {
        ShadowMinoMex.context = context;
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    @Implementation
    protected String getTDMUID() {
        return uid;
    }

    @Implementation
    protected void realTimeReportEvent(int srcID, String eventName, Map<String, String> eventInfo, boolean realTime) {
        reports.add(new Report(srcID, eventName, new HashMap<>(eventInfo), realTime, null));
    }

    @Implementation
    protected void reportBinary(int srcID, String eventName, byte[] data, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        reports.add(new Report(srcID, eventName, null, false, copy));
    }
}
