package org.bukkit;

/** Stand-in for Bukkit's World: only the members Intercom calls. */
public interface World {

    /** Ticks since the world was created. */
    long getGameTime();
}
