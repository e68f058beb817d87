/*
 * Runs whole jobs through a test server that is driven by console lines. The jobs cover the first
 * enable, which writes the plugin's files but keeps an owner's edits, and the announce dialog with
 * its rules. They also cover banner playback for pack players with the fallback for the others,
 * the server-ticks driver, reload, clear, status, the announcement log, and a player who quits in
 * the middle of a banner. FAST keeps each banner to a few ticks and sends the pack one tick after
 * a join. joinWithPack gives a test a player who counts as having the pack loaded.
 */
package fi.melvovia.intercom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of an owner, a player and an admin, each through the plugin in the stand-in server. */
class JobsTest {

    /** Short banners, and the pack sent a tick after joining. */
    static final String FAST = """
            announcement:
              gap-ticks: 2
              cooldown-seconds: 30
            timing:
              enter-ticks: 2
              exit-ticks: 2
              hold-base-ticks: 4
              hold-ticks-per-character: 0
            fallback:
              mode: both
            resourcepack:
              send-delay-ticks: 1
            """;

    @TempDir
    Path folder;

    /** An op whose client loaded the pack. */
    static void joinWithPack(TestServer server, String name) throws Exception {
        server.type("join " + name + " op");
        server.await("\\[" + name + "\\] pack status: SUCCESSFULLY_LOADED");
    }

    @Test
    void enableWritesFilesKeepsEditsAndDisableStops() throws Exception {
        // This is the plugin's data folder under the server root. messages.yml is written before
        // the server starts, so enable finds an owner's edit already in place.
        Path data = folder.resolve("plugins/Intercom");
        Files.createDirectories(data);
        Files.writeString(data.resolve("messages.yml"), "prefix: \"edited \"\nqueued: \"\"\n");
        // With no config text the plugin writes its defaults, which include max-characters: 120,
        // and the log line shows SAME_PORT delivery.
        try (TestServer server = new TestServer(folder, null)) {
            server.await("\\[Intercom\\] Pack delivery SAME_PORT, text shader: vanilla \\+ Intercom");
            assertTrue(Files.readString(data.resolve("config.yml")).contains("max-characters: 120"));
            assertTrue(Files.isRegularFile(data.resolve("pack-overrides/README.txt")));
            assertTrue(Files.isRegularFile(data.resolve("resourcepack.zip")));
            // The second announcement waits behind the first, which is why clear reports one
            // waiting.
            server.type("pa test hello", "pa test again", "intercom clear");
            // A message missing from the edited file comes from the jar's copy; one set to "" is off.
            server.await("\\[console\\] edited <green>Your announcement is on its way");
            server.await("\\[console\\] edited .*Cleared the banner and 1 waiting");
            assertFalse(server.output().contains("queued at position"));
        }
        // After shutdown, messages.yml still holds the owner's edit and has not been overwritten.
        assertTrue(Files.readString(data.resolve("messages.yml")).startsWith("prefix: \"edited \""));
        assertTrue(Files.readString(data.resolve("announcements.log")).contains("hello"));
    }

    @Test
    void bareAnnounceOpensTheRightDialogOrRefuses() throws Exception {
        // A 40-tick send delay keeps Bob's pack from loading before his dialog opens, so he gets
        // the plain dialog.
        try (TestServer server = new TestServer(folder, FAST.replace("send-delay-ticks: 1", "send-delay-ticks: 40"))) {
            // Bob holds only the announce permission and Carol holds none. The bare announce typed
            // at the console has no player to show a dialog to.
            server.type("join Bob", "perm Bob intercom.announce", "as Bob announce", "join Carol", "as Carol announce", "announce");
            String plain = server.await("\\[Bob\\] dialog: ");
            // The plain dialog gives its input a label and the 120 limit, and does not use the
            // intercom:ui font.
            assertTrue(plain.contains("| input: Message \"\" (max 120)") && !plain.contains("intercom:ui"), plain);
            server.await("\\[Carol\\] chat: .*You may not make announcements");
            server.await("\\[console\\] .*Only players can write in the dialog");
            joinWithPack(server, "Alice");
            server.type("as Alice announce");
            String skinned = server.await("\\[Alice\\] dialog: ");
            // With the pack loaded, Alice's dialog is drawn in the intercom:ui font and its input
            // carries no label.
            assertTrue(skinned.contains("<font:intercom:ui>") && skinned.contains("| input: \"\""), skinned);
        }
    }

    @Test
    void dialogSendAcceptsOrReopensWithTheCleanedText() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            joinWithPack(server, "Alice");
            // A message of only spaces is refused, and the dialog opens again with an empty input.
            server.type("as Alice announce", "send Alice    ");
            server.await("\\[Alice\\] chat: .*Write something first");
            server.await("\\[Alice\\] dialog: .*\\| input: \"\" ");
            // '@' is 7 px wide, so 37 fit a line of the banner's 260 px.
            String wide = "@".repeat(120);
            server.type("send Alice " + wide);
            // At 37 characters a line, 120 characters need 4 lines (37 + 37 + 37 + 9), one more
            // than the limit of 3, so the dialog reopens with the text still in it.
            server.await("\\[Alice\\] chat: .*takes 4 lines on the banner; the most is 3");
            server.await("\\[Alice\\] dialog: .*\"" + wide + "\"");
            // Each run of spaces is squeezed to a single space, so the banner shows "Hello there".
            server.type("send Alice Hello   there");
            server.await("\\[Alice\\] boss bar shown: .*Hello there");
            server.await("\\[Alice\\] chat: .*Your announcement is on its way");
        }
    }

    @Test
    void bannerPlaysForPackPlayersWithFallbackForTheRestOneAtATime() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            joinWithPack(server, "Alice");
            joinWithPack(server, "Bob");
            // Declining takes Bob out of the loaded set. He gets the action-bar and chat fallback
            // while Alice gets the boss bar.
            server.type("pack Bob DECLINED", "announce test First", "announce test Second");
            String bar = server.await("\\[Alice\\] boss bar shown: .*First");
            // The banner text is set in the intercom:banner font, and its colour starts with #FA.
            assertTrue(bar.contains("<font:intercom:banner><#FA"), bar);
            server.await("\\[Alice\\] sound: intercom:chime_open");
            server.await("\\[Bob\\] action bar: .*First");
            server.await("\\[Bob\\] chat: .*Announcement.*First");
            server.await("\\[console\\] .*on its way");
            // Second waits at position 1 until First has finished.
            server.await("\\[console\\] .*queued at position 1");
            // For Alice the banner runs in this order: dimming post effect, text change, closing
            // chime, effects cleared, bar hidden, and only then the queued announcement.
            server.await("\\[Alice\\] post effects: \\[intercom:dim_");
            server.await("\\[Alice\\] boss bar renamed: ");
            server.await("\\[Alice\\] sound: intercom:chime_close");
            server.await("\\[Alice\\] post effects: \\[\\]");
            server.await("\\[Alice\\] boss bar hidden");
            server.await("\\[Alice\\] boss bar shown: .*Second");
            // No line anywhere in the output gives Bob a boss bar.
            assertFalse(server.output().contains("[Bob] boss bar"));
        }
    }

    @Test
    void serverTicksSendEveryFrameAsAStep() throws Exception {
        // The driver key goes in right after timing:, so it becomes part of that section.
        try (TestServer server = new TestServer(folder, FAST.replace("timing:", "timing:\n  driver: server-ticks"))) {
            joinWithPack(server, "Alice");
            server.type("announce test Hi");
            // Step phase: green 192 + step, so a step frame's colour is #FAC0.. to #FAFF...
            server.await("\\[Alice\\] boss bar shown: .*<#FAC0");
            // Under server-ticks, each step reaches the client as a rename of its own between the
            // bar being shown and being hidden.
            server.await("\\[Alice\\] boss bar renamed: .*<#FAF7");
            server.await("\\[Alice\\] boss bar renamed: .*<#FA00");
            server.await("\\[Alice\\] boss bar renamed: .*<#FAFF");
            server.await("\\[Alice\\] boss bar hidden");
        }
    }

    @Test
    void submitRulesCooldownQueueAndLength() throws Exception {
        // queue-size 1 and max-characters 10 go into the announcement section, right after
        // gap-ticks.
        try (TestServer server = new TestServer(folder, FAST.replace("gap-ticks: 2", "gap-ticks: 2\n  queue-size: 1\n  max-characters: 10"))) {
            server.type("join Bob", "perm Bob intercom.announce", "as Bob announce", "send Bob one");
            server.await("\\[Bob\\] chat: .*on its way");
            server.type("as Bob announce", "send Bob two");
            // cooldown-seconds is 30, and a second may pass before the check, so either 29 or 30
            // may be shown.
            server.await("\\[Bob\\] chat: .*Wait (29|30) s before your next announcement");
            // Bob's announcement is playing, so three takes the only place in the queue. Four then
            // finds the queue full, and the 11-character text is over the limit of 10.
            server.type("announce test three", "announce test four", "announce test 12345678901");
            server.await("\\[console\\] .*queued at position 1");
            server.await("\\[console\\] .*The queue is full");
            server.await("\\[console\\] .*That is 11 characters; the most is 10");
        }
    }

    @Test
    void testIsForAdminsAndSkipsTheCooldown() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            // Alice's second test announcement is queued; the 30-second cooldown does not hold it
            // back.
            server.type("join Alice", "perm Alice intercom.admin", "as Alice announce test one", "as Alice announce test two",
                    "join Bob", "perm Bob intercom.announce", "as Bob announce test three");
            server.await("\\[Alice\\] chat: .*on its way");
            server.await("\\[Alice\\] chat: .*queued at position 1");
            // Without the admin permission, the test subcommand is not known to Bob at all.
            server.await("\\[Bob\\] chat: <red>Unknown or incomplete command: announce test three");
        }
    }

    @Test
    void openForAPlayerWithTheirNameSuggested() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            // Tab on b offers Bob, and open matches bob to Bob whatever the case. A name that is
            // not online is refused, and Bob, who holds only the announce permission, gets nothing
            // for o.
            server.type("join Alice op", "join Bob", "perm Bob intercom.announce", "tab Alice announce open b",
                    "announce open bob", "announce open Nobody", "tab Bob announce o");
            assertEquals("[Alice] tab: [Bob]", server.await("\\[Alice\\] tab: "));
            server.await("\\[Bob\\] dialog: Announcement");
            server.await("\\[console\\] .*No player named Nobody is online");
            assertEquals("[Bob] tab: []", server.await("\\[Bob\\] tab: "));
        }
    }

    @Test
    void reloadRereadsTheFilesAndRedeliversThePack() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            joinWithPack(server, "Alice");
            // FAST ends in the resourcepack section, so the description lands there. It changes
            // pack.mcmeta, and with it the zip and its SHA-1.
            Files.writeString(server.data.resolve("config.yml"), FAST + "  description: \"Changed\"\n");
            Files.writeString(server.data.resolve("messages.yml"), "reloaded: \"again <sha1> <shader>\"\n");
            // The SHA-1 has changed, so apply sends the rebuilt pack to Alice.
            server.type("announce reload");
            String sent = server.await("\\[Alice\\] resource pack: ");
            String answer = server.await("\\[console\\] again ");
            // The pack line ends with the SHA-1, and <sha1> in the message is expected to give its
            // first eight characters.
            assertEquals("[console] again " + sent.substring(sent.lastIndexOf(' ') + 1, sent.lastIndexOf(' ') + 9)
                    + " vanilla + Intercom", answer);
            assertTrue(Files.readString(server.data.resolve("resourcepack/pack.mcmeta")).contains("\"Changed\""));
        }
    }

    @Test
    void clearDropsTheQueueAndTheBanner() throws Exception {
        // A 200-tick hold keeps the first announcement on screen while two and three wait, so
        // clear has a banner and two queued announcements to drop.
        try (TestServer server = new TestServer(folder, FAST.replace("hold-base-ticks: 4", "hold-base-ticks: 200"))) {
            joinWithPack(server, "Alice");
            server.type("announce test one", "announce test two", "announce test three");
            server.await("\\[Alice\\] boss bar shown");
            server.await("\\[console\\] .*queued at position 2");
            server.type("announce clear");
            server.await("\\[Alice\\] boss bar hidden");
            server.await("\\[console\\] .*Cleared the banner and 2 waiting");
        }
    }

    @Test
    void statusTellsVersionPackShaderViewersDriverAndQueue() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            joinWithPack(server, "Alice");
            server.type("join Bob", "announce status");
            server.await("\\[console\\] <gray>Intercom 1.0.0");
            server.await("\\[console\\] <gray>Pack: sha1 [0-9a-f]{40}, delivery same-port");
            server.await("\\[console\\] <gray>Text shader: vanilla \\+ Intercom");
            server.await("\\[console\\] <gray>Players who see the banner: 1 of 2");
            // Alice loaded the pack and Bob only joined, which gives 1 of 2. With no driver set,
            // the status shows client-clock.
            server.await("\\[console\\] <gray>Animation driver: client-clock, queued: 0$");
        }
    }

    @Test
    void everyAcceptedAnnouncementIsLogged() throws Exception {
        try (TestServer server = new TestServer(folder, FAST)) {
            // The second text is 50 + 80 = 130 characters, over the default limit of 120, so it is
            // refused and never logged.
            server.type("announce test Logged line", "announce test 12345678901234567890123456789012345678901234567890"
                    + "12345678901234567890123456789012345678901234567890123456789012345678901234567890");
            server.await("\\[INFO\\] \\[Intercom\\] Announcement by Console \\(console\\): Logged line");
            server.await("\\[console\\] .*That is 130 characters");
        }
        List<String> log = Files.readAllLines(folder.resolve("plugins/Intercom/announcements.log"));
        // Only the accepted line reaches the log: an ISO date-time, the name, the source and the
        // text, separated by tabs.
        assertEquals(1, log.size());
        assertTrue(log.get(0).matches("\\d{4}-\\d\\d-\\d\\dT[^\\t]+\\tConsole\\tconsole\\tLogged line"), log.get(0));
    }

    @Test
    void aQuittingPlayerIsLetGo() throws Exception {
        // A 20-tick hold keeps the banner up while Alice quits.
        try (TestServer server = new TestServer(folder, FAST.replace("hold-base-ticks: 4", "hold-base-ticks: 20"))) {
            joinWithPack(server, "Alice");
            server.type("announce test Bye");
            server.await("\\[Alice\\] post effects: \\[intercom:dim_");
            // The 40-tick wait lets the banner run to its end after she has left.
            server.type("quit Alice", "wait 40", "join Alice", "announce status");
            server.await("\\[server\\] Alice left");
            server.await("\\[server\\] Alice joined");
            // Quitting removed Alice from the loaded set, so after rejoining she is not counted
            // until her client reports a load again.
            server.await("Players who see the banner: 0 of 1");
            String output = server.output();
            String between = output.substring(output.indexOf("Alice left"), output.lastIndexOf("Alice joined"));
            // Nothing was sent to Alice between her leaving and her rejoining.
            assertFalse(between.contains("[Alice]"), between);
        }
    }
}
