package fi.melvovia.intercom.announce;

import java.util.List;
import java.util.UUID;

/**
 * One queued or playing announcement. The wrapped lines are part of the announcement rather than
 * derived on demand, so queue position messages and the banner always agree.
 */
public record Announcement(UUID senderId, String senderName, String text, List<String> lines,
                           String senderLine) {
    public Announcement {
        // The copy keeps later changes to the caller's list out of a queued announcement.
        // List.copyOf also rejects null lines.
        lines = List.copyOf(lines);
    }
}
