package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's DialogInput: a field of a dialog, answered under its key. */
public interface DialogInput {

    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextDialogInput.Builder(key, label);
    }
}
