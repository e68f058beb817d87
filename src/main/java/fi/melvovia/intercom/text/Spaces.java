package fi.melvovia.intercom.text;

/**
 * Horizontal offsets drawn as shift characters from two private-use blocks:
 * the character at base + bit stands for a shift of 2^bit pixels, with
 * POSITIVE as the base for right shifts and NEGATIVE for left shifts.
 */
public final class Spaces {

    private static final char POSITIVE = '\uf000';
    private static final char NEGATIVE = '\uf100';

    private Spaces() {}

    /** Shift string for an offset of up to 1023 pixels (negative = left). */
    public static String shift(int px) {
        StringBuilder out = new StringBuilder();
        char base = px < 0 ? NEGATIVE : POSITIVE;
        int n = Math.abs(px);
        // Each set bit adds one character, high bit first. For example, 37 = 32+4+1 gives base+5,
        // base+2, base+0; -37 uses the same bits from NEGATIVE.
        for (int bit = 9; bit >= 0; bit--) {
            if ((n & (1 << bit)) != 0) out.append((char) (base + bit));
        }
        return out.toString();
    }
}
