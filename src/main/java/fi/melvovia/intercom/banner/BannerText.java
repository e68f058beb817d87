package fi.melvovia.intercom.banner;

import fi.melvovia.intercom.text.FontWidths;
import fi.melvovia.intercom.text.Spaces;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;

/**
 * Builds the boss-bar title that carries a banner: a background glyph followed by centred text rows.
 *
 * <p>Every run is coloured so the shader can read it: red is a fixed marker, green holds the phase
 * and time, and blue holds the row count, the row and what kind of run it is.
 */
public final class BannerText {

    /**
     * Every run uses this font, so glyphs and widths come from it.
     */
    public static final Key FONT = Key.key("intercom", "banner");

    public static final int MARKER_RED = 250;

    /**
     * The phase sits in the top two bits of green (phase << 6), so only 0–3 fit.
     */
    public static final int PHASE_HOLD = 0;
    public static final int PHASE_ENTER = 1;
    public static final int PHASE_EXIT = 2;
    public static final int PHASE_STEP = 3;
    /** The bits of the green byte below the phase that carry the time. */
    public static final int TIME_MASK = 63;

    /**
     * The low three bits of blue hold the row (0–4) for text. 7 marks the background, bit 3 the
     * sender row, bits 4–6 rows - 1, and bit 7 whether there is a sender.
     */
    private static final int KIND_BOX = 7;
    private static final int FLAG_SENDER_ROW = 8;
    private static final int FLAG_HAS_SENDER = 128;

    private static final char CHAR_BACKGROUND = '\uE020';
    /**
     * Pen advance after the background glyph. It must match that glyph's width in the font.
     */
    static final int BACKGROUND_ADVANCE = 9;

    private BannerText() {}

    /**
     * Builds one title: the background, then each non-blank row centred on the bar, and a final
     * shift back to where the string started.
     */
    public static Component build(FontWidths font, List<String> lines, String sender, int phase, long time) {
        int rows = lines.size() + (sender == null ? 0 : 1);
        // At most five rows in total, so rows - 1 fits bits 4–6 of blue.
        if (lines.isEmpty() || rows > 5) {
            throw new IllegalArgumentException("a banner has 1-4 lines and an optional sender line");
        }
        // ENTER at game time 130 gives 130 & 63 = 2, so green is 64 | 2 = 66. HOLD is always 0,
        // and the time wraps every 64 ticks.
        int green = phase << 6 | (phase == PHASE_HOLD ? 0 : (int) (time & TIME_MASK));
        // Three rows with a sender give (2 << 4) | 128 = 160.
        int blueBase = (rows - 1) << 4 | (sender == null ? 0 : FLAG_HAS_SENDER);

        TextComponent.Builder out = Component.text();
        int pen = 0;
        out.append(run(String.valueOf(CHAR_BACKGROUND), green, blueBase | KIND_BOX));
        pen += BACKGROUND_ADVANCE;
        for (int row = 0; row < rows; row++) {
            boolean senderRow = row == lines.size();
            String text = senderRow ? sender : lines.get(row);
            // A blank row keeps its index, so the rows after it still carry their position.
            if (text.isBlank()) continue;
            int width = font.width(text);
            // The left edge, relative to the start of the string. A width of 41 gives x = -20 and
            // a pen of 21 afterwards.
            int x = -(width / 2);
            out.append(run(Spaces.shift(x - pen) + text, green,
                blueBase | row | (senderRow ? FLAG_SENDER_ROW : 0)));
            pen = x + width;
        }
        // This run has no colour, so it carries no marker.
        out.append(Component.text(Spaces.shift(-pen)).font(FONT));
        return out.build();
    }

    private static Component run(String text, int green, int blue) {
        return Component.text(text, TextColor.color(MARKER_RED, green, blue)).font(FONT)
            .shadowColor(ShadowColor.none());
    }
}
