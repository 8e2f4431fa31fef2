package nettool;

import com.dorlevo.nettool.NetworkRunner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native side of the net tool (the JNI library behind
 * NetworkRunner.notifyPing and notifyTracert): it records each result it receives.
 */
@Implements(NetworkRunner.class)
public class ShadowNetworkRunner {
    /** One call of notifyPing, as the engine received it. */
    public static class Ping {
        public final int tag, errCode, sendCnt, recvCnt, minUs, maxUs, avgUs;
        public final String ip;

        Ping(int tag, int errCode, int sendCnt, int recvCnt, int minUs, int maxUs, int avgUs, String ip) {
            this.tag = tag;
            this.errCode = errCode;
            this.sendCnt = sendCnt;
            this.recvCnt = recvCnt;
            this.minUs = minUs;
            this.maxUs = maxUs;
            this.avgUs = avgUs;
            this.ip = ip;
        }

        @Override
        public String toString() {
            return "notifyPing(tag=" + tag + ", err=" + errCode + ", sent=" + sendCnt + ", recv=" + recvCnt
                    + ", minUs=" + minUs + ", maxUs=" + maxUs + ", avgUs=" + avgUs + ", ip=" + ip + ")";
        }
    }

    /** One call of notifyTracert, as the engine received it. */
    public static class Tracert {
        public final int tag, errCode;
        public final String ip;
        public final List<String> hops;

        Tracert(int tag, int errCode, String ip, List<String> hops) {
            this.tag = tag;
            this.errCode = errCode;
            this.ip = ip;
            this.hops = hops;
        }

        @Override
        public String toString() {
            return "notifyTracert(tag=" + tag + ", err=" + errCode + ", ip=" + ip + ", hops=" + hops + ")";
        }
    }

    public static final List<Ping> pings = Collections.synchronizedList(new ArrayList<>());
    public static final List<Tracert> traces = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void notifyPing(int tag, int errCode, int SendCnt, int RecvCnt,
                              int MinUS, int MaxUS, int AvgUS, String IP) {
        pings.add(new Ping(tag, errCode, SendCnt, RecvCnt, MinUS, MaxUS, AvgUS, IP));
    }

    @Implementation
    protected void notifyTracert(int tag, int errCode, String IP, ArrayList<String> HopList) {
        traces.add(new Tracert(tag, errCode, IP, new ArrayList<>(HopList)));
    }

    /** Waits up to timeoutMs for the next ping result with this tag. */
    public static Ping awaitPing(int tag, long timeoutMs) throws InterruptedException {
        return await(pings, tag, timeoutMs);
    }

    public static Tracert awaitTracert(int tag, long timeoutMs) throws InterruptedException {
        return await(traces, tag, timeoutMs);
    }

    private static <T> T await(List<T> list, int tag, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (list) {
                for (T t : list) {
                    int got = t instanceof Ping ? ((Ping) t).tag : ((Tracert) t).tag;
                    if (got == tag) return t;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Resetter
    public static void reset() {
        pings.clear();
        traces.clear();
    }
}
