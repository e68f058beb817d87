/*
 * Turns a Bukkit configuration into one immutable tree of records, one per section, that the
 * plugin reads without touching the config again. Missing keys take the defaults written in read.
 * Numbers are clamped into fixed ranges. Enum names, colours and sound keys that cannot be parsed
 * fall back to a default and log a warning, so a bad value never stops loading. Timing, Banner and
 * FallbackMode derive small values from their fields, and read builds a new instance on every call
 * with no shared state.
 */
package fi.melvovia.intercom.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;

/**
 * The typed, validated configuration, built from the live config by
 * {@link #read}.
 */
public record Settings(
        Settings.Announcement announcement,
        Settings.Timing timing,
        Settings.Banner banner,
        Settings.PostEffect postEffect,
        Settings.Sounds sounds,
        Settings.FallbackMode fallback,
        Settings.DialogUi dialog,
        Settings.Logging logging,
        Settings.Pack pack) {

    /** The plugin's resource namespace. */
    public static final String NAMESPACE = "intercom";

    /** Upper bound for {@code announcement.max-lines}. */
    public static final int MAX_LINES = 4;

    /** Upper bound for the enter and exit slide durations. */
    public static final int MAX_SLIDE_TICKS = 40;

    /**
     * read bounds these fields: maxCharacters to 1..256, maxLines to 1..MAX_LINES, and every other
     * number to at least zero.
     */
    public record Announcement(int maxCharacters, int maxLines, int maxCharsPerLine, int cooldownSeconds,
                               int queueSize, int gapTicks, boolean showSender, String senderFormat, boolean chatCopy) {}

    /** Which clock drives the banner animation: the client's clock or server game ticks. */
    public enum Driver { CLIENT_CLOCK, SERVER_TICKS }

    /**
     * read clamps enterTicks and exitTicks to 2..MAX_SLIDE_TICKS and keeps holdBaseTicks and
     * holdMaxTicks at least 1.
     */
    public record Timing(Driver driver, int enterTicks, int exitTicks, int holdBaseTicks,
                         double holdTicksPerCharacter, int holdMaxTicks) {
        /**
         * Example with the defaults (60 base, 1.5 per character, 300 cap): 40 characters give 60 +
         * 60 = 120 ticks, while 200 characters give 360, which the cap cuts to 300.
         */
        public int holdTicks(int characters) {
            // Math.round yields a long, so the min is taken in long and the cast back to int only
            // narrows a value no larger than holdMaxTicks.
            return (int) Math.min(holdMaxTicks, Math.round(holdBaseTicks + characters * holdTicksPerCharacter));
        }
    }

    public record Banner(int width, int topOffset, int paddingX, double backgroundOpacity,
                         int textRgb, int senderRgb) {
        /** The banner width minus both horizontal paddings. */
        public int textWidth() {
            // With the defaults this is 280 - 2 * 10 = 260. The width is kept even and the
            // paddings are doubled, so the result is always even.
            return width - 2 * paddingX;
        }
    }

    /**
     * read clamps levels to 1..16 and dim, vignette and desaturate to 0..1.
     */
    public record PostEffect(boolean enabled, int levels, double dim, double vignette, double desaturate) {}

    /** A sound to play, or null when {@code key} is empty or malformed (the plugin then stays silent). */
    public record SoundSpec(Sound sound) {}

    /**
     * read fills every slot with a SoundSpec; only the Sound inside one may be null.
     */
    public record Sounds(SoundSpec open, SoundSpec close, SoundSpec confirm, SoundSpec fallbackOpen) {}

    /** BOTH combines CHAT and ACTIONBAR; NONE shows no fallback text. */
    public enum FallbackMode {
        /**
         * chat() and actionBar() split these four modes into two flags, with BOTH setting both and
         * NONE setting neither.
         */
        CHAT, ACTIONBAR, BOTH, NONE;

        public boolean chat() {
            return this == CHAT || this == BOTH;
        }

        public boolean actionBar() {
            return this == ACTIONBAR || this == BOTH;
        }
    }

    /**
     * read clamps inputHeight to 20..200 and inputMaxLines to 1..16.
     */
    public record DialogUi(boolean fancy, int inputHeight, int inputMaxLines) {}

    /** Intercom's own events in the server log - console and file are separate switches. */
    public record Logging(boolean console, boolean file) {}

    /** How the resource pack reaches players. */
    public enum Delivery { AUTO, SAME_PORT, HTTP, URL, NONE }

    /**
     * read keeps formatMax at or above formatMin, trims the host, bind, url and sha1 strings, and
     * lower-cases sha1. shaderZips keeps the config's key order and holds no blank values.
     */
    public record Pack(int formatMin, int formatMax, String description, Delivery delivery,
                       String publicHost, String httpBind, int httpPort, String url, String sha1,
                       boolean required, String prompt, int sendDelayTicks,
                       Map<String, String> shaderZips, boolean globalButtonSkin) {}

    public static Settings read(Configuration c, Logger log) {
        Announcement announcement = new Announcement(
                clamp(c.getInt("announcement.max-characters", 120), 1, 256),
                clamp(c.getInt("announcement.max-lines", 3), 1, MAX_LINES),
                Math.max(0, c.getInt("announcement.max-chars-per-line", 48)),
                Math.max(0, c.getInt("announcement.cooldown-seconds", 30)),
                Math.max(0, c.getInt("announcement.queue-size", 5)),
                Math.max(0, c.getInt("announcement.gap-ticks", 10)),
                c.getBoolean("announcement.show-sender", true),
                c.getString("announcement.sender-format", "- {name}"),
                c.getBoolean("announcement.chat-copy", false));
        Timing timing = new Timing(
                enumOf(Driver.class, c.getString("timing.driver", "client-clock"),
                        Driver.CLIENT_CLOCK, "timing.driver", log),
                clamp(c.getInt("timing.enter-ticks", 10), 2, MAX_SLIDE_TICKS),
                clamp(c.getInt("timing.exit-ticks", 10), 2, MAX_SLIDE_TICKS),
                Math.max(1, c.getInt("timing.hold-base-ticks", 60)),
                Math.max(0.0, c.getDouble("timing.hold-ticks-per-character", 1.5)),
                Math.max(1, c.getInt("timing.hold-max-ticks", 300)));
        // The banner width is kept even.
        int bannerWidth = clamp(c.getInt("banner.width", 280), 120, 312);
        // An odd width rounds down, so 281 becomes 280. Both clamp bounds are even, which keeps
        // the result inside 120..312.
        bannerWidth -= bannerWidth % 2;
        Banner banner = new Banner(
                bannerWidth,
                clamp(c.getInt("banner.top-offset", 0), 0, 64),
                clamp(c.getInt("banner.padding-x", 10), 2, 40),
                clamp(c.getDouble("banner.background-opacity", 0.88), 0.0, 1.0),
                color(c.getString("banner.text-color", "#FFFFFF"), 0xFFFFFF, "banner.text-color", log),
                color(c.getString("banner.sender-color", "#99A6B3"), 0x99A6B3, "banner.sender-color", log));
        PostEffect postEffect = new PostEffect(
                c.getBoolean("post-effect.enabled", true),
                clamp(c.getInt("post-effect.levels", 6), 1, 16),
                clamp(c.getDouble("post-effect.dim", 0.22), 0.0, 1.0),
                clamp(c.getDouble("post-effect.vignette", 0.30), 0.0, 1.0),
                clamp(c.getDouble("post-effect.desaturate", 0.20), 0.0, 1.0));
        Sounds sounds = new Sounds(
                sound(c, "sounds.open", log),
                sound(c, "sounds.close", log),
                sound(c, "sounds.confirm", log),
                sound(c, "sounds.fallback-open", log));
        FallbackMode fallback = enumOf(FallbackMode.class, c.getString("fallback.mode", "chat"),
                FallbackMode.CHAT, "fallback.mode", log);
        DialogUi dialog = new DialogUi(
                c.getBoolean("dialog.fancy", true),
                clamp(c.getInt("dialog.input-height", 48), 20, 200),
                clamp(c.getInt("dialog.input-max-lines", 4), 1, 16));
        Logging logging = new Logging(
                c.getBoolean("logging.console", true),
                c.getBoolean("logging.file", true));
        // formatMin is read first so that formatMax can be floored at it. A min of 100 with a max
        // of 97 gives a max of 100.
        int formatMin = Math.max(1, c.getInt("resourcepack.format.min", 97));
        Map<String, String> shaderZips = new LinkedHashMap<>();
        // A missing section leaves the map empty rather than failing.
        ConfigurationSection shaderSection = c.getConfigurationSection("resourcepack.text-shader-sources");
        if (shaderSection != null) {
            for (String key : shaderSection.getKeys(false)) {
                // The "" default keeps isBlank off a null, and entries with blank or missing
                // values are dropped.
                if (!shaderSection.getString(key, "").isBlank()) shaderZips.put(key, shaderSection.getString(key));
            }
        }
        Pack pack = new Pack(
                formatMin,
                Math.max(formatMin, c.getInt("resourcepack.format.max", 97)),
                c.getString("resourcepack.description", "Intercom"),
                enumOf(Delivery.class, c.getString("resourcepack.delivery", "auto"), Delivery.AUTO,
                        "resourcepack.delivery", log),
                c.getString("resourcepack.public-host", "").trim(),
                c.getString("resourcepack.http.bind", "0.0.0.0").trim(),
                clamp(c.getInt("resourcepack.http.port", 8078), 1, 65535),
                c.getString("resourcepack.url", "").trim(),
                c.getString("resourcepack.sha1", "").trim().toLowerCase(Locale.ROOT),
                c.getBoolean("resourcepack.required", false),
                c.getString("resourcepack.prompt", ""),
                Math.max(0, c.getInt("resourcepack.send-delay-ticks", 120)),
                shaderZips,
                c.getBoolean("resourcepack.global-button-skin", false));
        return new Settings(announcement, timing, banner, postEffect, sounds, fallback, dialog, logging, pack);
    }

    /**
     * When value lies outside the range, the nearer bound is returned. Every call here passes min
     * below max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Config spelling is mapped to constant names by trimming, upper-casing in the root locale and
     * turning hyphens into underscores. For example, "client-clock" becomes CLIENT_CLOCK.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback, String path, Logger log) {
        try {
            // A null raw becomes the string "NULL" here, which matches none of these enums, so the
            // fallback is used.
            return Enum.valueOf(type, String.valueOf(raw).trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // The warning names the fallback in config spelling: SERVER_TICKS is shown as
            // "server-ticks".
            log.warning(path + " '" + raw + "' is not a known value - using "
                    + fallback.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            return fallback;
        }
    }

    /** A CSS-style hex colour ("#FFFFFF", "FFFFFF") as a 0xRRGGBB int. */
    private static int color(String raw, int fallback, String path, Logger log) {
        // String.valueOf turns a null into "null", which fails the pattern below and yields the
        // default.
        String hex = String.valueOf(raw).trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Exactly six hex digits are accepted, so a short form like "#FFF" is rejected. "99A6B3"
        // parses to 0x99A6B3, which fits in 24 bits.
        if (hex.matches("[0-9a-fA-F]{6}")) return Integer.parseInt(hex, 16);
        log.warning(path + " '" + raw + "' is not a colour like \"#FFFFFF\" - using the default");
        return fallback;
    }

    /** An empty {@code key} is the one silent setting; a malformed one is worth a log line, then ignored. */
    private static SoundSpec sound(Configuration c, String path, Logger log) {
        // A missing key becomes the empty string. Lower-casing happens before the parse check, so
        // "Intercom:Chime_Open" is accepted as "intercom:chime_open".
        String key = Objects.requireNonNullElse(c.getString(path + ".key"), "").trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return new SoundSpec(null);
        // Key.parseable checks the namespace:value syntax without throwing. An unparseable key
        // gives a null sound instead of an exception from Key.key.
        if (!Key.parseable(key)) {
            log.warning(path + ".key '" + key + "' is not a sound id like \"intercom:chime_open\" - no sound is played");
            return new SoundSpec(null);
        }
        // The category goes through the same enum mapping, so "master" becomes MASTER, and an
        // unknown category falls back to MASTER with a warning.
        Sound.Source source =
                enumOf(Sound.Source.class,
                        c.getString(path + ".category", "master"), Sound.Source.MASTER, path + ".category", log);
        // Volume is clamped to 0..10 and pitch to 0.5..2 before being narrowed to the floats
        // Sound.sound takes.
        return new SoundSpec(Sound.sound(Key.key(key), source,
                (float) clamp(c.getDouble(path + ".volume", 1.0), 0.0, 10.0),
                (float) clamp(c.getDouble(path + ".pitch", 1.0), 0.5, 2.0)));
    }
}
