/*
 * Starts the server as a separate JVM and talks to it over one TCP connection. Each request is
 * written raw, and the test reads exactly the number of reply bytes it expects. The requests run
 * in order: identification, a read with no image, file and raw image loading with good and
 * malformed headers, options, an unknown command, and finally shutdown. After shutdown the process
 * must end with status 0.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talks to the server main class, started as its own process on a free loopback port. */
class ServerProtocolTest {
    /**
     * The reply the test expects from read both before any image is loaded and when the read is
     * refused.
     */
    private static final byte[] MINUS_ONE = {(byte) 0xFF, (byte) 0xFF};

    private InputStream in;
    private OutputStream out;

    @Test
    void answersEachMessageOfTheProtocol(@TempDir Path dir) throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the probe socket closes before the server
        // starts so the server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The child uses the same java binary and class path as the test, runs headless, and
        // writes its combined output to server.log in the temporary directory.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "TasmanBarcodeReader", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        try (Socket socket = connect(port)) {
            // Each blocking read gives up after 30 seconds, so a missing reply fails the test
            // instead of hanging it.
            socket.setSoTimeout(30000);
            in = socket.getInputStream();
            out = socket.getOutputStream();

            assertEquals("TasmanBarcodeReader", ask("who are you", 19));
            assertArrayEquals(MINUS_ONE, askBytes("read", 2));
            assertEquals("??", ask("getString,0", 2));

            File png = dir.resolve("white.png").toFile();
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY), "png", png);
            assertEquals("ok", ask("imagefile," + png.getPath(), 2));
            assertEquals("??", ask("imagefile," + dir.resolve("missing.png"), 2));

            assertEquals("ok", ask("image,4,2,4,8,0,0", 2));
            // The image data follows its header as a separate write, and its length equals the
            // second number times the third in the accepted header: 2 × 4 = 8 here and 2 × 2 = 4
            // below.
            assertEquals("ok", ask(new byte[8], 2));
            assertEquals("ok", ask("image,16,2,2,1,0,0", 2));
            assertEquals("ok", ask(new byte[4], 2));
            // The rejected headers have one field too few, a non-numeric field, and a fourth field
            // of 4 where 8 was accepted.
            assertEquals("??", ask("image,4,2,4,8,0", 2));
            assertEquals("??", ask("image,4,x,4,8,0,0", 2));
            assertEquals("??", ask("image,4,2,4,4,0,0", 2));

            assertEquals("ok", ask("options,code39,readeast", 2));
            // No licence is installed here, so the check refuses the read.
            assertArrayEquals(MINUS_ONE, askBytes("read", 2));
            assertEquals("??", ask("hello", 2));

            out.write("shutdown".getBytes());
            out.flush();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, server.exitValue());
        } finally {
            // Ends the child even when an assertion failed, so no server stays on the port.
            server.destroyForcibly();
        }
    }

    private static Socket connect(int port) throws Exception {
        // Retries while the server is still starting: 301 attempts 100 ms apart, about 30 seconds,
        // before the last ConnectException is thrown.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException notYet) {
                if (tries == 300) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    private String ask(String message, int replyLength) throws Exception {
        return new String(askBytes(message, replyLength));
    }

    private String ask(byte[] message, int replyLength) throws Exception {
        out.write(message);
        out.flush();
        return new String(read(replyLength));
    }

    private byte[] askBytes(String message, int replyLength) throws Exception {
        out.write(message.getBytes());
        out.flush();
        return read(replyLength);
    }

    private byte[] read(int length) throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Stops early at end of stream, so a closed connection yields a shorter array that fails
        // the comparison instead of blocking.
        while (reply.size() < length) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            reply.write(b);
        }
        return reply.toByteArray();
    }
}
