// Stand-in for Paper's Dialog (see shared/HOST.md): a base (title, body, inputs) and a type (buttons).
package io.papermc.paper.dialog;

import java.util.function.Consumer;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import net.kyori.adventure.dialog.DialogLike;

/**
 * Paper's Dialog is an interface, not a record; here base and type are plain accessors.
 */
public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public static final class Factory {
        private Builder builder = new Builder();

        public Builder empty() {
            return builder = new Builder();
        }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
