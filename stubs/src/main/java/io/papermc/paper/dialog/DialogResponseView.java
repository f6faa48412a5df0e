// Stand-in for Paper's view of a dialog's inputs, handed to a button's callback (see shared/HOST.md).
package io.papermc.paper.dialog;

public interface DialogResponseView {
    /** The input's value as text, or null for an unknown key. */
    String getText(String key);

    /** The input's value as a number, or null for an unknown key or a value that isn't one. */
    Float getFloat(String key);
}
