package fi.melvovia.intercom.announce;

import fi.melvovia.intercom.IntercomPlugin;
import fi.melvovia.intercom.banner.BannerScheduler;
import fi.melvovia.intercom.config.Settings;
import fi.melvovia.intercom.text.FontWidths;
import fi.melvovia.intercom.text.LineWrapper;
import fi.melvovia.intercom.text.Sanitizer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Decides what happens to an announcement: who may make one, its length limits, the cooldown, the
 * queue, and handing it to the banner scheduler.
 */
public final class AnnouncementManager {

    public static final String PERMISSION_ANNOUNCE = "intercom.announce";
    public static final String PERMISSION_ADMIN = "intercom.admin";
    public static final String PERMISSION_BYPASS_COOLDOWN = "intercom.bypass.cooldown";

    public enum Outcome { SENT, QUEUED, NO_PERMISSION, BLANK, TOO_LONG, DOES_NOT_FIT, COOLDOWN, QUEUE_FULL }

    /**
     * @param number the length, the line count, seconds left on the cooldown, or the queue position -
     *               what the outcome needs to tell the sender.
     */
    public record Result(Outcome outcome, String cleaned, int number) {
        /** Whether the announcement went out or was queued. */
        public boolean accepted() { return outcome == Outcome.SENT || outcome == Outcome.QUEUED; }
    }

    private final IntercomPlugin plugin;
    private final BannerScheduler scheduler;
    private final AnnouncementLog log;
    private final Deque<Announcement> queue = new ArrayDeque<>();
    /** When each sender last announced. Kept only as long as a cooldown can still matter - see {@link #forget}. */
    private final Map<UUID, Long> lastSent = new HashMap<>();

    public AnnouncementManager(IntercomPlugin plugin, BannerScheduler scheduler, AnnouncementLog log) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.log = log;
    }

    /** Whether a sender is allowed to announce anything at all. */
    public static boolean mayAnnounce(CommandSender sender) {
        // Admin permission implies permission to announce.
        return sender.hasPermission(PERMISSION_ANNOUNCE) || sender.hasPermission(PERMISSION_ADMIN);
    }

    /**
     * @param skipCooldown skips the cooldown check only; every other check still applies.
     */
    public Result submit(CommandSender sender, String raw, boolean skipCooldown) {
        Settings settings = plugin.settings();
        Settings.Announcement cfg = settings.announcement();
        FontWidths font = plugin.fontWidths();

        // Every gate, every time: the dialog callback is not a privileged entrance.
        if (!mayAnnounce(sender)) {
            return new Result(Outcome.NO_PERMISSION, "", 0);
        }
        String text = Sanitizer.clean(raw, font);
        if (text.isEmpty()) {
            return new Result(Outcome.BLANK, "", 0);
        }
        // Length is counted after cleaning, so the limit applies to what is actually shown.
        int length = Sanitizer.length(text);
        if (length > cfg.maxCharacters()) {
            return new Result(Outcome.TOO_LONG, text, length);
        }
        // Wrapped by the font's own glyph widths to the banner's text width.
        List<String> lines = LineWrapper.wrap(font, text, settings.banner().textWidth(), cfg.maxCharsPerLine());
        if (lines.size() > cfg.maxLines()) {
            return new Result(Outcome.DOES_NOT_FIT, text, lines.size());
        }

        UUID senderId = sender instanceof Player player ? player.getUniqueId() : null;
        // The console never has a cooldown because its senderId is null. A cooldownSeconds of 0
        // turns the cooldown off.
        boolean cooldownApplies = !skipCooldown
                && senderId != null
                && cfg.cooldownSeconds() > 0
                && !sender.hasPermission(PERMISSION_BYPASS_COOLDOWN)
                && !sender.hasPermission(PERMISSION_ADMIN);
        // nanoTime is used so that changes to the wall clock cannot shorten or lengthen a
        // cooldown.
        long now = System.nanoTime();
        if (cooldownApplies) {
            Long last = lastSent.get(senderId);
            if (last != null) {
                // For a 30 s cooldown sent 12.4 s ago, 17.6 s are left and the sender is told 18.
                long leftNanos = cfg.cooldownSeconds() * 1_000_000_000L - (now - last);
                if (leftNanos > 0) {
                    return new Result(Outcome.COOLDOWN, text, (int) Math.ceil(leftNanos / 1e9));
                }
            }
        }

        // Announcements already waiting go first.
        boolean wait = scheduler.busy() || !queue.isEmpty();
        // A queueSize of 0 rejects every announcement that would have to wait.
        if (wait && queue.size() >= cfg.queueSize()) {
            return new Result(Outcome.QUEUE_FULL, text, 0);
        }

        String senderName = sender instanceof Player player ? player.getName() : "Console";
        String senderLine = null;
        if (cfg.showSender()) {
            // The name passes through the cleaner together with the format. An empty result means
            // no sender line, and the line is cut to one banner width.
            String line = Sanitizer.clean(cfg.senderFormat().replace("{name}", senderName), font);
            if (!line.isEmpty()) {
                senderLine = LineWrapper.ellipsize(font, line, settings.banner().textWidth());
            }
        }
        Announcement announcement = new Announcement(senderId, senderName, text, lines, senderLine);

        // The cooldown starts with the announcement: queueing six in a row must not buy all six at once.
        if (cooldownApplies) lastSent.put(senderId, now);

        if (settings.logging().console()) {
            plugin.getLogger().info("Announcement by " + senderName + " ("
                    + (senderId == null ? "console" : senderId) + "): " + text);
        }
        // Logging happens at acceptance, so a queued announcement later dropped by clear() still
        // appears in the log.
        if (settings.logging().file()) log.append(announcement);

        // Confirmation sound for a player sender.
        Sound confirm = settings.sounds().confirm().sound();
        if (confirm != null && sender instanceof Player player) {
            player.playSound(confirm, Sound.Emitter.self());
        }

        if (wait) {
            queue.add(announcement);
            // The position is 1-based: the queue size after adding.
            return new Result(Outcome.QUEUED, text, queue.size());
        }
        // next is the completion callback and plays the queued announcements one after another
        // until the queue is empty.
        scheduler.play(announcement, this::next);
        return new Result(Outcome.SENT, text, 0);
    }

    private void next() {
        Announcement announcement = queue.poll();
        if (announcement != null) scheduler.play(announcement, this::next);
    }

    public int queued() {
        return queue.size();
    }

    /** Drops the queue and stops the scheduler; returns how many announcements were waiting. */
    public int clear() {
        int waiting = queue.size();
        queue.clear();
        // The queue is emptied before stopping, so next() finds nothing left to play.
        scheduler.stop();
        return waiting;
    }

    /**
     * Called when a player logs out: drops every cooldown entry that has run out. Without this the
     * map would remember every player that ever announced.
     */
    public void forget(Player player) {
        long now = System.nanoTime();
        long cooldownNanos = plugin.settings().announcement().cooldownSeconds() * 1_000_000_000L;
        // Expired entries of every sender are removed, not only the leaving player's. An entry
        // still cooling down stays until a later quit.
        lastSent.values().removeIf(last -> now - last > cooldownNanos);
    }
}
