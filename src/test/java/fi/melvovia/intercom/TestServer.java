package fi.melvovia.intercom;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The stand-in server in a folder of its own, with the built plugin jar in plugins/ and the given
 * config.yml, typed at through its console.
 */
final class TestServer implements AutoCloseable {

    final Path folder;
    final Path data;
    final int port;
    private final PipedOutputStream console = new PipedOutputStream();
    private final List<String> lines = new ArrayList<>();
    private final Thread thread;
    /**
     * Index of the first line that await has not yet consumed; await reads and advances it only
     * while holding the lines lock.
     */
    private int next;

    TestServer(Path folder, String config) throws IOException {
        this.folder = folder;
        this.data = folder.resolve("plugins/Intercom");
        this.port = freePort();
        Files.createDirectories(data);
        // Needs the plugin.jar system property set to the built jar; Files.copy without
        // REPLACE_EXISTING throws if intercom.jar already exists, so each server needs a fresh
        // folder.
        Files.copy(Path.of(System.getProperty("plugin.jar")), folder.resolve("plugins/intercom.jar"));
        Files.writeString(folder.resolve("server.properties"), "server-ip=127.0.0.1\nserver-port=" + port + "\n");
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        StandInServer server = new StandInServer(folder.toFile(), new PipedInputStream(console), new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Bytes are buffered until a newline and the whole line is then decoded as UTF-8,
                // so multibyte characters are never split; a carriage return before the newline
                // would stay in the line.
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                // Adding and notifying on the same monitor that await waits on wakes it to rescan.
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    lines.notifyAll();
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        thread = new Thread(server::run, "test server");
        thread.start();
        await("\\[server\\] Done");
        // Rewinds so awaits after startup scan again from the first line, startup output included.
        next = 0;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Types lines at the console. */
    void type(String... typed) throws IOException {
        for (String line : typed) console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        console.flush();
    }

    /** The next line after the last one awaited that contains a match, waiting up to 20 seconds for it. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 20_000;
        synchronized (lines) {
            while (true) {
                for (; next < lines.size(); next++) {
                    if (pattern.matcher(lines.get(next)).find()) return lines.get(next++);
                }
                long left = end - System.currentTimeMillis();
                // fail throws, so a timeout ends the loop with the whole output in the message.
                if (left <= 0) fail("no line matching " + regex + " in:\n" + String.join("\n", lines));
                try {
                    // Waits at most the time left; after a wakeup only lines added since then are
                    // scanned, because next already sits at the end.
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Every line printed so far. */
    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Stops the server, as its console's stop does. */
    @Override
    public void close() throws IOException, InterruptedException {
        // Writing to the pipe after its reading thread has died throws IOException, so stop is
        // typed only while the server thread runs.
        if (thread.isAlive()) type("stop");
        // Returns after 20 seconds even if the server is still running, without reporting it.
        thread.join(20_000);
    }
}
