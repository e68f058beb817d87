package org.bukkit.event;

/** Stand-in for Bukkit's Event: the base of everything a Listener receives. */
public abstract class Event {
}
