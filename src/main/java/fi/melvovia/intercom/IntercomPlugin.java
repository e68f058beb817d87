/*
 * Runs the plugin's lifecycle. On enable it loads the font width table and the config and message
 * files, creates the announcement, banner, dialog and pack delivery components, builds the
 * resource pack and hands it to delivery. The pack fields (hash, shader flag, description and
 * source signature) are shared state written only by buildPack and read through the getters.
 * Reload and the timer both refresh them by calling buildPack and then delivery.apply, in that
 * order. Settings and messages are replaced on every loadFiles, so settings() and messages()
 * return whatever was read last.
 */
package fi.melvovia.intercom;

import fi.melvovia.intercom.announce.AnnouncementLog;
import fi.melvovia.intercom.announce.AnnouncementManager;
import fi.melvovia.intercom.banner.BannerScheduler;
import fi.melvovia.intercom.command.AnnounceCommand;
import fi.melvovia.intercom.config.Messages;
import fi.melvovia.intercom.config.Settings;
import fi.melvovia.intercom.dialog.ComposeDialog;
import fi.melvovia.intercom.pack.Bundle;
import fi.melvovia.intercom.pack.PackAssets;
import fi.melvovia.intercom.pack.PackBuilder;
import fi.melvovia.intercom.pack.PackDelivery;
import fi.melvovia.intercom.text.FontWidths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin lifecycle. A timer watches the other plugins' packs and, when their signature changes,
 * builds the pack again and delivers it.
 */
public final class IntercomPlugin extends JavaPlugin implements Listener {

    /**
     * Folder under the data folder whose files replace or add to pack files; both loadFiles and
     * buildPack resolve it from here.
     */
    private static final String OVERRIDES_DIR = "pack-overrides";

    private Settings settings;
    private Messages messages;
    private FontWidths fontWidths;
    private BannerScheduler banners;
    private AnnouncementLog announcementLog;
    private AnnouncementManager announcements;
    private ComposeDialog dialog;
    private PackDelivery delivery;

    /**
     * Empty until a build succeeds and reset to empty when one fails, so an empty value means no
     * built pack is available.
     */
    private String packSha1 = "";
    private boolean bannerShader;
    private String shaderDescription = "not built";
    /**
     * Signature of the other plugins' packs, taken at the start of the last build and compared by
     * the timer set up in onEnable.
     */
    private String sourceSignature = "";
    private BukkitTask sourceTask;

    @Override
    public void onEnable() {
        // The width table is read before anything else; a missing or unreadable table throws,
        // which aborts the enable.
        try (InputStream in = getResource("font/default_widths.tsv")) {
            if (in == null) throw new IOException("font/default_widths.tsv is missing from the jar");
            this.fontWidths = new FontWidths(in);
        } catch (IOException e) {
            throw new IllegalStateException("The font width table could not be read", e);
        }

        // Must run before buildPack, which reads settings.pack(), and before the timer, whose
        // callback reads settings on every run.
        loadFiles();

        this.banners = new BannerScheduler(this);
        this.announcementLog = new AnnouncementLog(getDataFolder().toPath().resolve("announcements.log"), getLogger());
        this.announcements = new AnnouncementManager(this, banners, announcementLog);
        this.dialog = new ComposeDialog(this);
        this.delivery = new PackDelivery(this);

        // Build before apply, so delivery sees the hash and flags of this build.
        buildPack();
        delivery.apply();

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(dialog, this);
        getServer().getPluginManager().registerEvents(delivery, this);
        new AnnounceCommand(this).register();

        // Runs on the main thread every 100 ticks after a 100-tick delay (5 seconds at 20 ticks
        // per second). It rebuilds only when the signature differs from the one recorded by the
        // last buildPack, so an unchanged set of packs costs one signature calculation per run.
        sourceTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!PackAssets.sourceSignature(getDataFolder().getParentFile(), settings.pack())
                    .equals(sourceSignature)) {
                getLogger().info("Another plugin's pack changed - merging the text shader again");
                buildPack();
                delivery.apply();
            }
        }, 100L, 100L);

        getLogger().info("Pack delivery " + delivery.delivery() + ", text shader: " + shaderDescription);
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown before creating it, for
        // example when the width table could not be read.
        if (sourceTask != null) sourceTask.cancel();
        if (announcements != null) announcements.clear();
        if (delivery != null) delivery.stop();
        if (announcementLog != null) announcementLog.close(); // waits briefly for queued log lines
    }

    /**
     * Clears the queue and the playing banner first, then rereads the files and rebuilds; the font
     * table and the components are kept rather than recreated.
     */
    public void reload() {
        announcements.clear();
        loadFiles();
        buildPack();
        delivery.apply();
    }

    private void loadFiles() {
        // saveDefaultConfig writes config.yml only when it is absent; reloadConfig then rereads it
        // from disk so edits made since the last load take effect.
        saveDefaultConfig();
        reloadConfig();
        this.settings = Settings.read(getConfig(), getLogger());

        File messagesFile = new File(getDataFolder(), "messages.yml");
        // The jar's messages.yml is copied out only once. It is then also set as defaults, so any
        // key missing from the server's copy falls back to the jar's text.
        if (!messagesFile.exists()) saveResource("messages.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(messagesFile);
        try (InputStream in = getResource("messages.yml")) {
            if (in != null) {
                yaml.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
        this.messages = new Messages(yaml);

        // Seed the override folder once so server owners see where to put their changes.
        Path overrides = getDataFolder().toPath().resolve(OVERRIDES_DIR);
        // The README is written only when the folder does not exist, so a folder that is already
        // present is never touched again.
        if (!Files.exists(overrides)) {
            try {
                Files.createDirectories(overrides);
                Files.writeString(overrides.resolve("README.txt"),
                        """
                        Files in this folder replace (or add to) the files of the Intercom resource pack.
                        Use the same path as in the pack, for example:

                          pack-overrides/assets/intercom/textures/font/button_send.png
                          pack-overrides/assets/intercom/sounds/chime_open.ogg

                        The current pack is in ../resourcepack/ - copy a file from there, change it, put it here,
                        then run /announce reload. Sizes and formats are in the plugin's README.
                        """);
            } catch (IOException e) {
                getLogger().warning("The pack-overrides folder could not be created (" + e.getMessage() + ")");
            }
        }
    }

    private void buildPack() {
        File plugins = getDataFolder().getParentFile();
        // Recorded before the build, so even a failed build stores the current signature, and the
        // timer does not retry until another pack changes again.
        this.sourceSignature = PackAssets.sourceSignature(plugins, settings.pack());
        try {
            PackAssets.Pack pack = PackAssets.collect(Bundle.fromJar(getFile()), plugins,
                    getDataFolder().toPath().resolve(OVERRIDES_DIR), settings);
            pack.warnings().forEach(getLogger()::warning);
            PackBuilder.Written written = PackBuilder.write(getDataFolder().toPath(), pack.files());
            this.packSha1 = written.sha1();
            this.bannerShader = pack.bannerShader();
            this.shaderDescription = pack.shaderDescription();
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a bad pack leaves the plugin running with an
            // empty hash and no banner shader instead of failing enable or reload.
            getLogger().severe("The resource pack could not be built (" + e
                    + ") - announcements use the fallback for everyone");
            this.packSha1 = "";
            this.bannerShader = false;
            this.shaderDescription = "none (pack not built)";
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Lets both components drop per-player state; AnnouncementManager.forget prunes the
        // expired cooldowns of every player, not only the one leaving.
        banners.forget(event.getPlayer());
        announcements.forget(event.getPlayer());
    }

    public Settings settings() { return settings; }

    public Messages messages() { return messages; }

    public FontWidths fontWidths() { return fontWidths; }

    public BannerScheduler banners() { return banners; }

    public AnnouncementManager announcements() { return announcements; }

    public ComposeDialog dialog() { return dialog; }

    public PackDelivery delivery() { return delivery; }

    public String packSha1() { return packSha1; }

    /** Whether the last built pack carries the banner shader. */
    public boolean bannerShaderShipped() { return bannerShader; }

    public String shaderDescription() { return shaderDescription; }
}
