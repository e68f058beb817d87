/*
 * Checks the resource pack the plugin builds. It covers the own, generated and merged shader files
 * present at enable, files that follow the settings, merging into another plugin's text shader or
 * refusing to, overrides from pack-overrides, and the timer that rebuilds when a source zip
 * changes. otherPack builds the other plugin's zip from the base shader in the plugin jar. entry
 * reads one file back from a zip and gives null when that file is absent.
 */
package fi.melvovia.intercom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Building the resource pack, and rebuilding it when another plugin's pack changes. */
class PackTest {

    /**
     * These are two text-shader sources under resourcepack: gone names a zip that no test writes,
     * and other names the zip that otherPack makes.
     */
    static final String SOURCES = JobsTest.FAST + "  text-shader-sources:\n    gone: \"Gone/pack.zip\"\n    other: \"Other/pack.zip\"\n";

    @TempDir
    Path folder;

    /** Another plugin's pack: the base text shader with its own line added, and an include of its own. */
    static void otherPack(Path zip, String added) throws IOException {
        // The plugin jar's path comes from the plugin.jar system property, and the jar's vanilla/
        // copy of the text shader serves as the base.
        Files.createDirectories(zip.getParent());
        try (ZipFile jar = new ZipFile(System.getProperty("plugin.jar"));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String half : new String[] {"vsh", "fsh"}) {
                out.putNextEntry(new ZipEntry("assets/minecraft/shaders/core/text." + half));
                out.write(jar.getInputStream(jar.getEntry("vanilla/text." + half)).readAllBytes());
                // The added line goes after the whole base shader, in both the vertex half and the
                // fragment half.
                out.write(added.getBytes(StandardCharsets.UTF_8));
            }
            // This file belongs to the other pack alone, and the merged pack is expected to carry
            // it along.
            out.putNextEntry(new ZipEntry("assets/other/shaders/include/other.glsl"));
            out.write("// other".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String entry(Path zip, String name) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry(name);
            // Returning null for a missing entry lets a test assert that a file was left out.
            return entry == null ? null : new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void packBuiltAtEnableHoldsOwnGeneratedAndShaderFiles() throws Exception {
        try (TestServer server = new TestServer(folder, JobsTest.FAST)) {
            server.type("announce status");
            String status = server.await("Pack: sha1 ");
            Path zip = server.data.resolve("resourcepack.zip");
            // The SHA-1 in the status must be the digest of the zip bytes on disk.
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(zip)));
            assertTrue(status.contains("sha1 " + sha1 + ","), status);
            String vertex = entry(zip, "assets/minecraft/shaders/core/text.vsh");
            // The vertex shader includes Intercom's glsl and calls it on Color, and the fragment
            // shader takes its colour from Intercom's function.
            assertTrue(vertex.contains("#include <intercom:intercom_text_vertex.glsl>") && vertex.contains("intercom_text_vertex(Color);"));
            assertTrue(entry(zip, "assets/minecraft/shaders/core/text.fsh").contains("color = intercom_text_fragment("));
            assertTrue(entry(zip, "pack.mcmeta").contains("\"min_format\": 97"));
            assertTrue(entry(zip, "assets/intercom/shaders/include/intercom_config.glsl").contains("#define INTERCOM_WIDTH 280.0"));
            assertTrue(entry(zip, "assets/intercom/post_effect/dim_6.json").contains("\"value\": 0.220000"));
            // dim_6 exists but dim_7 does not, and without global-button-skin the plain button
            // sprite is absent.
            assertEquals(null, entry(zip, "assets/intercom/post_effect/dim_7.json"));
            assertEquals(null, entry(zip, "assets/minecraft/textures/gui/sprites/widget/button.png"));
            // The unpacked folder holds the same bytes as the zip.
            assertEquals(entry(zip, "assets/intercom/font/banner.json"),
                    Files.readString(server.data.resolve("resourcepack/assets/intercom/font/banner.json")));
        }
    }

    @Test
    void settingsChangeTheGeneratedFiles() throws Exception {
        try (TestServer server = new TestServer(folder, JobsTest.FAST
                + "  global-button-skin: true\npost-effect:\n  enabled: false\nbanner:\n  width: 201\n")) {
            server.await("Pack delivery");
            Path zip = server.data.resolve("resourcepack.zip");
            // With the post effect off, no dim files are written.
            assertEquals(null, entry(zip, "assets/intercom/post_effect/dim_1.json"));
            // A banner width of 201 is expected to come out as 200.0 in the shader config.
            assertTrue(entry(zip, "assets/intercom/shaders/include/intercom_config.glsl").contains("#define INTERCOM_WIDTH 200.0"));
            // With global-button-skin on, the highlighted button sprite is the send button image.
            assertEquals(entry(zip, "assets/intercom/textures/font/button_send.png"),
                    entry(zip, "assets/minecraft/textures/gui/sprites/widget/button_highlighted.png"));
        }
    }

    @Test
    void anotherPluginsTextShaderIsTheBase() throws Exception {
        otherPack(folder.resolve("plugins/Other/pack.zip"), "// other plugin's line\n");
        try (TestServer server = new TestServer(folder, SOURCES)) {
            // The other plugin's text shader becomes the base. gone has no zip and does not stop
            // the merge.
            server.await("\\[Intercom\\] Pack delivery SAME_PORT, text shader: merged into other's");
            Path zip = server.data.resolve("resourcepack.zip");
            String vertex = entry(zip, "assets/minecraft/shaders/core/text.vsh");
            assertTrue(vertex.contains("// other plugin's line") && vertex.contains("intercom_text_vertex(Color);"), vertex);
            // The other pack's include is copied into the built pack unchanged.
            assertEquals("// other", entry(zip, "assets/other/shaders/include/other.glsl"));
        }
    }

    @Test
    void aShaderThatCarriesTheLinesAlreadyIsRefusedAndEveryoneGetsTheFallback() throws Exception {
        // The added line already names intercom_text_vertex, so the merge is refused.
        otherPack(folder.resolve("plugins/Other/pack.zip"), "// intercom_text_vertex\n");
        try (TestServer server = new TestServer(folder, SOURCES)) {
            server.await("\\[WARNING\\] \\[Intercom\\] The banner text shader is not shipped: the text shader of other cannot be merged");
            server.await("text shader: none \\(merge with other refused\\)");
            // With the merge refused, no text shader is shipped at all.
            assertEquals(null, entry(server.data.resolve("resourcepack.zip"), "assets/minecraft/shaders/core/text.vsh"));
            JobsTest.joinWithPack(server, "Alice");
            server.type("announce test Hi");
            server.await("\\[Alice\\] chat: .*Announcement.*Hi");
            // Alice has the pack loaded, but bannerReady also needs the shader to be shipped, so
            // she gets chat and no boss bar.
            assertFalse(server.output().contains("boss bar"));
        }
    }

    @Test
    void anOverrideReplacesThePacksFileAndTheButtonSkinItGives() throws Exception {
        try (TestServer server = new TestServer(folder, JobsTest.FAST + "  global-button-skin: true\n")) {
            server.await("Pack delivery");
            Path override = server.data.resolve("pack-overrides/assets/intercom/textures/font/button_send.png");
            Files.createDirectories(override.getParent());
            // Overrides are read on reload: button_send.png is replaced, and button.png is added
            // even though the pack does not generate it.
            Files.write(override, new byte[] {1, 2, 3});
            Path sprite = server.data.resolve("pack-overrides/assets/minecraft/textures/gui/sprites/widget/button.png");
            Files.createDirectories(sprite.getParent());
            Files.write(sprite, new byte[] {4});
            server.type("announce reload");
            server.await("\\[console\\] .*Reloaded");
            assertArrayEquals(new byte[] {1, 2, 3},
                    Files.readAllBytes(server.data.resolve("resourcepack/assets/intercom/textures/font/button_send.png")));
            // The highlighted sprite also carries the overriding bytes, so the skin copy is made
            // from the file after the override.
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(
                    server.data.resolve("resourcepack/assets/minecraft/textures/gui/sprites/widget/button_highlighted.png")));
            assertArrayEquals(new byte[] {4},
                    Files.readAllBytes(server.data.resolve("resourcepack/assets/minecraft/textures/gui/sprites/widget/button.png")));
            // README.txt in pack-overrides is kept out of the zip.
            assertEquals(null, entry(server.data.resolve("resourcepack.zip"), "README.txt"));
        }
    }

    @Test
    void theTimerRebuildsWhenASourceZipChangesAndNotBefore() throws Exception {
        try (TestServer server = new TestServer(folder, SOURCES)) {
            JobsTest.joinWithPack(server, "Alice");
            // 110 ticks pass while the source zip is still missing, and no rebuild is logged.
            server.type("wait 110", "announce status");
            server.await("Text shader: vanilla \\+ Intercom");
            assertFalse(server.output().contains("Another plugin's pack changed"));
            // Writing Other's zip is the change the timer must notice. The rebuild then changes
            // the SHA-1, and the pack is sent to Alice again.
            otherPack(folder.resolve("plugins/Other/pack.zip"), "");
            server.await("\\[Intercom\\] Another plugin's pack changed - merging the text shader again");
            server.await("\\[Alice\\] resource pack: ");
            server.type("announce status");
            server.await("Text shader: merged into other's");
        }
    }
}
