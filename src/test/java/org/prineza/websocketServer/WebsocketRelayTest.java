/*
 * Drives the WebSocket path of the server with the JDK HttpClient WebSocket and with hand-built
 * frames on a raw socket, relying on the configured destinations echoing what they get. "/tcp"
 * relays each frame's payload to a TCP destination, plain or over TLS, and frames the echo back.
 * "/ws" passes the whole connection to a WebSocket destination. The refusals test maps malformed
 * or unauthorized upgrades to their HTTP status lines. Each test owns a TestServer in a temporary
 * directory, and some tests change its config after start.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.User;

class WebsocketRelayTest {

    /**
     * Collects the text of every message received.
     */
    static class Messages implements WebSocket.Listener {
        /**
         * Unbounded queue handed from the client's listener thread to the test thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Each call adds one entry even when last is false, so a reply the server splits
            // across frames arrives as several strings.
            received.add(StandardCharsets.UTF_8.decode(data).toString());
            // The JDK WebSocket delivers only as many messages as requested; without asking for
            // one more after each, a test's second message would never arrive.
            webSocket.request(1);
            // A null stage tells the client the data may be reclaimed at once.
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            received.add(data.toString());
            webSocket.request(1);
            return null;
        }

        String next() throws InterruptedException {
            // Returns null after ten seconds, so a missing reply fails the assertEquals instead of
            // hanging the test.
            return received.poll(10, TimeUnit.SECONDS);
        }
    }

    /**
     * join blocks until the opening handshake completes and throws if the server refuses it.
     */
    static WebSocket connect(TestServer server, String path, Messages messages) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + server.config.port + path), messages).join();
    }

    @Test
    void tcpDestinationGetsFramePayloads(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            Messages messages = new Messages();
            // The username goes in the query string on this path, while the wstunnel path in
            // WsTunnelTest takes it from a header.
            WebSocket webSocket = connect(server, "/tcp?username=alice", messages);
            webSocket.sendBinary(ByteBuffer.wrap("first frame".getBytes(StandardCharsets.UTF_8)), true).join();
            assertEquals("first frame", messages.next());
            webSocket.sendBinary(ByteBuffer.wrap("second".getBytes(StandardCharsets.UTF_8)), true).join();
            assertEquals("second", messages.next());
        }
    }

    /**
     * A masked binary frame whose mask key is zero, so the payload reads as it is.
     */
    static byte[] frame(String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[6 + payload.length];
        // 0x82 sets FIN with the binary opcode.
        frame[0] = (byte) 0x82;
        // Mask bit plus a seven-bit length, so this encoding only holds for payloads up to 125
        // bytes; for "one" the frame is 9 bytes with 0x83 here.
        frame[1] = (byte) (0x80 | payload.length);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    @Test
    void framesReadTogetherBeforeTheConnectAreAllRelayed(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false);
             Socket socket = server.request(new StringBuilder(), "GET /tcp?username=alice HTTP/1.1", "Host: 127.0.0.1",
                     "Upgrade: websocket", "Connection: Upgrade", "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==", "Sec-WebSocket-Version: 13")) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            frames.write(frame("one"));
            frames.write(frame("two"));
            // Both frames go out in one write, so the server may read them together before its
            // destination connection exists, and neither may be dropped.
            socket.getOutputStream().write(frames.toByteArray());
            // The destination's answer may come back in other frames
            StringBuilder echoed = new StringBuilder();
            // "onetwo" has 6 characters, so reading stops once both payloads are back, however the
            // server split them into frames.
            while (echoed.length() < 6) {
                byte[] head = TestServer.readFully(socket.getInputStream(), 2);
                assertEquals((byte) 0x82, head[0]);
                // Server frames are unmasked and short here, so the second header byte is the
                // payload length itself.
                echoed.append(new String(TestServer.readFully(socket.getInputStream(), head[1]), StandardCharsets.UTF_8));
            }
            assertEquals("onetwo", echoed.toString());
        }
    }

    @Test
    void tlsDestination(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("echo.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "echo", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").start();
        // Exit code 0 shows the keystore was written before it is loaded below.
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(store.toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, since this context serves the echo side of the connection.
        tls.init(keys.getKeyManagers(), null, null);
        // Points the default JSSE trust store at the generated certificate so a default-configured
        // TLS client in this JVM accepts the echo server; finally clears both properties for later
        // tests.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (TestServer server = new TestServer(dir, false)) {
            // The destination is switched after start to a TLS echo server on a free port, which
            // works because the websocketConfig entry is read per connection.
            server.config.websocketConfig.get(0).destPort = TestServer.startEcho(tls.getServerSocketFactory().createServerSocket(0));
            server.config.websocketConfig.get(0).useSSL = true;
            Messages messages = new Messages();
            WebSocket webSocket = connect(server, "/tcp?username=alice", messages);
            webSocket.sendBinary(ByteBuffer.wrap("over tls".getBytes(StandardCharsets.UTF_8)), true).join();
            assertEquals("over tls", messages.next());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void websocketDestinationGetsTheWholeConnection(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            Messages messages = new Messages();
            WebSocket webSocket = connect(server, "/ws?username=alice", messages);
            // Text frames, which the /tcp tests never send, must reach the destination and come
            // back, which is why Messages also handles onText.
            webSocket.sendText("one", true).join();
            assertEquals("one", messages.next());
            webSocket.sendText("two", true).join();
            assertEquals("two", messages.next());
        }
    }

    @Test
    void refusals(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, false)) {
            // A user whose expire date is in the past, added beside the first configured user.
            User expired = new User();
            expired.username = "bob";
            expired.expireDate = "2020-01-01";
            server.config.users = new User[]{server.config.users[0], expired};
            String upgrade = "Upgrade: websocket";
            String connection = "Connection: Upgrade";
            String key = "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==";
            String version = "Sec-WebSocket-Version: 13";
            String host = "Host: 127.0.0.1";

            // Each refusal call yields only the status line; a request line that does not parse
            // gives 400.
            assertEquals("HTTP/1.1 400 Bad Request", server.refusal("NOT A REQUEST LINE AT ALL", host));
            // Without the upgrade headers the request is answered 406.
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal("GET /tcp?username=alice HTTP/1.1", host));
            // An empty username is 401, as are an unknown user and the expired one below.
            assertEquals("HTTP/1.1 401 Unauthorized", server.refusal("GET /tcp?username= HTTP/1.1", host, upgrade, connection, key, version));
            // A missing Host header gives 404 even for a valid user.
            assertEquals("HTTP/1.1 404 Not Found", server.refusal("GET /tcp?username=alice HTTP/1.1", upgrade, connection, key, version));
            assertEquals("HTTP/1.1 401 Unauthorized", server.refusal("GET /tcp?username=carol HTTP/1.1", host, upgrade, connection, key, version));
            assertEquals("HTTP/1.1 401 Unauthorized", server.refusal("GET /tcp?username=bob HTTP/1.1", host, upgrade, connection, key, version));
            // A path with no matching config gives 406.
            assertEquals("HTTP/1.1 406 Not Acceptable", server.refusal("GET /none?username=alice HTTP/1.1", host, upgrade, connection, key, version));
            // Done last because with no websocketConfig every later upgrade fails with 500.
            server.config.websocketConfig = null;
            assertEquals("HTTP/1.1 500 Internal Server Error", server.refusal("GET /tcp?username=alice HTTP/1.1", host, upgrade, connection, key, version));
        }
    }
}
