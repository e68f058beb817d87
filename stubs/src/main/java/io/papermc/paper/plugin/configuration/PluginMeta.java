package io.papermc.paper.plugin.configuration;

/** Stand-in for Paper's PluginMeta: what plugin.yml says of the plugin; only the members Intercom calls. */
public interface PluginMeta {

    String getVersion();
}
