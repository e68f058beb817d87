package fi.melvovia.intercom.pack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What the plugin jar carries for the pack: the pack's own files (under {@code pack/}, by their path in
 * the pack) and the base text shader the banner lines are merged into (under {@code vanilla/}).
 */
public record Bundle(Map<String, byte[]> files, String vanillaVertex, String vanillaFragment) {

    private static final String PACK = "pack/";
    private static final String VANILLA = "vanilla/text.";

    public static Bundle fromJar(File jar) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (!entry.isDirectory() && entry.getName().startsWith(PACK)) {
                    files.put(entry.getName().substring(PACK.length()), read(zip, entry));
                }
            }
            ZipEntry vertex = zip.getEntry(VANILLA + "vsh");
            ZipEntry fragment = zip.getEntry(VANILLA + "fsh");
            if (vertex == null || fragment == null) throw new IOException("the base text shader is missing from " + jar);
            return new Bundle(files, new String(read(zip, vertex), StandardCharsets.UTF_8),
                    new String(read(zip, fragment), StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }
}
