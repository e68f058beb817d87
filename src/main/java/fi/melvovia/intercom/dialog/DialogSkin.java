package fi.melvovia.intercom.dialog;

import fi.melvovia.intercom.text.FontWidths;
import fi.melvovia.intercom.text.Spaces;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * The compose dialog's fancy skin: button and panel glyphs from the
 * "intercom:ui" font, positioned around the text with pixel shifts computed
 * from measured text widths.
 */
public final class DialogSkin {

    public static final Key FONT = Key.key("intercom", "ui");
    private static final Key DEFAULT_FONT = Key.key("minecraft", "default");

    /** The fixed width every dialog button is bound to. */
    public static final int BUTTON_WIDTH = 110;

    /** Width of the button glyph in pixels. */
    private static final int BUTTON_GLYPH_WIDTH = 108;

    /** Width of the body panel glyph in pixels. */
    public static final int PANEL_WIDTH = 240;
    public static final int INPUT_WIDTH = 220;
    public static final int BODY_WIDTH = 250;
    /** Minimum gap between the hint text and each side of the panel. */
    private static final int PANEL_MARGIN = 6;

    /** Button background glyphs. */
    public static final char GLYPH_SEND = '\ue001';
    public static final char GLYPH_CANCEL = '\ue002';
    /** Body panel glyph. */
    private static final char GLYPH_PANEL = '\ue003';

    /** Glyphs and shifts: the UI font, white, without shadow. */
    private static final Style GLYPH = Style.style().font(FONT)
            .color(NamedTextColor.WHITE).shadowColor(ShadowColor.none()).build();

    private final FontWidths font;

    public DialogSkin(FontWidths font) {
        this.font = font;
    }

    private int width(Component text) {
        // Width is measured on the plain text, so styling is ignored.
        return font.width(PlainTextComponentSerializer.plainText().serialize(text));
    }

    /**
     * A button label drawn over the button glyph, with the glyph centered on
     * the label.
     */
    public Component buttonLabel(char glyph, Component label) {
        int labelWidth = width(label);
        // An odd label width is padded by one pixel after the label.
        int pad = labelWidth % 2;
        // Example: a 51 px label gets pad 1, so toCenter = 52/2 - 54 = -28. The glyph then starts
        // 28 px left of the label and its centre falls at 26.
        int toCenter = (labelWidth + pad) / 2 - BUTTON_GLYPH_WIDTH / 2;
        // The glyph advances one pixel past its own width.
        int glyphAdvance = BUTTON_GLYPH_WIDTH + 1;
        return Component.text()
                .append(Component.text(Spaces.shift(toCenter) + glyph + Spaces.shift(-toCenter - glyphAdvance), GLYPH))
                .append(label.font(DEFAULT_FONT))
                .append(Component.text(Spaces.shift(pad), GLYPH))
                .build();
    }

    /**
     * The hint centered on the body panel glyph, or {@code null} when the hint
     * is too wide to fit inside the panel's margins.
     */
    public Component body(Component hint) {
        // The panel glyph advances one pixel past its own width.
        int advance = PANEL_WIDTH + 1;
        int w = width(hint);
        // A hint wider than 228 px does not fit. The caller then shows the plain hint.
        if (w > PANEL_WIDTH - 2 * PANEL_MARGIN) return null;
        // Example: a 100 px hint gives left 70. The shift after the panel is 70 - 241 = -171, and
        // the final shift of 241 - 70 - 100 = 71 ends at the panel's full advance.
        int left = (PANEL_WIDTH - w) / 2;
        return Component.text()
                .append(Component.text(GLYPH_PANEL + Spaces.shift(left - advance), GLYPH))
                .append(hint.font(DEFAULT_FONT))
                .append(Component.text(Spaces.shift(advance - left - w), GLYPH))
                .build();
    }
}
