// Stand-in for a Paper server with PlaceholderAPI built in (see shared/HOST.md): loads a plug-in
// from its jar or classes folder, ticks 20 times a second on its main thread, and runs console
// lines. Run: java -jar paper-host-standin-1.0-server.jar <plug-in jar> [server folder, default run]
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostServer implements Server, PluginManager {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, HostPlayer> players = new ConcurrentHashMap<>();
    private final HostScheduler scheduler = new HostScheduler();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final HostSender console;
    private volatile Thread mainThread;
    private volatile boolean running;

    /** A server in folder; EasyCore is loaded where the folder holds easycore/. */
    public HostServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new HostSender.Console(out);
        File catalogue = new File(folder, "easycore");
        if (catalogue.isDirectory()) {
            register(new EasyCore(catalogue), new PluginDescriptionFile("EasyCore", "1.0", EasyCore.class.getName()), null);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar <server jar> <plug-in jar> [server folder]");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        for (var handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " "
                        + record.getLevel() + "]: " + formatMessage(record) + System.lineSeparator();
                if (record.getThrown() != null) {
                    var trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line += trace;
                }
                return line;
            }
        });
        root.addHandler(handler);

        HostServer server = new HostServer(new File(args.length > 1 ? args[1] : "run"), System.out);
        server.loadPlugin(new File(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.handleLine(line.stripLeading())) {
            // each line has run on the main thread before the next is read
        }
        server.stop();
        System.exit(0);
    }

    /** Loads a plug-in from its jar or classes folder, by its plugin.yml. */
    public JavaPlugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, HostServer.class.getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IllegalArgumentException(jarOrFolder + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(pluginYml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        // Bukkit's JavaPlugin constructor throws unless a plug-in class loader loaded the class;
        // here a plain URLClassLoader loads it and init supplies server, description and data
        // folder afterwards.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        register(plugin, description, loader);
        return plugin;
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        // A second plug-in with the same name replaces the first here, while a real server refuses
        // the duplicate as ambiguous.
        plugins.put(description.getName(), plugin);
    }

    /** Starts the main thread and enables the plug-ins in load order. */
    public void start() {
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
        // Enables in registration order only; a real server loads plug-ins in an order set by
        // their depend and softdepend entries.
        call(() -> plugins.values().forEach(plugin -> {
            LOG.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        }));
    }

    /** Disables the plug-ins in reverse order and ends the main thread. */
    public void stop() {
        if (!running) {
            return;
        }
        call(() -> {
            List<JavaPlugin> order = new ArrayList<>(plugins.values());
            Collections.reverse(order);
            for (JavaPlugin plugin : order) {
                LOG.info("Disabling " + plugin.getName());
                plugin.setEnabled(false);
            }
        });
        running = false;
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running || !queue.isEmpty()) {
            try {
                long wait = nextTick - System.nanoTime();
                if (wait <= 0) {
                    scheduler.tick();
                    nextTick += TICK_NANOS;
                    continue;
                }
                Runnable job = queue.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error on the main thread", e);
            }
        }
    }

    /** Runs the job on the main thread and waits for it; its failure is rethrown. */
    public void call(Runnable job) {
        if (Thread.currentThread() == mainThread) {
            job.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        queue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        }
    }

    /** Waits until the main thread has ticked that many times. */
    public void awaitTicks(int ticks) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(ticks);
        BukkitTask task = scheduler.runTaskTimer(null, latch::countDown, 1, 1);
        latch.await(10, TimeUnit.SECONDS);
        task.cancel();
    }

    /** One console line (see shared/HOST.md); false for stop. */
    public boolean handleLine(String line) {
        String[] words = line.stripLeading().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String name = rest.trim();
        switch (words[0]) {
            case "" -> {
            }
            case "stop" -> {
                return false;
            }
            case "join" -> join(name);
            case "quit" -> call(() -> {
                HostPlayer player = players.get(name);
                if (player != null && player.isOnline()) {
                    player.setOnline(false);
                    out.println(name + " left the game");
                }
            });
            case "op" -> call(() -> {
                player(name).setOp(true);
                out.println("Made " + name + " a server operator");
            });
            case "tab" -> out.println("completions: " + String.join(", ", tabComplete(console, rest)));
            default -> {
                if (!words[0].startsWith("@")) {
                    dispatch(console, line);
                    return true;
                }
                HostPlayer player = players.get(words[0].substring(1));
                if (player == null || !player.isOnline()) {
                    out.println(words[0].substring(1) + " is not online");
                    return true;
                }
                String[] action = rest.split("\\s+", 2);
                String argument = action.length > 1 ? action[1] : "";
                switch (action[0]) {
                    case "tab" -> out.println("completions: " + String.join(", ", tabComplete(player, argument)));
                    case "input" -> {
                        String[] input = argument.split("\\s+", 2);
                        if (!ask(() -> player.input(input[0], input.length > 1 ? input[1] : ""))) {
                            out.println(player.getName() + " has no dialog input " + input[0]);
                        }
                    }
                    case "click" -> {
                        if (!ask(() -> player.click(argument))) {
                            out.println(player.getName() + " has no dialog button " + argument);
                        }
                    }
                    default -> dispatch(player, rest);
                }
            }
        }
        return true;
    }

    private boolean ask(java.util.function.BooleanSupplier job) {
        boolean[] result = new boolean[1];
        call(() -> {
            result[0] = job.getAsBoolean();
        });
        return result[0];
    }

    /** The player of that name, made on first use. */
    public HostPlayer player(String name) {
        return players.computeIfAbsent(name, key -> new HostPlayer(key, out));
    }

    public HostPlayer join(String name) {
        HostPlayer player = player(name);
        call(() -> {
            player.setOnline(true);
            out.println(name + " joined the game");
        });
        return player;
    }

    public HostSender getConsole() {
        return console;
    }

    /** Runs a command line as the sender on the main thread. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        call(() -> {
            PluginCommand command = findCommand(label);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return;
            }
            try {
                command.execute(sender, label, args);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), e);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        });
    }

    /** The completions for a partly typed line; a trailing space starts an empty last word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        List<String> result = new ArrayList<>();
        call(() -> {
            PluginCommand command = findCommand(label);
            // A lone first word gets nothing here, where a real server offers the command names
            // that match it.
            if (command != null && words.length > 1) {
                result.addAll(command.tabComplete(sender, label, java.util.Arrays.copyOfRange(words, 1, words.length)));
            }
        });
        return result;
    }

    /**
     * Only enabled plug-ins' commands are searched; built-in commands such as help, which a real
     * server has, do not exist here.
     */
    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins.values()) {
            if (plugin.isEnabled()) {
                for (PluginCommand command : plugin.getCommands()) {
                    if (command.matches(label)) {
                        return command;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(HostPlayer::isOnline).toList();
    }
}
