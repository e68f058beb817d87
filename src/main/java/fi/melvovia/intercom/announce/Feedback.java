/*
 * Maps each outcome of AnnouncementManager.submit to a message key and passes result.number() as
 * the placeholder that outcome needs. The limits shown as "max" are read from the settings passed
 * in, not from the Result.
 */
package fi.melvovia.intercom.announce;

import fi.melvovia.intercom.config.Messages;
import fi.melvovia.intercom.config.Settings;

import org.bukkit.command.CommandSender;

/**
 * Tells the sender what happened to their announcement.
 *
 * <p>One implementation on purpose: the command and the dialog callback must agree word for word.</p>
 */
public final class Feedback {

    /**
     * Holds only static methods and is never instantiated.
     */
    private Feedback() {
    }

    public static void send(CommandSender to, AnnouncementManager.Result result, Messages messages, Settings settings) {
        Settings.Announcement cfg = settings.announcement();
        switch (result.outcome()) {
            case SENT -> messages.send(to, "sent");
            // For QUEUED, number is the queue size right after adding, so the first waiting
            // announcement reads as position 1.
            case QUEUED -> messages.send(to, "queued", Messages.text("position", result.number()));
            case NO_PERMISSION -> messages.send(to, "no-permission");
            case BLANK -> messages.send(to, "blank");
            case TOO_LONG -> messages.send(to, "too-long",
                    Messages.text("length", result.number()), Messages.text("max", cfg.maxCharacters()));
            case DOES_NOT_FIT -> messages.send(to, "does-not-fit",
                    Messages.text("lines", result.number()), Messages.text("max", cfg.maxLines()));
            case COOLDOWN -> messages.send(to, "cooldown", Messages.text("seconds", result.number()));
            case QUEUE_FULL -> messages.send(to, "queue-full");
        }
    }
}
