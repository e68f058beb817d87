package fi.melvovia.intercom.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixel-accurate word wrap with an optional character cap: a word that would
 * carry the line past maxChars is moved to the next line even if it still fits
 * the pixel width. A maxChars of zero or less disables the cap.
 */
public final class LineWrapper {

    private LineWrapper() {}

    public static List<String> wrap(FontWidths font, String text, int maxPx, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        int lineChars = 0;
        int space = font.width(' ');
        // Runs of spaces split into empty words, which are skipped, so they collapse to a single
        // space.
        for (String word : text.split(" ")) {
            if (word.isEmpty()) continue;
            int wordWidth = font.width(word);
            int wordChars = word.codePointCount(0, word.length());
            // A word joins the line only if both the pixel width (joining space included) and the
            // character cap allow it. The first word of a line always goes through the hard-break
            // loop below.
            if (lineChars > 0
                    && lineWidth + space + wordWidth <= maxPx
                    && fits(lineChars + 1 + wordChars, maxChars)) {
                line.append(' ').append(word);
                lineWidth += space + wordWidth;
                lineChars += 1 + wordChars;
                continue;
            }
            if (lineChars > 0) {
                lines.add(line.toString());
                line.setLength(0);
                lineWidth = 0;
                lineChars = 0;
            }
            // A word that does not fit a line on its own is hard-broken
            // character by character instead of overflowing.
            for (int i = 0; i < word.length(); ) {
                int cp = word.codePointAt(i);
                i += Character.charCount(cp);
                int glyph = font.width(cp);
                // The lineChars > 0 guard makes sure every line gets at least one code point, so a
                // glyph wider than maxPx starts a line instead of producing an empty one.
                if (lineChars > 0 && (lineWidth + glyph > maxPx || !fits(lineChars + 1, maxChars))) {
                    lines.add(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                    lineChars = 0;
                }
                line.appendCodePoint(cp);
                lineWidth += glyph;
                lineChars++;
            }
        }
        if (lineChars > 0) lines.add(line.toString());
        return lines;
    }

    private static boolean fits(int chars, int maxChars) {
        return maxChars <= 0 || chars <= maxChars;
    }

    /** Clip to maxPx, ellipsis included. */
    public static String ellipsize(FontWidths font, String s, int maxPx) {
        if (font.width(s) <= maxPx) return s;
        // Room for the ellipsis is reserved first; e.g. maxPx 50 with a 9 px "..." leaves 41 px
        // for text.
        int budget = maxPx - font.width("...");
        StringBuilder out = new StringBuilder();
        int used = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = Character.codePointAt(s, i);
            int glyph = font.width(cp);
            if (used + glyph > budget) break;
            out.appendCodePoint(cp);
            used += glyph;
            i += Character.charCount(cp);
        }
        // Trailing spaces are stripped so the ellipsis follows the last visible character.
        return out.toString().stripTrailing() + "...";
    }
}
