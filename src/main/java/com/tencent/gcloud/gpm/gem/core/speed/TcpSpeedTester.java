/*
 * Measures delay as the milliseconds a plain TCP connect takes, returning GET_DELAY_FAILED when
 * the connect fails.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpSpeedTester extends AbsSpeedTester {

    private static final short GET_DELAY_FAILED = 1000;

    @Override
    public void release() {
    }

    @Override
    public short getDelayInternal(InetAddress ip, int port, int timeout) {
        short delay = GET_DELAY_FAILED;

        Socket tmpSocket = null;
        try {
            tmpSocket = new Socket();

            int timeoutValue = timeout;
            long start = getCurrentTimeMills();
            tmpSocket.connect(new InetSocketAddress(ip, port), timeoutValue);
            long delayValue = getCurrentTimeMills() - start;
            // Clamps to the timeout before the short cast: with timeout 500, a connect measured at
            // 120 ms gives 120 and one measured at 503 gives 500.
            delay = (short)Math.min(timeoutValue, delayValue);

        } catch (Throwable throwable) {
            // silence
        } finally {
            // Closes the socket on every path, and a close error does not change the result.
            try {
                if (tmpSocket != null) {
                    tmpSocket.close();
                }
            } catch (IOException ioException) {
                // silence
            }
        }

        return delay;
    }
}
