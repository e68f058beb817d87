/*
 * Bukkit's file loader stays silent only when the file is absent. It logs a file that is
 * unreadable or malformed, but this one drops that file without a message.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YamlConfiguration, on SnakeYAML. A getter given a default returns it for a key
 * missing from the file or of the wrong type; getString(path) and getConfigurationSection(path) fall
 * back to the defaults.
 */
public class YamlConfiguration implements Configuration {

    private final Map<?, ?> values;
    private YamlConfiguration defaults;

    private YamlConfiguration(Map<?, ?> values) {
        this.values = values;
    }

    /** An unreadable or absent file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException e) {
            return new YamlConfiguration(Map.of());
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object root = new Yaml().load(reader);
        return new YamlConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
    }

    /**
     * Only a YamlConfiguration is accepted here, while Bukkit takes any Configuration.
     */
    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = (YamlConfiguration) defaults;
    }

    /** The value in the file itself, or null. */
    private Object get(String path) {
        Object node = values;
        for (String part : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node;
    }

    private <T> T get(String path, Class<T> type, T def) {
        Object value = get(path);
        return type.isInstance(value) ? type.cast(value) : def;
    }

    /**
     * The deep flag is ignored and only the file's top-level keys come back; Bukkit with deep also
     * lists nested paths, and it includes the defaults' keys.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    @Override
    public String getString(String path) {
        return getString(path, defaults == null ? null : defaults.getString(path, null));
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, Number.class, def).intValue();
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, Number.class, def).doubleValue();
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, Boolean.class, def);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        if (value == null && defaults != null) value = defaults.get(path);
        if (!(value instanceof Map<?, ?> map)) return null;
        YamlConfiguration section = new YamlConfiguration(map);
        if (defaults != null) section.defaults = (YamlConfiguration) defaults.getConfigurationSection(path);
        return section;
    }
}
