package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks run on the main thread, delays and periods in ticks. */
public interface BukkitScheduler {

    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay);
}
