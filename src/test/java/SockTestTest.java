/*
 * Runs the compiled SockTest class in a child JVM against short-lived loopback peers and checks
 * what it prints. Each test starts a peer with peer() or takes an unused port from freePort(),
 * passes that port to sockTest() with -p, and asserts on the returned stdout (index 0) and stderr
 * (index 1). Status goes to stdout as UP or DOWN, error messages go to stderr, and usage text goes
 * to stdout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SockTestTest {

    /** Runs SockTest as its own process, failing if it runs over 20 s; returns its stdout and stderr. */
    private static String[] sockTest(String... args) throws Exception {
        // Uses the java binary of the JVM running the tests with target/classes as classpath, so
        // SockTest must be compiled there first.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "SockTest"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        // Streams are read only after exit; a run still going at 20 s is killed so the test fails
        // instead of hanging.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("SockTest still running after 20 s");
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {out, err};
    }

    /** Opens a loopback peer that answers each connection with the next greeting; returns its port. */
    private static String peer(String... greetings) throws IOException {
        // Port 0 lets the OS pick a free port, and binding to localhost keeps the peer off other
        // interfaces.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            // Closing the server once the greetings run out means two greetings serve exactly two
            // connections and later ones are refused.
            try (server) {
                for (String greeting : greetings) {
                    try (Socket socket = server.accept()) {
                        // Autoflush makes println send the line before the socket closes.
                        new PrintWriter(socket.getOutputStream(), true).println(greeting);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a peer still blocked in accept() doesn't keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return String.valueOf(server.getLocalPort());
    }

    private static String freePort() throws IOException {
        // The socket closes on return, so usually nothing listens on that port when SockTest
        // connects.
        try (ServerSocket server = new ServerSocket(0)) {
            return String.valueOf(server.getLocalPort());
        }
    }

    @Test
    public void reportsUpOnlyOnTheExactGreeting() throws Exception {
        String[] up = sockTest("-p", peer("probserver ready"));
        assertEquals("UP" + System.lineSeparator(), up[0]);

        // The trailing space breaks the exact match, so action TEST prints DOWN plus a message on
        // stderr.
        String[] wrong = sockTest("-a", "TEST", "-p", peer("probserver ready "));
        assertEquals("DOWN" + System.lineSeparator(), wrong[0]);
        assertTrue(wrong[1].contains("SockTest : Incorrect input"));

        assertEquals("DOWN" + System.lineSeparator(), sockTest("-p", freePort())[0]);
    }

    @Test
    public void waitRetriesUntilUpOrAttemptsRunOut() throws Exception {
        String port = peer("wrong greeting", "probserver ready");
        // The first connection gets the wrong greeting and the second the right one, so UP needs a
        // retry; WAIT output has no line separator.
        assertEquals("UP", sockTest("-a", "WAIT", "-t", "5", "-p", port)[0]);

        assertEquals("DOWN", sockTest("-a", "WAIT", "-t", "2", "-p", freePort())[0]);

        // A peer that accepts the connection (in its backlog) but never greets.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("localhost"))) {
            String silentPort = String.valueOf(silent.getLocalPort());
            assertEquals("DOWN", sockTest("-a", "WAIT", "-t", "2", "-p", silentPort)[0]);
        }
    }

    @Test
    public void helpAndArgumentErrors() throws Exception {
        assertTrue(sockTest("--help")[0].startsWith("SockTest -h host -p port -a action"));

        assertTrue(sockTest("-a", "PING")[1].contains("SockTest : unknown action PING ... exiting !"));

        String[] unknown = sockTest("-x", "y");
        assertTrue(unknown[1].contains("SockTest : unknown argument -x ... exiting !"));
        // A bad argument prints the error to stderr and the usage text to stdout.
        assertTrue(unknown[0].startsWith("SockTest -h host"));

        String[] missing = sockTest("-p");
        assertTrue(missing[1].contains("SockTest : parameter for argument -p not found ... exiting !"));
        assertTrue(missing[0].startsWith("SockTest -h host"));
    }
}
