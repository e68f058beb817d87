/*
 * Formats one tab-separated line per announcement (timestamp with offset, to the second, then
 * sender name, sender UUID or "console", and text) on the caller's thread. The line is appended to
 * the file on a single daemon thread, so lines are written in submission order and file I/O stays
 * off the caller. After close shuts the writer down, append drops lines.
 */
package fi.melvovia.intercom.announce;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Appends a line to {@code announcements.log} in the plugin folder for every announcement, written
 * on its own thread.
 */
public final class AnnouncementLog {

    private final Path file;
    private final Logger log;
    /**
     * Daemon, so a writer thread that is still alive does not keep the JVM from exiting.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "intercom-log");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean failed;

    public AnnouncementLog(Path file, Logger log) {
        this.file = file;
        this.log = log;
    }

    public void append(Announcement announcement) {
        String line = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS))
                + "\t" + announcement.senderName()
                + "\t" + (announcement.senderId() == null ? "console" : announcement.senderId())
                + "\t" + announcement.text() + System.lineSeparator();
        // The writer only rejects after close(); the line is then dropped.
        try {
            writer.execute(() -> write(line));
        } catch (RejectedExecutionException e) {
        }
    }

    private void write(String line) {
        try {
            // Creating the parent on every write lets logging resume if the folder is removed
            // while the server runs.
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            if (!failed) { // one warning, not one per announcement
                log.warning("announcements.log could not be written (" + e.getMessage()
                        + ") - announcements are only in the console log");
            }
            failed = true;
        }
    }

    /** Waits briefly for what is already queued. Called after the announcements are cleared. */
    public void close() {
        writer.shutdown();
        try {
            // Tasks already queued get up to two seconds to finish; anything still pending after
            // that is discarded by shutdownNow.
            if (!writer.awaitTermination(2, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException e) {
            writer.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
