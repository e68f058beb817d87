package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

/** Stand-in for Paper's DialogType: a confirmation dialog with a yes and a no button. */
public record DialogType(ActionButton yes, ActionButton no) {

    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(yes, no);
    }
}
