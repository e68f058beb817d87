package fi.melvovia.intercom.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the pack unpacked into {@code resourcepack/} of the data folder, for owners to copy from, and
 * as {@code resourcepack.zip}, which is what players download. Entries go in path order with a fixed
 * time, so the same files always give the same zip and SHA-1.
 */
public final class PackBuilder {

    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(1980, 1, 1, 0, 0);

    public record Written(String sha1) {
    }

    private PackBuilder() {
    }

    /** Where the zip of the last build is. */
    public static Path zip(Path dataFolder) {
        return dataFolder.resolve("resourcepack.zip");
    }

    public static Written write(Path dataFolder, Map<String, byte[]> files) throws IOException {
        Path unpacked = dataFolder.resolve("resourcepack");
        // The last build's files go first, so a file that left the pack leaves the folder too.
        if (Files.exists(unpacked)) {
            try (Stream<Path> old = Files.walk(unpacked)) {
                old.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                entry.setTimeLocal(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
                Path out = unpacked.resolve(file.getKey());
                Files.createDirectories(out.getParent());
                Files.write(out, file.getValue());
            }
        }
        // Written aside and moved in whole, so a download in progress never sees half a zip.
        byte[] zip = bytes.toByteArray();
        Path partial = Files.createTempFile(dataFolder, "resourcepack", ".part");
        Files.write(partial, zip);
        Files.move(partial, zip(dataFolder), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        try {
            return new Written(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
