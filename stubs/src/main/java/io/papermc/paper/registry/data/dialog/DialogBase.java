package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for Paper's DialogBase: a dialog's title, body and inputs. The stand-in's client always
 * closes a dialog after an action, the one after-action Intercom sets, and neither pauses nor
 * offers escape, so those settings are taken and not kept.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {

    public enum DialogAfterAction { CLOSE }

    public static Builder builder(Component title) {
        return new Builder(title);
    }

    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean canCloseWithEscape) {
            return this;
        }

        public Builder pause(boolean pause) {
            return this;
        }

        public Builder afterAction(DialogAfterAction afterAction) {
            return this;
        }

        public Builder body(List<DialogBody> body) {
            this.body = List.copyOf(body);
            return this;
        }

        public Builder inputs(List<DialogInput> inputs) {
            this.inputs = List.copyOf(inputs);
            return this;
        }

        public DialogBase build() {
            return new DialogBase(title, body, inputs);
        }
    }
}
