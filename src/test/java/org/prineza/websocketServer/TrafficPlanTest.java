package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficPlanTest {

    static final byte[] HELLO = "SSH-2.0-test\r\n".getBytes(StandardCharsets.UTF_8);

    static Socket relay(TestServer server) throws IOException {
        Socket socket = WsTunnelTest.open(server);
        socket.getOutputStream().write(HELLO);
        assertArrayEquals(HELLO, TestServer.readFully(socket.getInputStream(), HELLO.length));
        return socket;
    }

    @Test
    void userIsAdmittedWithAPlanAndItsTrafficCounted(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, true)) {
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal(WsTunnelTest.UPGRADE));
            WebsocketServerNettyTest.changePlan(server, 1, 1, 1, "2099-01-01");
            try (Socket socket = relay(server)) {
                long traffic = WebsocketServerNettyTest.getPlans(server, "alice")[0].traffic;
                assertTrue(traffic >= HELLO.length, "traffic " + traffic);
            }
        }
    }

    @Test
    void usedUpPlanClosesTheConnection(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, true)) {
            WebsocketServerNettyTest.changePlan(server, 1, 1, 1, "2099-01-01");
            try (Socket socket = relay(server)) {
                byte[] chunk = new byte[64 * 1024];
                InputStream in = socket.getInputStream();
                boolean closed = false;
                for (int i = 0; i < 40 && !closed; i++) {
                    try {
                        socket.getOutputStream().write(chunk);
                        closed = TestServer.readFully(in, chunk.length).length < chunk.length;
                    } catch (IOException e) {
                        closed = true;
                    }
                }
                assertTrue(closed);
            }
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal(WsTunnelTest.UPGRADE));
        }
    }

    @Test
    void trafficIsWrittenWhenTheLastConnectionCloses(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, true)) {
            WebsocketServerNettyTest.changePlan(server, 1, 1, 1, "2099-01-01");
            relay(server).close();
            long stored = 0;
            for (int i = 0; i < 50 && stored == 0; i++) {
                Thread.sleep(100);
                stored = server.repository.getUserPlans("alice").get(0).traffic;
            }
            assertTrue(stored >= HELLO.length, "stored " + stored);
        }
    }
}
