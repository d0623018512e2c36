/*
 * Tests the wstunnel path: an HTTP upgrade carrying a username header is answered with 101, then
 * raw bytes flow to the destination matched by the stream's first bytes and its echo flows back.
 * Covers a plain relay, an xor-coded relay chosen by a Sec-WebSocket-Key header, an unmatched
 * first line, and a missing tunnel config. open is also used by TrafficPlanTest.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WsTunnelTest {

    /**
     * No Sec-WebSocket-Key here, so the stream stays plain unless a caller passes the key as an
     * extra line.
     */
    static final String[] UPGRADE = {"GET / HTTP/1.1", "Host: 127.0.0.1", "Upgrade: websocket", "Connection: Upgrade", "username: alice"};

    /**
     * Opens a wstunnel connection, with the extra header lines, and checks the 101 answer.
     */
    static Socket open(TestServer server, String... extra) throws IOException {
        String[] lines = new String[UPGRADE.length + extra.length];
        System.arraycopy(UPGRADE, 0, lines, 0, UPGRADE.length);
        System.arraycopy(extra, 0, lines, UPGRADE.length, extra.length);
        StringBuilder response = new StringBuilder();
        // The server's answer is collected in response and must start with the 101 status line;
        // the returned socket then carries raw bytes.
        Socket socket = server.request(response, lines);
        assertTrue(response.toString().startsWith("HTTP/1.1 101 Switching Protocols"), response.toString());
        return socket;
    }

    /**
     * Xors every byte with one fixed byte; applying it twice gives back the input, so the same
     * helper both codes and checks.
     */
    static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ 0x5A);
        }
        return result;
    }

    @Test
    void plainRelay(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false); Socket socket = open(server)) {
            byte[] hello = "SSH-2.0-test\r\n".getBytes(StandardCharsets.UTF_8);
            socket.getOutputStream().write(hello);
            assertArrayEquals(hello, TestServer.readFully(socket.getInputStream(), hello.length));
            // Bytes 0 and 0xFF show arbitrary binary passes once the first line has chosen the
            // destination.
            byte[] more = {0, 1, 2, (byte) 0xFF};
            socket.getOutputStream().write(more);
            assertArrayEquals(more, TestServer.readFully(socket.getInputStream(), more.length));
        }
    }

    @Test
    void obfuscatedRelay(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false);
             Socket socket = open(server, "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==")) {
            byte[] hello = "SSH-2.0-test\r\nmore bytes".getBytes(StandardCharsets.UTF_8);
            // The whole stream, including bytes past the first line, goes out xor-coded, and the
            // echo must come back coded the same way.
            socket.getOutputStream().write(xor(hello));
            byte[] echo = TestServer.readFully(socket.getInputStream(), hello.length);
            assertArrayEquals(xor(hello), echo);
        }
    }

    @Test
    void unmatchedPrefixClosesAndMissingConfigAnswers500(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false); Socket socket = open(server)) {
            // This first line matches no configured prefix, so the server closes with nothing sent
            // back.
            socket.getOutputStream().write("HTTP-1.0 hello\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals(0, TestServer.readFully(socket.getInputStream(), -1).length);

            // Null tunnel configs make the next upgrade fail with 500.
            server.config.wstunnelConfigs = null;
            assertEquals("HTTP/1.1 500 Internal Server Error", server.refusal(UPGRADE));
        }
    }
}
