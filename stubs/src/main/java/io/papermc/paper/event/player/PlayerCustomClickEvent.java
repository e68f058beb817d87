package io.papermc.paper.event.player;

import io.papermc.paper.connection.PlayerCommonConnection;
import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.key.Key;

import org.bukkit.event.Event;

/** Stand-in for Paper's PlayerCustomClickEvent: a client pressed something that sends a custom click. */
public class PlayerCustomClickEvent extends Event {

    private final Key identifier;
    private final DialogResponseView view;
    private final PlayerCommonConnection connection;

    public PlayerCustomClickEvent(Key identifier, DialogResponseView view, PlayerCommonConnection connection) {
        this.identifier = identifier;
        this.view = view;
        this.connection = connection;
    }

    public Key getIdentifier() {
        return identifier;
    }

    public DialogResponseView getDialogResponseView() {
        return view;
    }

    public PlayerCommonConnection getCommonConnection() {
        return connection;
    }
}
