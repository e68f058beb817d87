package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: only the members Intercom calls. */
public interface Player extends CommandSender {

    UUID getUniqueId();

    String getName();

    World getWorld();

    /** The post-processing effects the player's client applies to the screen. */
    PostEffects postEffects();

    /** The effects on a player's screen, in the order they apply. */
    interface PostEffects {

        Collection<Key> values();

        void set(List<Key> effects);
    }
}
