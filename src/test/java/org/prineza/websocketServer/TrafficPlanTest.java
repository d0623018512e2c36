/*
 * Checks that traffic plans gate wstunnel connections and meter them. A user is refused until the
 * plan API gives one, echoed relay bytes show up in the plan's traffic, and a used-up plan ends
 * the connection and blocks new ones. The count also reaches the repository once connections
 * close. The server tests start a TestServer with its second argument true and create plan 1
 * through WebsocketServerNettyTest.changePlan before relaying; the last test drives
 * InboundTrafficPlanHandler alone on an EmbeddedChannel.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.Unpooled;
import io.grpc.netty.shaded.io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.database.Repository;
import org.prineza.database.RepositoryTest;
import org.prineza.websocketServer.configs.WsTunnelConfig;

class TrafficPlanTest {

    /**
     * First line sent over each relay; the destination echoes it, so one round trip carries these
     * 14 bytes out and back.
     */
    static final byte[] HELLO = "SSH-2.0-test\r\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Opens an upgraded connection and waits for the full echo of HELLO, so by the time it returns
     * the bytes have passed the server in both directions.
     */
    static Socket relay(TestServer server) throws IOException {
        Socket socket = WsTunnelTest.open(server);
        socket.getOutputStream().write(HELLO);
        assertArrayEquals(HELLO, TestServer.readFully(socket.getInputStream(), HELLO.length));
        return socket;
    }

    @Test
    void userIsAdmittedWithAPlanAndItsTrafficCounted(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, true)) {
            // Before any plan exists for the user, the upgrade is refused with 406.
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal(WsTunnelTest.UPGRADE));
            WebsocketServerNettyTest.changePlan(server, 1, 1, 1, "2099-01-01");
            try (Socket socket = relay(server)) {
                // Read through the API while the socket is still open, so the count must already
                // cover HELLO as it flows, not only after close.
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
                // Up to 40 writes of 65,536 bytes, 2,621,440 in all; the loop stops as soon as the
                // server has cut the connection, seen as a short echo read or a failed write.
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
            // Once used up, the plan no longer admits a new upgrade.
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal(WsTunnelTest.UPGRADE));
        }
    }

    @Test
    void trafficIsWrittenWhenTheLastConnectionCloses(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, true)) {
            WebsocketServerNettyTest.changePlan(server, 1, 1, 1, "2099-01-01");
            // A connection whose destination refuses it is over as well
            WsTunnelConfig refusing = new WsTunnelConfig();
            refusing.protocolName = "X-";
            refusing.addressIp = "127.0.0.1";
            refusing.port = TestServer.freePort();
            // Added after the server started, so the tunnel configs are read per connection; the
            // free port has no listener, so the destination connect fails.
            server.config.wstunnelConfigs.add(refusing);
            try (Socket socket = WsTunnelTest.open(server)) {
                socket.getOutputStream().write("X-\r\n".getBytes(StandardCharsets.UTF_8));
                // Reading to end of stream with nothing received shows the server closed this
                // connection without relaying anything.
                assertEquals(0, TestServer.readFully(socket.getInputStream(), -1).length);
            }
            // A second, normal connection closed at once; the stored count is expected only once
            // both connections are over.
            relay(server).close();
            long stored = 0;
            // Polls up to 50 times 100 ms, five seconds, because the write to the repository
            // happens after the close rather than within it.
            for (int i = 0; i < 50 && stored == 0; i++) {
                Thread.sleep(100);
                stored = server.repository.getUserPlans("alice").get(0).traffic;
            }
            assertTrue(stored >= HELLO.length, "stored " + stored);
        }
    }

    @Test
    void readWithoutAPlanIsReleased(@TempDir Path dir) throws Exception {
        try (Repository repository = RepositoryTest.open(dir)) {
            // The fresh repository holds no plan for this username.
            EmbeddedChannel channel = new EmbeddedChannel(new InboundTrafficPlanHandler("nobody", repository));
            ByteBuf read = Unpooled.copiedBuffer(HELLO);
            channel.writeInbound(read);
            // The buffer starts with reference count 1; zero shows the handler released the
            // refused read instead of passing it on or keeping it.
            assertEquals(0, read.refCnt());
            assertFalse(channel.isOpen());
            // Shuts down the shared TrafficPlanManager singleton before the try block closes the
            // repository.
            TrafficPlanManager.getInstance().shutdown();
        }
    }
}
