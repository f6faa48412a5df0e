// Stand-in for Paper's DialogAction (see shared/HOST.md): a custom click that runs its callback at
// most as often as its options' uses allow.
package io.papermc.paper.registry.data.dialog.action;

import java.util.concurrent.atomic.AtomicInteger;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final AtomicInteger usesLeft;

    private DialogAction(DialogActionCallback callback, ClickCallback.Options options) {
        this.callback = callback;
        this.usesLeft = new AtomicInteger(options.uses());
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(callback, options);
    }

    /** Runs the callback where uses are left (a negative count is unlimited); false where none are. */
    public boolean click(DialogResponseView response, Audience audience) {
        if (usesLeft.getAndUpdate(uses -> uses > 0 ? uses - 1 : uses) == 0) {
            return false;
        }
        callback.accept(response, audience);
        return true;
    }
}
