package ir.ixrovel.cartable;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** Starts a fresh copy of the server's stand-in for each test and reads the SMS codes it prints. */
final class StandIn {
    private static final File OUTPUT = new File("target/stand-in.out");
    private static final String PID = "cartable.stand-in.pid";

    private StandIn() {
    }

    static void restart() throws Exception {
        String pid = System.getProperty(PID);
        // Waits for the old process to exit so it releases port 5010 before the new copy starts;
        // otherwise the connect probe could reach the old copy.
        if (pid != null) ProcessHandle.of(Long.parseLong(pid)).ifPresent(old -> { old.destroy(); old.onExit().join(); });
        Process process = new ProcessBuilder("python3", "stubs/cartable_server.py").redirectErrorStream(true).redirectOutput(OUTPUT).start();
        System.setProperty(PID, String.valueOf(process.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 250 times with 20 ms sleeps, about five seconds, and stops early if the
        // process dies.
        for (int i = 0; i < 250 && process.isAlive(); i++) {
            try (Socket ignored = new Socket("127.0.0.1", 5010)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(20);
            }
        }
        throw new IllegalStateException("the stand-in did not start: " + Files.readString(OUTPUT.toPath()));
    }

    /** The last code that the stand-in's SMS gateway "sent" to phone. */
    static String smsCode(String phone) throws IOException {
        List<String> lines = Files.readAllLines(OUTPUT.toPath());
        // Scans from the end so the newest code wins, e.g. the line "SMS 123 4821" yields "4821".
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("SMS " + phone + " ")) return lines.get(i).substring(lines.get(i).lastIndexOf(' ') + 1);
        }
        throw new AssertionError("no SMS to " + phone);
    }
}
