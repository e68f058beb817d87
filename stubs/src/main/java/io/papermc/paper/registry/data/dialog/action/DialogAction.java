package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

/** Stand-in for Paper's DialogAction: a button that sends the server a custom click with this id. */
public record DialogAction(Key id) {

    public static DialogAction customClick(Key id, BinaryTagHolder additions) {
        return new DialogAction(id);
    }
}
