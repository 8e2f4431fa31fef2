/*
 * Measures TCP connect delay to a loopback server socket. An open port gives a delay under the 800
 * ms timeout. After the socket is closed, the same port gives 1000, the failure value. The
 * listener hears both results, so it records two.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class TcpSpeedTesterTest {
    @Test
    public void delayIsMeasuredAndAClosedPortGivesTheFailureValue() throws Exception {
        ISpeedTester tester = SpeedTesters.createTcpSpeedTester();
        List<Short> heard = new ArrayList<>();
        tester.setOnDelayListener(heard::add);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int closedPort;
        short delay;
        // Port 0 lets the system pick a free port. A backlog of 1 is enough for the single
        // connect.
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            delay = tester.getDelay(loopback, server.getLocalPort(), 800);
            // The port is kept so it can be tried again after the try block has closed the socket.
            closedPort = server.getLocalPort();
        }
        assertTrue(delay >= 0 && delay < 800);
        assertEquals(1000, tester.getDelay(loopback, closedPort, 800));
        assertEquals(delay, (short) heard.get(0));
        assertEquals(2, heard.size());
    }
}
