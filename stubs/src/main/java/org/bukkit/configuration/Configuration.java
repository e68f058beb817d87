package org.bukkit.configuration;

/** Stand-in for Bukkit's Configuration: a root section that may fall back on defaults. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
