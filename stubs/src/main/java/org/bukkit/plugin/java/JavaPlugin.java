package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for Bukkit's JavaPlugin: the server sets it up from the jar it was loaded from; only the
 * members Intercom calls.
 */
public abstract class JavaPlugin {

    private Server server;
    private File file;
    private File dataFolder;
    private PluginMeta meta;
    private Logger logger;
    private LifecycleEventManager<JavaPlugin> lifecycle;
    private YamlConfiguration config;

    /** Called by the server once, before onEnable. */
    public final void init(Server server, File file, File dataFolder, PluginMeta meta, Logger logger,
                           LifecycleEventManager<JavaPlugin> lifecycle) {
        this.server = server;
        this.file = file;
        this.dataFolder = dataFolder;
        this.meta = meta;
        this.logger = logger;
        this.lifecycle = lifecycle;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public LifecycleEventManager<JavaPlugin> getLifecycleManager() {
        return lifecycle;
    }

    /** A file of the plugin's jar, or null when the jar has none by that name. */
    public InputStream getResource(String name) {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(name);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder; an existing copy stays unless replace. */
    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException(name + " is not in " + file);
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + name + " (" + e + ")");
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    /** Rereads config.yml from the data folder, with the jar's copy as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (IOException ignored) {
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }
}
