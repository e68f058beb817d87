package fi.melvovia.intercom.pack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Inserts the Intercom lines into the core text shader.
 *
 * The base is the text shader of the first candidate pack that has one, otherwise the vanilla shader. That
 * pack's own shader include files are shipped along with the merged shader.
 *
 * If the merge fails — an anchor line is missing or found twice, or the shader already carries the Intercom
 * lines — no text shader is shipped and announcements use the chat / action bar fallback.
 */
public final class TextShaderMerge {

    /**
     * Suffixed with "vsh" or "fsh" to give the two core text shader paths.
     */
    private static final String CORE = "assets/minecraft/shaders/core/text.";

    // Anchor lines the Intercom lines are inserted after.
    private static final String V_INCLUDE_AFTER = "#include <minecraft:projection.glsl>\n";
    /**
     * The anchors include their newline, so added text starts on a fresh line. Sources are folded
     * to "\n" first so CRLF files still match.
     */
    private static final String V_CALL_AFTER = "texCoord0 = UV0;\n";
    private static final String F_INCLUDE_AFTER = "#include <minecraft:oit.glsl>\n";
    private static final String F_CALL_AFTER = "vec4 color = texColor * vertexColor * ColorModulator;\n";

    public record Result(Map<String, byte[]> files, String description) {
        public boolean shipped() {
            return !files.isEmpty();
        }
    }

    private TextShaderMerge() {
    }

    /** The shader that is merged into: its text shaders + the include files it ships. */
    private record Source(String name, String vertex, String fragment, Map<String, byte[]> includes) {
    }

    /**
     * Builds the banner text shader over the text shader of the first candidate pack that has one, or over
     * vanilla's when none does.
     */
    public static Result build(String vanillaVertex, String vanillaFragment,
                               List<Map.Entry<String, File>> candidates, Consumer<String> warn) {
        // Candidate order is priority. The first pack with a mergeable pair replaces the vanilla
        // base, and later candidates are not read.
        Source base = new Source("vanilla",
                vanillaVertex.replace("\r\n", "\n"), vanillaFragment.replace("\r\n", "\n"), Map.of());
        for (Map.Entry<String, File> candidate : candidates) {
            Source source = read(candidate.getKey(), candidate.getValue(), warn);
            if (source != null) {
                base = source;
                break;
            }
        }
        try {
            // Merging a second time would insert the include and the call twice.
            if (base.vertex.contains("intercom_text_vertex") || base.fragment.contains("intercom_text_fragment")) {
                throw new IllegalStateException("it already carries the Intercom lines");
            }
            // Each insertion works on the previous result. A missing or repeated anchor aborts the
            // whole merge, so no half-merged shader is ever shipped.
            String vertex = insertAfter(base.vertex, V_INCLUDE_AFTER,
                    "// ===== INTERCOM BEGIN =====\n#include <intercom:intercom_text_vertex.glsl>\n// ===== INTERCOM END =====\n");
            vertex = insertAfter(vertex, V_CALL_AFTER,
                    "    // ===== INTERCOM BEGIN =====\n    intercom_text_vertex(Color);\n    // ===== INTERCOM END =====\n");
            String fragment = insertAfter(base.fragment, F_INCLUDE_AFTER,
                    "// ===== INTERCOM BEGIN =====\n#include <intercom:intercom_text_fragment.glsl>\n// ===== INTERCOM END =====\n");
            fragment = insertAfter(fragment, F_CALL_AFTER,
                    "    // ===== INTERCOM BEGIN =====\n    color = intercom_text_fragment(color, texColor, vertexColor, ColorModulator);\n    // ===== INTERCOM END =====\n");
            // The base pack's own include files are shipped along with the merged shaders.
            Map<String, byte[]> files = new LinkedHashMap<>(base.includes);
            files.put(CORE + "vsh", vertex.getBytes(StandardCharsets.UTF_8));
            files.put(CORE + "fsh", fragment.getBytes(StandardCharsets.UTF_8));
            return new Result(files, base.name.equals("vanilla") ? "vanilla + Intercom"
                    : "merged into " + base.name + "'s");
        } catch (IllegalStateException e) {
            warn.accept("The banner text shader is not shipped: the text shader of " + base.name
                    + " cannot be merged (" + e.getMessage()
                    + "). Announcements use the fallback (chat / action bar) for everyone until Intercom is updated for it.");
            // An empty map makes shipped() false.
            return new Result(Map.of(), "none (merge with " + base.name + " refused)");
        }
    }

    private static String insertAfter(String s, String anchor, String add) {
        // Exactly one occurrence is required. Example: s "a\nB\nc" with anchor "B\n" at 2 gives
        // "a\nB\n" + add + "c".
        int i = s.indexOf(anchor);
        if (i < 0) {
            throw new IllegalStateException("line not found: " + anchor.trim());
        }
        // Searching from i + 1 finds any second occurrence, even one overlapping the first.
        if (s.indexOf(anchor, i + 1) >= 0) {
            throw new IllegalStateException("line found twice: " + anchor.trim());
        }
        return s.substring(0, i + anchor.length()) + add + s.substring(i + anchor.length());
    }

    /**
     * Reads a pack's text shaders together with its shader include files outside the {@code minecraft} and
     * {@code intercom} namespaces. Files in a top-level overlay folder win over those at the pack root.
     * Returns null when the pack lacks a mergeable vertex or fragment text shader.
     */
    private static Source read(String name, File zip, Consumer<String> warn) {
        // A missing file is skipped without a warning, and the next candidate is tried.
        if (!zip.isFile()) {
            return null;
        }
        try (ZipFile z = new ZipFile(zip)) {
            String vertex = null;
            String fragment = null;
            Map<String, byte[]> root = new LinkedHashMap<>();
            Map<String, byte[]> overlay = new LinkedHashMap<>();
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory()) {
                    continue;
                }
                String path = e.getName();
                int assets = path.indexOf("assets/");
                // "assets/x" (index 0) and "ov/assets/x" are kept. "a/b/assets/x" is skipped
                // because a '/' comes before the one that ends the folder name.
                if (assets < 0 || assets > 0 && path.lastIndexOf('/', assets - 2) >= 0) {
                    continue; // neither at the pack root nor in a top-level overlay folder
                }
                boolean inOverlay = assets > 0;
                String rel = path.substring(assets);
                if (rel.equals(CORE + "vsh") || rel.equals(CORE + "fsh")) {
                    String s = text(z, e);
                    if (!s.contains("#include <minecraft:")) {
                        continue; // without the vanilla includes the anchors are missing
                    }
                    boolean isVertex = rel.endsWith("vsh");
                    // A root shader is taken only if none is held yet, while an overlay shader
                    // always replaces it. So the overlay wins whatever the entry order, and among
                    // overlays the last entry wins.
                    if (isVertex && (vertex == null || inOverlay)) vertex = s;
                    if (!isVertex && (fragment == null || inOverlay)) fragment = s;
                } else if (rel.matches("assets/[a-z0-9_.-]+/shaders/include/.+")
                        && !rel.startsWith("assets/minecraft/") && !rel.startsWith("assets/intercom/")) {
                    // Include files of the pack's own namespaces are copied; minecraft's and ours are not.
                    try (InputStream in = z.getInputStream(e)) {
                        (inOverlay ? overlay : root).put(rel, in.readAllBytes());
                    }
                }
            }
            // A pack with only one of the two shaders is not used as the base.
            if (vertex == null || fragment == null) {
                return null;
            }
            root.putAll(overlay); // overlay includes win over the root ones
            return new Source(name, vertex, fragment, root);
        } catch (IOException e) {
            // A read failure counts as no shader, so the next candidate is tried.
            warn.accept("Could not read " + zip + " (" + e.getMessage()
                    + "); " + name + "'s text shader is not merged");
            return null;
        }
    }

    private static String text(ZipFile z, ZipEntry e) throws IOException {
        try (InputStream in = z.getInputStream(e)) {
            // Decoded as UTF-8 with CRLF folded to "\n" so the anchors match.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        }
    }
}
