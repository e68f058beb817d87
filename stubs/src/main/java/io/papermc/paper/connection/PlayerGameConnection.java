package io.papermc.paper.connection;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerGameConnection: the connection of a player in the game. */
@FunctionalInterface
public interface PlayerGameConnection extends PlayerCommonConnection {

    Player getPlayer();
}
