/*
 * Plays a single announcement through a per-tick state machine that moves from ENTER to HOLD to
 * EXIT to GAP. play stores the announcement, its completion callback and the current settings. It
 * gives a boss bar to each online player whose delivery reports the banner ready, and sends the
 * action bar or chat to the others. It then starts a timer that calls tick every server tick. tick
 * renames the bars with an encoded phase and step and moves the dim. When the gap ends it cancels
 * the timer, clears the announcement and runs the callback. stop and forget drop state early,
 * outside that order.
 */
package fi.melvovia.intercom.banner;

import fi.melvovia.intercom.IntercomPlugin;
import fi.melvovia.intercom.announce.Announcement;
import fi.melvovia.intercom.config.Messages;
import fi.melvovia.intercom.config.Settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plays one announcement at a time: a boss-bar banner for players who can see it, the action bar
 * and chat for the rest, with an optional dim that follows the banner in and out.
 */
public final class BannerScheduler {

    private static final int EXIT_SLACK_TICKS = 2;

    /** How often the fallback action bar is sent again while the banner holds. */
    private static final int ACTION_BAR_REPEAT_TICKS = 40;

    private final IntercomPlugin plugin;

    private enum Phase {
        ENTER,
        HOLD,
        EXIT,
        GAP
    }

    /**
     * Owned here and cleared both when the exit finishes and in stop, so dims never outlive their
     * bars.
     */
    private final PostDim dim = new PostDim();

    /**
     * A non-null value is what busy() reports. It is set in play and cleared only when the gap
     * ends or in stop.
     */
    private Announcement current;
    private Runnable onDone;
    private Settings settings;

    private Phase phase;
    /**
     * Counts ticks since the current phase began. It is reset together with phase by enter.
     */
    private int ticks;
    private int holdTicks;
    /**
     * Holds only banner players. Fallback players live in actionBarViewers, so each player is in
     * at most one of the two.
     */
    private final Map<UUID, BossBar> viewers = new HashMap<>();
    private final Set<UUID> actionBarViewers = new HashSet<>();
    private Component actionBar;
    private BukkitTask task;

    public BannerScheduler(IntercomPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean busy() {
        return current != null;
    }

    /** Starts showing an announcement. Only one plays at a time. */
    public void play(Announcement announcement, Runnable onDone) {
        // Callers must check busy() first. A second play while one is running throws rather than
        // replacing the first.
        if (busy()) throw new IllegalStateException("an announcement is already playing");
        current = announcement;
        this.onDone = onDone;
        settings = plugin.settings();

        // Sets ticks to 0 before the timer starts, so the first tick sees ticks == 1.
        enter(Phase.ENTER);
        holdTicks = settings.timing().holdTicks(announcement.text().length());

        Messages messages = plugin.messages();
        Component chat = messages.component("chat-format", Messages.text("message", announcement.text()),
            Messages.text("sender", announcement.senderName()));
        actionBar = messages.component("actionbar-format", Messages.text("message", announcement.text()),
            Messages.text("sender", announcement.senderName()));
        Settings.Sounds sounds = settings.sounds();
        for (Player player : Bukkit.getOnlinePlayers()) {
            boolean banner = plugin.delivery().bannerReady(player);
            if (banner) {
                // name reads current, which is already set above. Each bar starts empty, with the
                // enter title at step 0.
                BossBar bar = BossBar.bossBar(name(player, BannerText.PHASE_ENTER, 0),
                    0.0f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
                viewers.put(player.getUniqueId(), bar);
                player.showBossBar(bar);
                play(player, sounds.open());
            } else {
                // Players are recorded only when the action bar is enabled and the format produced
                // a component, so repeatActionBar resends only to them.
                if (settings.fallback().actionBar() && actionBar != null) {
                    actionBarViewers.add(player.getUniqueId());
                    player.sendActionBar(actionBar);
                }
                play(player, sounds.fallbackOpen());
            }
            // Chat goes to every player when chatCopy is on; otherwise it goes only to fallback
            // players, and only if fallback chat is on.
            if (chat != null && (settings.announcement().chatCopy()
                || (!banner && settings.fallback().chat()))) {
                player.sendMessage(chat);
            }
        }

        // Keeps to one timer. task is null again after the gap ends and after stop.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1, 1);
        }
    }

    /** Drops every bar at once, without the exit. */
    public void stop() {
        // Unlike the end of the gap, this never runs onDone, so whoever is waiting on it is not
        // called.
        if (task != null) task.cancel();
        task = null;
        for (var entry : viewers.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) player.hideBossBar(entry.getValue());
        }
        viewers.clear();
        actionBarViewers.clear();
        dim.clearAll();
        current = null;
        onDone = null;
    }

    /**
     * Removes the player from all three tracking structures without sending them anything, so
     * later ticks skip them.
     */
    public void forget(Player player) {
        viewers.remove(player.getUniqueId());
        actionBarViewers.remove(player.getUniqueId());
        dim.forget(player.getUniqueId());
    }

    private void tick() {
        ticks++;
        var timing = settings.timing();
        switch (phase) {
            case ENTER -> {
                // The hold title carries no time, and the dim goes to its full level.
                if (ticks >= timing.enterTicks()) {
                    enter(Phase.HOLD);
                    rename(BannerText.PHASE_HOLD, 0);
                    dimAll(1.0);
                } else {
                    // For example, with enterTicks 10 at tick 5: t = 0.5, left = 0.5, shown = 1 -
                    // 0.125 = 0.875, which step turns into round(0.875 * 63) = 55.
                    double t = (double) ticks / timing.enterTicks();
                    double left = 1.0 - t;
                    // Ease-out cubic.
                    step(1.0 - left * left * left);
                    dimAll(t);
                }
            }
            case HOLD -> {
                // Resends at hold ticks 40, 80 and so on, only while the banner holds.
                if (ticks % ACTION_BAR_REPEAT_TICKS == 0) repeatActionBar();
                if (ticks >= holdTicks) {
                    enter(Phase.EXIT);
                    // With the client clock, one exit title stamped with game time is sent and the
                    // client animates it. With server ticks, the full step 63 is sent, and the
                    // EXIT case then counts it down.
                    if (settings.timing().driver() == Settings.Driver.CLIENT_CLOCK) {
                        rename(BannerText.PHASE_EXIT, 0);
                    } else {
                        step(1.0);
                    }
                    for (UUID id : viewers.keySet()) {
                        Player player = Bukkit.getPlayer(id);
                        if (player != null) play(player, settings.sounds().close());
                    }
                }
            }
            case EXIT -> {
                // Clamped so the slack ticks after exitTicks hold at shown 0 and dim 0. For
                // example, with exitTicks 8 at tick 4: t = 0.5, shown = 0.875.
                double t = Math.min(1.0, (double) ticks / timing.exitTicks());
                step(1.0 - t * t * t);
                dimAll(1.0 - t);
                // A few ticks past the exit, so the last frame is on screen before the bar is removed.
                if (ticks >= timing.exitTicks() + EXIT_SLACK_TICKS) {
                    for (var entry : viewers.entrySet()) {
                        Player player = Bukkit.getPlayer(entry.getKey());
                        if (player != null) player.hideBossBar(entry.getValue());
                    }
                    // Everything is torn down here, so GAP only waits with no viewers left.
                    viewers.clear();
                    actionBarViewers.clear();
                    dim.clearAll();
                    enter(Phase.GAP);
                }
            }
            case GAP -> {
                // The timer keeps running through the gap. current and task are cleared before the
                // callback runs, so the callback can call play again and start a fresh timer.
                if (ticks >= settings.announcement().gapTicks()) {
                    task.cancel();
                    task = null;
                    current = null;
                    // The callback is copied and nulled first, so a play started from inside it
                    // keeps its own onDone.
                    Runnable done = onDone;
                    onDone = null;
                    if (done != null) done.run();
                }
            }
            default -> { }
        }
    }

    private void enter(Phase next) {
        phase = next;
        ticks = 0;
    }

    /**
     * The bar's title for a banner phase. With the client clock the moving phases carry the world's
     * game time; with server ticks they are sent as a step phase carrying {@code step}.
     */
    private Component name(Player player, int bannerPhase, int step) {
        // In the hold phase time stays 0, and BannerText ignores time for that phase anyway.
        boolean clock = settings.timing().driver() == Settings.Driver.CLIENT_CLOCK;
        int encodedPhase = bannerPhase;
        long time = 0L;
        if (bannerPhase == BannerText.PHASE_ENTER || bannerPhase == BannerText.PHASE_EXIT) {
            // With server ticks, both ENTER and EXIT are sent as PHASE_STEP carrying the step
            // value instead of game time.
            if (clock) time = player.getWorld().getGameTime();
            else { encodedPhase = BannerText.PHASE_STEP; time = step; }
        }
        return BannerText.build(plugin.fontWidths(), current.lines(), current.senderLine(), encodedPhase, time);
    }

    /** Renames every viewer's bar, dropping viewers who went offline. */
    private void rename(int bannerPhase, int step) {
        // Uses an explicit iterator so offline players can be removed while looping.
        Iterator<Map.Entry<UUID, BossBar>> it = viewers.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) { it.remove(); continue; }
            entry.getValue().name(name(player, bannerPhase, step));
        }
    }

    /** With the server-tick driver, sends how much of the banner is shown as a step from 0 to 63. */
    private void step(double shown) {
        // With the client clock the client animates from game time, so no per-tick renames are
        // sent.
        if (settings.timing().driver() != Settings.Driver.SERVER_TICKS) return;
        // Clamps to 0..1 and scales to 0..63. For example, shown 0.5 gives round(31.5) = 32.
        int value = (int) Math.round(Math.max(0.0, Math.min(1.0, shown)) * BannerText.TIME_MASK);
        // PHASE_ENTER serves for the exit too, because name sends either one as PHASE_STEP under
        // server ticks.
        rename(BannerText.PHASE_ENTER, value);
    }

    /** Sets every banner viewer's dim to the fraction {@code amount} of the configured levels. */
    private void dimAll(double amount) {
        var post = settings.postEffect();
        if (!post.enabled()) return;
        double clamped = Math.max(0.0, Math.min(1.0, amount));
        // Uses ceil so any non-zero amount gives at least level 1. For example, with 4 levels,
        // amount 0.1 gives ceil(0.4) = 1, and only amount 0 removes the dim.
        int level = (int) Math.ceil(clamped * post.levels());
        for (UUID id : viewers.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) dim.set(player, level);
        }
    }

    private void repeatActionBar() {
        if (actionBar == null) return;
        for (UUID id : actionBarViewers) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendActionBar(actionBar);
        }
    }

    /**
     * A null sound means none is configured, and the player hears nothing.
     */
    private static void play(Player player, Settings.SoundSpec spec) {
        if (spec.sound() != null) player.playSound(spec.sound(), Sound.Emitter.self());
    }
}
