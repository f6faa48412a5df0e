// Stand-in for Paper's DialogType (see shared/HOST.md): the buttons a dialog offers.
package io.papermc.paper.registry.data.dialog.type;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.registry.data.dialog.ActionButton;

public record DialogType(List<ActionButton> buttons) {

    /**
     * Ignores columns and appends exit to buttons; Paper keeps both apart.
     */
    public static DialogType multiAction(List<ActionButton> actions, ActionButton exitAction, int columns) {
        List<ActionButton> buttons = new ArrayList<>(actions);
        if (exitAction != null) {
            buttons.add(exitAction);
        }
        return new DialogType(buttons);
    }

    public static DialogType notice(ActionButton action) {
        return new DialogType(List.of(action));
    }
}
