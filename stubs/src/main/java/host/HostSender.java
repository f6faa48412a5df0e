// Stand-in for a server's command senders (see shared/HOST.md): what they are sent prints as plain
// text and is kept for tests.
package host;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public abstract class HostSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    protected final PrintStream out;

    protected HostSender(PrintStream out) {
        this.out = out;
    }

    /** Every line this sender has been sent, as plain text. */
    public List<String> getMessages() {
        return messages;
    }

    protected abstract String prefix();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        out.println(prefix() + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The console: every permission, its lines printed as they are. */
    static final class Console extends HostSender {
        Console(PrintStream out) {
            super(out);
        }

        @Override
        protected String prefix() {
            return "";
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    }
}
