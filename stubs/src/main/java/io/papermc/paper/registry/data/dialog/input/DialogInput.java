// Stand-in for Paper's DialogInput (see shared/HOST.md): a text field or a number slider, with its
// key, label and initial value.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, Component label, String initial) {

    public static TextBuilder text(String key, Component label) {
        return new TextBuilder(key, label);
    }

    public static DialogInput numberRange(String key, int width, Component label, String labelFormat, float start,
                                          float end, Float initial, Float step) {
        // Paper keeps range, step, width and format; this keeps only the initial value.
        return new DialogInput(key, label, String.valueOf(initial != null ? initial : start));
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Ignored, like maxLength and labelVisible; Paper stores all three.
         */
        public TextBuilder width(int width) {
            return this;
        }

        public TextBuilder maxLength(int maxLength) {
            return this;
        }

        public TextBuilder labelVisible(boolean labelVisible) {
            return this;
        }

        public TextBuilder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public DialogInput build() {
            return new DialogInput(key, label, initial);
        }
    }
}
