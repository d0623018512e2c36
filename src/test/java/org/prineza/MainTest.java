/*
 * Runs Main.main, sends it one raw HTTP request on port 3335 and checks that standard output holds
 * the request line and header lines printed as a list, without the body.
 */
package org.prineza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsTheRequestAndHeaderLines() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapped before Main starts so all of its output is captured; restored in finally before
        // the assertion.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Thread main = new Thread(() -> {
                try {
                    Main.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            main.start();
            Socket socket = null;
            // Retries up to 100 times, 100 ms apart, giving Main about 10 seconds to start
            // listening.
            for (int i = 0; i < 100 && socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", 3335);
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            try (Socket client = socket) {
                client.getOutputStream().write("GET /path HTTP/1.1\r\nHost: example\r\nAccept: */*\r\n\r\nbody"
                        .getBytes(StandardCharsets.UTF_8));
                // Waits up to 10 seconds for Main to return before the captured output is read.
                main.join(10000);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals("[GET /path HTTP/1.1, Host: example, Accept: */*]", printed.toString(StandardCharsets.UTF_8).trim());
    }
}
