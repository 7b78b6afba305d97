/*
 * Probes a TCP server from the command line and prints UP or DOWN on standard output. run fills
 * the fields from the flags, then makes either one probe (TEST) or one probe per second (WAIT). A
 * probe opens a socket, reads one line and returns UP only if that line is the expected greeting.
 * Any connection or read failure returns DOWN. The socket field carries the latest connection
 * between calls, so the next probe or the end of run can close it.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class SockTest {
    
    private String hostname         = "localhost";
    private int port                = 1234;
    private String action           = "TEST";
    /**
     * Number of probe attempts in WAIT mode, not a duration in seconds.
     */
    private int time                = 10;
    /**
     * Shared by tryToConnect and run, and holds only the most recent attempt's socket.
     */
    Socket socket; 
    BufferedReader inReader = null;
    PrintWriter outWriter = null;
    
    private void run(String[] argv) {
        
        parseArgs(argv);
        
        // Action names are matched case-sensitively, so "test" falls through to the unknown-action
        // exit.
        if ("TEST".equals(action)) {
            System.out.println(tryToConnect());
        } else if ("WAIT".equals(action)) {
            String s = null;
            // With time 10 there are at most ten probes, stopping at the first UP. Each failed
            // probe is followed by a one-second sleep, so a silent server costs about ten seconds
            // plus connect and read time.
            for (int i = 0; i < time; i++) {
                s = tryToConnect();
                if ("UP".equals(s)) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Only the last probe's result is printed, with no trailing newline.
            System.out.print(s);
        } else {
            System.err.println("SockTest : unknown action " + action + " ... exiting !");
            System.exit(1);
        }
        
        try {
            // Closes the socket from the final probe once the result has been printed.
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            System.err.println("SockTest : I/O error when closing socket ... exiting !");
            e.printStackTrace();
            System.exit(0);
        }
    }
    
    private String tryToConnect() {
        
        String greetings = "";
        
        try {
            // Close the previous attempt's socket before a WAIT retry opens a new one.
            if (socket != null) {
                socket.close();
            }
            socket = new Socket(hostname, port);
            if (socket == null) {
                return "DOWN";
            }
            inReader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));
            outWriter = new PrintWriter(socket.getOutputStream(),
                    true);
            // A server that accepts but never greets counts as DOWN after one second.
            socket.setSoTimeout(1000);
            // If the server closes without sending a line, readLine returns null, which fails the
            // comparison below and yields DOWN. A read timeout throws an IOException, which is
            // caught as DOWN.
            greetings = inReader.readLine();
        } catch (UnknownHostException e) {
            return "DOWN";
        } catch (IOException e) {
            return "DOWN";
        }
        
        // The comparison is exact and case-sensitive against the line with its terminator already
        // removed.
        if (! "probserver ready".equals(greetings)) {
            System.err.println("SockTest : Incorrect input ");
            return "DOWN";
        } else {
            return "UP";
        }
    }
    
    private void parseArgs(String[] args) {
        // Each value flag consumes the next argument through ++i. For example, "-p 8080 -a WAIT"
        // sets port 8080 and action WAIT in two iterations.
        for (int i = 0; i < args.length; i++) {
            if ("-help".equals(args[i]) || "--help".equals(args[i])) {
                usage();
                System.exit(0);
            } else if ("-h".equals(args[i]) && (args.length > i + 1)) {
                hostname = args[++i];
            } else if ("-p".equals(args[i]) && (args.length > i + 1)) {
                port = Integer.parseInt(args[++i]);
            } else if ("-a".equals(args[i]) && (args.length > i + 1)) {
                action = args[++i];
            } else if ("-t".equals(args[i]) && (args.length > i + 1)) {
                time = Integer.parseInt(args[++i]);
            } else {
                // Reached both for unrecognised arguments and for a known flag given as the last
                // argument. The message is chosen only by whether more arguments follow.
                if (args.length > i + 1) {
                    System.err.println("SockTest : unknown argument " + args[i] + " ... exiting !");
                } else {
                    System.err.println("SockTest : parameter for argument " + args[i] + " not found ... exiting !");
                }
                usage();
                System.exit(1);
            }
        }
    }
    
    private void usage() {
        // The defaults shown are the current field values, so flags parsed before -help appear as
        // the defaults.
        System.out.println("SockTest -h host -p port -a action");
        System.out.println("-h hostname : hostname on which the server is running; default value is " + hostname);
        System.out.println("-p port : the port on which the server is reachable, default value is " + port);
        System.out.println("-a action : what kind of action to do, one of : ");
        System.out.println("  TEST : test whether the server is UP or DOWN (on standard output)");
        System.out.println("  WAIT : try to connect every second for <time> second.");
        System.out.println("-t time : maximum time for retries");
        System.out.println("-help or --help : print this help and exit");
        System.out.println();
    }
    
    public static void main(String[] argv) {
        SockTest st = new SockTest();
        st.run(argv);
    }
}
