package org.bukkit.configuration;

import java.util.Set;

/** Stand-in for Bukkit's ConfigurationSection: dotted paths into YAML maps; only the members Intercom calls. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path, int def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    ConfigurationSection getConfigurationSection(String path);
}
