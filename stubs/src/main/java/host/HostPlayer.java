// Stand-in for a connected Minecraft player (see shared/HOST.md): chat lines, action bars and
// dialogs print as text; a dialog takes typed inputs and button presses.
package host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class HostPlayer extends HostSender implements Player {
    private final String name;
    private final UUID uuid;
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final Map<String, String> inputs = new HashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile Dialog dialog;

    HostPlayer(String name, PrintStream out) {
        super(out);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected String prefix() {
        return "[" + name + "] ";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Any permission is granted exactly when the player is op here, unlike Bukkit, where ops
        // still lack permissions whose default is false and non-ops still get ones whose default
        // is true.
        return op;
    }

    /** Each action bar text this player was shown, once for every change. */
    public List<String> getActionBars() {
        return actionBars;
    }

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        // A text equal to the last one is neither recorded nor printed here, whereas Paper sends
        // the bar again on every call.
        if (actionBars.isEmpty() || !actionBars.get(actionBars.size() - 1).equals(text)) {
            actionBars.add(text);
            out.println("[" + name + " actionbar] " + text);
        }
    }

    /** The dialog on this player's screen, or null. */
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public void showDialog(DialogLike dialogLike) {
        Dialog shown = (Dialog) dialogLike;
        inputs.clear();
        dialog = shown;
        String prefix = "[" + name + " dialog] ";
        out.println(prefix + "== " + plain(shown.base().title()) + " ==");
        for (DialogBody body : shown.base().body()) {
            out.println(prefix + plain(body.contents()));
        }
        for (DialogInput input : shown.base().inputs()) {
            out.println(prefix + "input " + input.key() + ": " + plain(input.label()));
        }
        StringBuilder buttons = new StringBuilder(prefix);
        for (ActionButton button : shown.type().buttons()) {
            buttons.append('[').append(plain(button.label())).append("] ");
        }
        out.println(buttons.toString().trim());
    }

    /** Types a value into the open dialog's input; false where there is no such input. */
    boolean input(String key, String value) {
        Dialog open = dialog;
        if (open == null || open.base().inputs().stream().noneMatch(input -> input.key().equals(key))) {
            return false;
        }
        inputs.put(key, value);
        return true;
    }

    /** Presses a button of the open dialog: closes it, then runs the button's callback. */
    boolean click(String label) {
        Dialog open = dialog;
        ActionButton button = open == null ? null : open.type().buttons().stream()
                .filter(candidate -> plain(candidate.label()).equalsIgnoreCase(label)).findFirst().orElse(null);
        if (button == null) {
            return false;
        }
        Map<String, String> values = new HashMap<>();
        for (DialogInput input : open.base().inputs()) {
            values.put(input.key(), inputs.getOrDefault(input.key(), input.initial()));
        }
        dialog = null;
        inputs.clear();
        if (button.action() != null) {
            button.action().click(new DialogResponseView() {
                @Override
                public String getText(String key) {
                    return values.get(key);
                }

                @Override
                public Float getFloat(String key) {
                    try {
                        return values.containsKey(key) ? Float.valueOf(values.get(key)) : null;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }, this);
        }
        return true;
    }
}
