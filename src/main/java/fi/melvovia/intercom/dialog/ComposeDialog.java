package fi.melvovia.intercom.dialog;

import fi.melvovia.intercom.IntercomPlugin;
import fi.melvovia.intercom.announce.AnnouncementManager;
import fi.melvovia.intercom.announce.Feedback;
import fi.melvovia.intercom.config.Messages;
import fi.melvovia.intercom.config.Settings;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * The compose dialog: a confirmation dialog with one text input and
 * Send / Cancel action buttons.
 */
public final class ComposeDialog implements Listener {

    private static final String INPUT_MESSAGE = "message";
    private static final Key ACTION_SEND = Key.key("intercom", "send");

    private final IntercomPlugin plugin;

    public ComposeDialog(IntercomPlugin plugin) {
        this.plugin = plugin;
    }

    /** Open the compose dialog, optionally pre-filled (e.g. when reopening after a rejection). */
    public void open(Player player, String draft) {
        Messages messages = plugin.messages();
        // Permission is checked on every open, including a reopen after rejected input.
        if (!AnnouncementManager.mayAnnounce(player)) {
            messages.send(player, "no-permission");
            return;
        }

        Settings settings = plugin.settings();
        int max = settings.announcement().maxCharacters();
        // Both conditions must hold: fancy enabled in config and the player's pack loaded.
        boolean fancy = settings.dialog().fancy() && plugin.delivery().packLoaded(player);
        DialogSkin skin = new DialogSkin(plugin.fontWidths());
        Component hint = orEmpty(messages.component("dialog.hint", Messages.text("max", max)));
        Component send = orEmpty(messages.component("dialog.send"));
        Component cancel = orEmpty(messages.component("dialog.cancel"));
        // The hint panel needs the resource pack's glyphs, so it is only used
        // on pack-loaded clients.
        Component panel = fancy ? skin.body(hint) : null;
        // A reopened dialog keeps the player's previous attempt, clamped to the
        // input's own limit.
        String initial = draft == null ? "" : draft;
        // The input's limit counts UTF-16 chars, and a surrogate pair is never split. Example: with
        // max 120, a 130-char draft keeps its first 120, or 119 where the 120th starts a pair.
        if (initial.length() > max) {
            initial = initial.substring(0, Character.isHighSurrogate(initial.charAt(max - 1)) ? max - 1 : max);
        }

        // In fancy mode the panel stands in for the input label, so the label is hidden.
        TextDialogInput input = DialogInput.text(INPUT_MESSAGE, orEmpty(messages.component("dialog.input-label")))
                .width(DialogSkin.INPUT_WIDTH).labelVisible(!fancy).initial(initial).maxLength(max)
                .multiline(TextDialogInput.MultilineOptions.create(settings.dialog().inputMaxLines(),
                        settings.dialog().inputHeight()))
                .build();

        ActionButton.Builder sendButton = ActionButton
                .builder(fancy ? skin.buttonLabel(DialogSkin.GLYPH_SEND, send) : send)
                .width(DialogSkin.BUTTON_WIDTH)
                .action(DialogAction.customClick(ACTION_SEND, null));
        Component tooltip = messages.component("dialog.send-tooltip");
        if (tooltip != null) sendButton.tooltip(tooltip);

        ActionButton cancelButton = ActionButton
                .builder(fancy ? skin.buttonLabel(DialogSkin.GLYPH_CANCEL, cancel) : cancel)
                .width(DialogSkin.BUTTON_WIDTH).build();

        // The dialog closes after any action and does not pause the game.
        DialogBase base = DialogBase.builder(orEmpty(messages.component("dialog.title")))
                .canCloseWithEscape(true).pause(false)
                .afterAction(DialogBase.DialogAfterAction.CLOSE)
                .body(List.of(DialogBody.plainMessage(panel == null ? hint : panel, DialogSkin.BODY_WIDTH)))
                .inputs(List.of(input)).build();
        player.showDialog(Dialog.create(b -> b.empty()
                .base(base).type(DialogType.confirmation(sendButton.build(), cancelButton))));
    }

    private static Component orEmpty(Component component) {
        return component == null ? Component.empty() : component;
    }

    @EventHandler
    public void onClick(PlayerCustomClickEvent event) {
        // Custom clicks with other identifiers are ignored.
        if (!event.getIdentifier().equals(ACTION_SEND)) return;
        // Clicks that do not come from an in-game connection are ignored, since they have no
        // Player to answer.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) return;
        Player player = connection.getPlayer();
        DialogResponseView view = event.getDialogResponseView();
        String text = view == null ? null : view.getText(INPUT_MESSAGE);

        // Submit the raw input - the manager cleans it.
        AnnouncementManager.Result outcome = plugin.announcements().submit(player, text == null ? "" : text, false);
        Feedback.send(player, outcome, plugin.messages(), plugin.settings());

        // Rejected input reopens the dialog with the cleaned text.
        switch (outcome.outcome()) {
            // Only these outcomes reopen the dialog. Every other outcome leaves it closed, as
            // CLOSE already shut it.
            case BLANK, TOO_LONG, DOES_NOT_FIT -> open(player, outcome.cleaned());
            default -> {
            }
        }
    }

}
