package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import host.HostPlayer;
import host.HostSender;
import host.HostServer;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * The plug-in from the build (target/classes) in the host stand-in, in a server folder of the
 * test's own; commands and placeholders run on the server's main thread.
 */
final class TestServer implements AutoCloseable {
    /** What the plug-in's component logger logged since the last start, kept out of the output. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final Logger PLUGIN_LOG = Logger.getLogger("EasyPlaceholders");

    static {
        Logger.getLogger("").setLevel(Level.WARNING);
        PLUGIN_LOG.setLevel(Level.INFO);
        PLUGIN_LOG.setUseParentHandlers(false);
        PLUGIN_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    final File folder;
    final File data;
    final HostServer server;

    private TestServer(File folder) throws Exception {
        this.folder = folder;
        this.data = new File(folder, "plugins/EasyPlaceholders");
        LOG.clear();
        this.server = new HostServer(folder, System.out);
        server.loadPlugin(new File("target/classes"));
        server.start();
        VALUES.clear();
        for (String identifier : List.of("test", "vault")) {
            new Values(identifier).register();
        }
    }

    /** Values for %test_<name>% and %vault_<name>%, keyed "test_<name>"; a missing one isn't answered. */
    static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private static final class Values extends PlaceholderExpansion {
        private final String identifier;

        Values(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public String getAuthor() {
            return "tests";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            return VALUES.get(identifier + "_" + params);
        }
    }

    static TestServer start(File folder) throws Exception {
        return new TestServer(folder);
    }

    /** Writes a file below the plug-in's data folder, before or after the start. */
    static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(data, path).toPath(), StandardCharsets.UTF_8);
    }

    HostPlayer op(String name) {
        HostPlayer player = server.join(name);
        server.handleLine("op " + name);
        return player;
    }

    /** The lines the sender got from this command. */
    List<String> run(HostSender sender, String line) {
        int before = sender.getMessages().size();
        if (sender instanceof HostPlayer player) {
            server.handleLine("@" + player.getName() + " " + line);
        } else {
            server.handleLine(line);
        }
        return List.copyOf(sender.getMessages().subList(before, sender.getMessages().size()));
    }

    /** Waits until the sender has been sent that line, for work that ends off the main thread. */
    static void awaitLine(HostSender sender, String line) throws InterruptedException {
        for (int i = 0; i < 200 && !sender.getMessages().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(sender.getMessages().contains(line), () -> "no line '" + line + "' in " + sender.getMessages());
    }

    List<String> console(String line) {
        return run(server.getConsole(), line);
    }

    String expand(HostPlayer player, String text) {
        String[] result = new String[1];
        server.call(() -> result[0] = PlaceholderAPI.setPlaceholders(player, text));
        return result[0];
    }

    @Override
    public void close() {
        server.stop();
    }
}
