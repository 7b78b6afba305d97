// Stand-in for the probserver that SockTest checks, which can't be had here: it listens on the
// given port (default 1234) until killed and writes "probserver ready" to each connection.
// Start it as: java stubs/ProbServer.java [port]
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class ProbServer {

    public static void main(String[] argv) throws IOException {
        int port = argv.length > 0 ? Integer.parseInt(argv[0]) : 1234;
        try (ServerSocket server = new ServerSocket(port)) {
            while (true) {
                try (Socket socket = server.accept()) {
                    new PrintWriter(socket.getOutputStream(), true).println("probserver ready");
                }
            }
        }
    }
}
