package fi.melvovia.intercom.config;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.Configuration;

/**
 * Every player-facing string, read from the messages configuration and parsed
 * as MiniMessage at send time.
 */
public final class Messages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final Configuration yaml;
    // `<prefix>` in templates -> the configured prefix, parsed as MiniMessage.
    private final TagResolver prefix;

    public Messages(Configuration yaml) {
        this.yaml = yaml;
        // The prefix is read once here, so a changed prefix only applies to a new Messages. A
        // missing prefix becomes an empty string.
        this.prefix = Placeholder.parsed("prefix", yaml.getString("prefix", ""));
    }

    /** The message at {@code path} as a component, or {@code null} if unset or blank. */
    public Component component(String path, TagResolver... placeholders) {
        String raw = yaml.getString(path);
        // A blank message counts as unset, so clearing a message in the config switches it off.
        if (raw == null || raw.isBlank()) return null;
        // The prefix resolver is added to every lookup, so templates can use <prefix> without
        // callers passing it.
        return MINI.deserialize(raw, TagResolver.builder().resolver(prefix).resolvers(placeholders).build());
    }

    /** Send the message at {@code path} to an audience; an unset or blank message stays silent. */
    public void send(Audience to, String path, TagResolver... placeholders) {
        Component message = component(path, placeholders);
        if (message != null) to.sendMessage(message);
    }

    /** Parse a raw MiniMessage string. */
    public static Component parse(String miniMessage) {
        // A null input parses as an empty component.
        return MINI.deserialize(miniMessage == null ? "" : miniMessage);
    }

    /** Parse a raw MiniMessage string with the given placeholders. */
    public static Component format(String miniMessage, TagResolver... placeholders) {
        return MINI.deserialize(miniMessage == null ? "" : miniMessage, placeholders);
    }

    /** Escaped text for a {@code <name>} tag - the value can never inject markup. */
    public static TagResolver text(String name, String value) {
        return Placeholder.unparsed(name, value);
    }

    /**
     * Numbers go through the same escaped placeholder as text.
     */
    public static TagResolver text(String name, long value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** A pre-built component for a {@code <name>} tag. */
    public static TagResolver tag(String name, Component value) {
        return Placeholder.component(name, value);
    }
}
