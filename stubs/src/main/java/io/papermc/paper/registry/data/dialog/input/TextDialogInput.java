package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** Stand-in for Paper's TextDialogInput: a text field. */
public record TextDialogInput(String key, Component label, int width, boolean labelVisible, String initial,
                              int maxLength, MultilineOptions multiline) implements DialogInput {

    public record MultilineOptions(Integer maxLines, Integer height) {
        public static MultilineOptions create(Integer maxLines, Integer height) {
            return new MultilineOptions(maxLines, height);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private int width = 200;
        private boolean labelVisible = true;
        private String initial = "";
        private int maxLength = 32;
        private MultilineOptions multiline;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Accepts any width; Paper's builder rejects widths outside 1 to 1024.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder labelVisible(boolean labelVisible) {
            this.labelVisible = labelVisible;
            return this;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder multiline(MultilineOptions multiline) {
            this.multiline = multiline;
            return this;
        }

        public TextDialogInput build() {
            if (initial.length() > maxLength) throw new IllegalArgumentException("initial is longer than maxLength");
            return new TextDialogInput(key, label, width, labelVisible, initial, maxLength, multiline);
        }
    }
}
