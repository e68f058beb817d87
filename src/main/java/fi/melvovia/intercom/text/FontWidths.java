package fi.melvovia.intercom.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-character advance widths, read from a tab-separated table of a hex code
 * point and its advance in pixels. Empty lines and lines starting with '#' are
 * skipped.
 */
public final class FontWidths {

    private final int[] low = new int[256];
    private final Map<Integer, Integer> other = new HashMap<>();

    public FontWidths(InputStream tsv) throws IOException {
        // -1 marks a code point the table does not list, so known() can tell it apart from a
        // listed width of 0.
        Arrays.fill(low, -1);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(tsv, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int tab = line.indexOf('\t');
                int cp = Integer.parseInt(line.substring(0, tab), 16);
                int width = Integer.parseInt(line.substring(tab + 1).trim());
                // Code points below 256 go into the flat array and the rest into the map; a later
                // line for the same code point overwrites an earlier one.
                if (cp < 256) low[cp] = width;
                else other.put(cp, width);
            }
        }
    }

    /** True when the font has a real advance for this code point. */
    public boolean known(int cp) {
        return cp < 256 ? cp >= 0 && low[cp] >= 0 : other.containsKey(cp);
    }

    /** Advance in pixels of one code point; unknown glyphs count as 0 for layout. */
    public int width(int cp) {
        // Negative code points measure 0, and Math.max keeps the -1 marker from reaching layout.
        if (cp < 256) return cp >= 0 ? Math.max(0, low[cp]) : 0;
        return other.getOrDefault(cp, 0);
    }

    public int width(CharSequence s) {
        int total = 0;
        for (int i = 0; i < s.length(); ) {
            // Stepping by code point measures a surrogate pair once rather than as two halves.
            int cp = Character.codePointAt(s, i);
            total += width(cp);
            i += Character.charCount(cp);
        }
        return total;
    }
}
