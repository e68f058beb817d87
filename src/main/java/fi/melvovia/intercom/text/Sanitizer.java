package fi.melvovia.intercom.text;

import java.text.Normalizer;

/**
 * Cleans text so the font can draw it: formatting codes are removed,
 * whitespace and control characters collapse to single spaces, invisible and
 * combining characters are dropped, and characters outside the font are
 * replaced by ASCII stand-ins or '?'.
 */
public final class Sanitizer {

    private Sanitizer() {}

    /**
     * Normalize for measuring and drawing: a section sign and the character
     * after it are stripped, whitespace and control runs collapse to single
     * spaces, private-use, surrogate, unassigned, format and mark characters are
     * dropped, and any other glyph outside the font is substituted.
     */
    public static String clean(String in, FontWidths font) {
        if (in == null) return "";
        // NFC composes a base letter and its combining mark into one code point where possible;
        // marks left over are dropped below.
        String s = Normalizer.normalize(in, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder(s.length());
        // Starting true drops leading whitespace instead of emitting a space.
        boolean lastSpace = true;
        for (int i = 0; i < s.length(); ) {
            int cp = Character.codePointAt(s, i);
            i += Character.charCount(cp);
            // The code point after a section sign is skipped even if it is whitespace; a section
            // sign at the end is simply dropped.
            if (cp == '\u00a7') {
                if (i < s.length()) i += Character.charCount(Character.codePointAt(s, i));
                continue;
            }
            int type = Character.getType(cp);
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)
                    || type == Character.CONTROL) {
                if (!lastSpace) out.append(' ');
                lastSpace = true;
                continue;
            }
            // These types are dropped before the font is consulted, so a private-use glyph listed
            // in the font is still removed.
            if (type == Character.PRIVATE_USE
                    || type == Character.SURROGATE
                    || type == Character.UNASSIGNED
                    || type == Character.FORMAT
                    || type == Character.NON_SPACING_MARK
                    || type == Character.ENCLOSING_MARK
                    || type == Character.COMBINING_SPACING_MARK) {
                continue;
            }
            String glyph = font.known(cp) ? Character.toString(cp) : substitute(cp);
            out.append(glyph);
            lastSpace = false;
        }
        // Collapsing leaves at most one trailing space, which this removes.
        return out.toString().stripTrailing();
    }

    /** ASCII stand-ins for typographic punctuation the font lacks. */
    private static String substitute(int cp) {
        return switch (cp) {
            case 0x2018, 0x2019, 0x2032, 0x00B4, 0x201A -> "'";
            case 0x201C, 0x201D, 0x2033, 0x201E -> "\"";
            case 0x2012, 0x2013, 0x2014, 0x2015, 0x2212 -> "-";
            case 0x2026 -> "...";
            case 0x2022, 0x00B7 -> "*";
            default -> "?";
        };
    }

    /** Length the user sees, measured in code points rather than UTF-16 units. */
    public static int length(String s) {
        return s.codePointCount(0, s.length());
    }
}
