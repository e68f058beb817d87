/*
 * Drives a test server through console lines and raw sockets to check each resourcepack.delivery
 * mode from start to finish. With same-port, the download URL uses the game port, the zip served
 * there matches the file on disk, and an unknown path gets 404. On that port, game bytes still
 * reach the game and an HTTP request is still answered, even when either arrives in two reads.
 * With http the pack has its own port until a reload switches the mode. With url, a failed
 * download leaves the player on the fallback, and with none no pack is offered.
 */
package fi.melvovia.intercom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Getting the pack to players, and who then sees the banner. */
class DeliveryTest {

    @TempDir
    Path folder;

    /** What the port answers to these bytes, read to its end. */
    static byte[] ask(int port, String request) throws IOException {
        // readAllBytes returns only at end of stream, so this relies on the server closing the
        // connection once it has answered.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return socket.getInputStream().readAllBytes();
        }
    }

    /** Writes the first bytes, waits so that they arrive as a read of their own, then writes the rest. */
    static void split(Socket socket, byte[] first, byte[] rest) throws Exception {
        // Without no-delay the two small writes could be merged into one segment, and the split
        // this helper is for would not happen.
        socket.setTcpNoDelay(true);
        socket.getOutputStream().write(first);
        Thread.sleep(300);
        socket.getOutputStream().write(rest);
    }

    @Test
    void samePortServesThePackBesideTheGame() throws Exception {
        try (TestServer server = new TestServer(folder, JobsTest.FAST)) {
            JobsTest.joinWithPack(server, "Alice");
            server.type("announce status");
            server.await("Players who see the banner: 1 of 1");
            // The pack line reads "[Alice] resource pack: <url> ...", so the regex keeps only the
            // URL.
            String url = server.output().replaceAll("(?s).*\\[Alice\\] resource pack: (\\S+) .*", "$1");
            assertTrue(url.startsWith("http://127.0.0.1:" + server.port + "/"), url);
            byte[] answer = ask(server.port, "GET " + url.substring(url.indexOf('/', 7)) + " HTTP/1.1\r\nHost: x\r\n\r\n");
            byte[] zip = Files.readAllBytes(server.data.resolve("resourcepack.zip"));
            assertTrue(new String(answer, StandardCharsets.US_ASCII).startsWith("HTTP/1.1 200 OK"));
            // The body comes last in the answer, so its final zip.length bytes must equal the zip
            // on disk byte for byte.
            assertArrayEquals(zip, Arrays.copyOfRange(answer, answer.length - zip.length, answer.length));
            // A name that is not the current build's SHA-1 gets 404, because the download handler
            // maps only that SHA-1 to the zip.
            assertTrue(new String(ask(server.port, "GET /intercom-pack/unknown.zip HTTP/1.1\r\n\r\n"),
                    StandardCharsets.US_ASCII).startsWith("HTTP/1.1 404"));
            try (Socket game = new Socket("127.0.0.1", server.port)) {
                // These 13 bytes are not an HTTP request, so the hook on the game port must pass
                // them on to the game, and the server line then reports them.
                game.getOutputStream().write(new byte[] {16, 0, 127, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'});
                server.await("\\[server\\] game protocol: 13 bytes");
            }
            try (Socket game = new Socket("127.0.0.1", server.port)) {
                // The same 13 bytes, split after the first two, check that the hook still sends
                // them to the game when its first read holds only two bytes.
                split(game, new byte[] {16, 0}, new byte[] {127, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'});
                server.await("\\[server\\] game protocol: 13 bytes");
            }
            try (Socket pack = new Socket("127.0.0.1", server.port)) {
                // An HTTP request split after "GE" must still be recognised as a pack download and
                // answered with 404.
                split(pack, "GE".getBytes(StandardCharsets.US_ASCII),
                        "T /intercom-pack/unknown.zip HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(new String(pack.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).startsWith("HTTP/1.1 404"));
            }
        }
    }

    @Test
    void httpServesOnItsOwnPortUntilTheModeChanges() throws Exception {
        int port = TestServer.freePort();
        // FAST ends inside the resourcepack section, so these lines, indented by two spaces, add
        // the delivery, public host, HTTP bind and port to that section.
        String http = JobsTest.FAST + "  delivery: http\n  public-host: \"127.0.0.1\"\n  http:\n    bind: \"127.0.0.1\"\n    port: " + port + "\n";
        try (TestServer server = new TestServer(folder, http)) {
            server.await("\\[Intercom\\] Pack delivery HTTP");
            server.type("join Alice op");
            server.await("\\[Alice\\] resource pack: http://127.0.0.1:" + port + "/intercom-pack/");
            server.await("\\[Alice\\] pack status: SUCCESSFULLY_LOADED");
            Files.writeString(server.data.resolve("config.yml"), http.replace("delivery: http", "delivery: same-port"));
            server.type("announce reload", "announce status");
            server.await("delivery same-port");
            // A changed mode makes apply stop the old delivery, so nothing listens on the old port
            // and the connection is refused.
            assertThrows(ConnectException.class, () -> ask(port, "GET / HTTP/1.1\r\n\r\n"));
        }
    }

    @Test
    void aPackThatFailsLeavesThePlayerOnTheFallback() throws Exception {
        // The port is free and nothing listens on it, so the client's download is expected to
        // fail.
        String url = "http://127.0.0.1:" + TestServer.freePort() + "/pack.zip";
        try (TestServer server = new TestServer(folder, JobsTest.FAST
                + "  delivery: url\n  url: \"" + url + "\"\n  sha1: \"0123456789abcdef0123456789abcdef01234567\"\n")) {
            server.type("join Alice op");
            server.await("\\[Alice\\] resource pack: " + url + " sha1 0123456789abcdef0123456789abcdef01234567");
            // Any status other than accepted, downloaded or loaded takes the player out of the
            // loaded set. She is therefore counted 0 of 1 and gets the announcement in chat.
            server.await("\\[Alice\\] pack status: FAILED_DOWNLOAD");
            server.type("announce test Hi", "announce status");
            server.await("\\[Alice\\] chat: .*Announcement.*Hi");
            server.await("Players who see the banner: 0 of 1");
        }
    }

    @Test
    void noneSendsNothing() throws Exception {
        try (TestServer server = new TestServer(folder, JobsTest.FAST + "  delivery: none\n")) {
            // The five-tick wait runs past the one-tick send delay, so a missing pack line means
            // no pack was sent, not that it is still on its way.
            server.type("join Alice op", "wait 5", "announce test Hi");
            server.await("\\[Alice\\] chat: .*Announcement.*Hi");
            assertFalse(server.output().contains("resource pack:"));
        }
    }
}
