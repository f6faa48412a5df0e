/*
 * Runs the plugin's server side: it reads and fills in settings.yml, picks a file or MySQL backend
 * for stored overrides, builds the managers and registers the PlaceholderAPI expansion that
 * expands the configured placeholders. Commands under /easyplaceholders and /actionbar, plus tab
 * completion, all pass through this class, which serves as the executor for both. Six maps hold
 * per-player and #ALL overrides, per-priority overrides and math values. The edit and reset
 * subcommands change them, other classes read them through the getters, and they are written to
 * storage after each change, on reload and on disable. The debug subcommand walks one
 * placeholder's configuration section, checks its conditions and outputs through PlaceholderAPI,
 * and reports to chat or to a text file. Downloading configs goes through an optional EasyCore
 * plugin, reached only by reflection.
 */
package com.daltavex.easyplaceholders;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the plugin entry point and the executor and tab completer for its commands, so all
 * command state lives in the fields below.
 */
public class EasyPlaceholders extends JavaPlugin implements TabExecutor {
    /**
     * Replaced by a new instance on every reload; the old one is unregistered first so two
     * expansions never answer the same identifier.
     */
    private CustomPlaceholders customPlaceholders;
    private FileManager fileManager;
    private LangManager langManager;
    private AnimationManager animationManager;
    private TimeConditionEvaluator timeConditionEvaluator;
    private StateManager stateManager;
    private Map<String, Map<String, String>> playerPlaceholderOverrides; // Player -> Placeholder -> Value (for editing ALL types)
    private Map<String, String> globalPlaceholderOverrides; // Placeholder -> Value (for #ALL)
    private Map<String, Map<String, String>> playerPriorityOverrides; // Player -> "placeholder:priority" -> overridden output value
    private Map<String, String> globalPriorityOverrides; // "placeholder:priority" -> overridden output value (for #ALL)
    private Map<String, Map<String, Double>> mathMemory; // Player -> Placeholder -> Value
    private Map<String, Double> globalMathMemory; // Placeholder -> Value (for #ALL)
    /**
     * Set to placeholders.memory in the data folder; used by the file backend and as the fallback
     * when MySQL cannot be created or loaded.
     */
    private File memoryFile;
    /**
     * Current persistence backend; closeMemoryStorage sets it to null, and saveMemoryData or
     * loadMemoryData create a new one when they find it null.
     */
    private MemoryStorage memoryStorage;
    /**
     * Settings as loaded and filled in by initializeSettings; read again when the memory backend
     * is chosen, so it must be set before initializeMemoryStorage runs.
     */
    private YamlConfiguration settingsConfig;
    private Map<String, BukkitTask> actionbarTasks; // Player -> BukkitTask for scheduled actionbar messages
    private Object easyCoreAPI; // EasyCore API instance
    /**
     * Starts at 32 and is overwritten from settings on every initializeSettings call, clamped to
     * at least 1.
     */
    private int maxParseDepth = 32;
    /**
     * Created on first use by getPlaceholderDialogBuilder, so servers that never run the builder
     * subcommand never construct it.
     */
    private PlaceholderDialogBuilder placeholderDialogBuilder;
    /**
     * Built once in onEnable; reloadRuntimeData does not replace it, unlike the evaluator and
     * state manager.
     */
    private PlayerTimezoneManager playerTimezoneManager;
    
    
    
    @Override
    public void onEnable() {
        // The language manager comes first because initializeSettings already logs through it when
        // it updates settings.yml.
        langManager = new LangManager(this);
        // Settings are read before any backend is chosen, since initializeMemoryStorage decides
        // between file and MySQL from settingsConfig.
        initializeSettings();
        fileManager = new FileManager(this);
        animationManager = new AnimationManager(this, fileManager);
        timeConditionEvaluator = new TimeConditionEvaluator(this);
        playerTimezoneManager = new PlayerTimezoneManager(this);
        stateManager = new StateManager();
        
        // The maps must exist before loadMemoryData, because createMemoryData hands these very
        // fields to the storage backend.
        playerPlaceholderOverrides = new HashMap<>();
        globalPlaceholderOverrides = new HashMap<>();
        playerPriorityOverrides = new HashMap<>();
        globalPriorityOverrides = new HashMap<>();
        mathMemory = new HashMap<>();
        globalMathMemory = new HashMap<>();
        actionbarTasks = new HashMap<>();
        // The memory file path is needed before initializeMemoryStorage, which uses it for the
        // file backend and for the MySQL fallback.
        memoryFile = new File(getDataFolder(), "placeholders.memory");
        
        initializeMemoryStorage();
        
        // Stored overrides and math values are loaded before the expansion is registered, so the
        // first expansion already has them.
        loadMemoryData();
        
        customPlaceholders = new CustomPlaceholders(this, fileManager, animationManager, timeConditionEvaluator, stateManager);
        // A failed registration only logs a warning; the plugin stays enabled and its commands
        // still work.
        boolean registered = customPlaceholders.register();

        // Sums the sizes of the per-file maps, e.g. two files with 3 and 5 placeholders log
        // "Loaded 8 placeholder(s) from 2 file(s).".
        int totalPh = fileManager.getPlaceholdersByFile().values().stream().mapToInt(Map::size).sum();
        getLogger().info("Loaded " + totalPh + " placeholder(s) from " + fileManager.getPlaceholdersByFile().size() + " file(s).");
        if (!registered) {
            getLogger().warning("Failed to register with PlaceholderAPI! Placeholders will not expand. Is PlaceholderAPI installed?");
        } else {
            getLogger().info("Registered with PlaceholderAPI successfully.");
        }
        
        // Bukkit returns null here when the command is not declared in plugin.yml, so the executor
        // is set only when the declaration exists.
        PluginCommand command = getCommand("easyplaceholders");
        if (command != null) {
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
        
        // The actionbar command gets an executor but no tab completer from this class.
        PluginCommand actionbarCommand = getCommand("actionbar");
        if (actionbarCommand != null) {
            actionbarCommand.setExecutor(this);
        }
        
        // EasyCore is looked up last; if it is absent, only the download subcommand and its
        // completion are affected.
        initializeEasyCore();
        
        // Logs through the component logger when it exists and otherwise through the plain logger
        // with the message as text; the same choice recurs throughout this class.
        if (getComponentLogger() != null) {
            getComponentLogger().info(langManager.getLoggerComponent("plugin-enabled"));
        } else {
            getLogger().info(langManager.getMessage("plugin-enabled"));
        }
    }

    @Override
    public void onDisable() {
        // Unregisters the expansion before the maps are saved, so no lookup can read the maps
        // while they are being written.
        if (customPlaceholders != null) {
            customPlaceholders.unregister();
        }
        // Each running actionbar timer is cancelled so nothing keeps sending action bars for a
        // disabled plugin; the map is then emptied.
        if (actionbarTasks != null) {
            for (BukkitTask task : actionbarTasks.values()) {
                if (task != null) {
                    task.cancel();
                }
            }
            actionbarTasks.clear();
        }
        if (animationManager != null) {
            animationManager.shutdown();
        }
        // Saving comes before closing because save needs an open backend; saveMemoryData builds a
        // new one if the field is already null.
        saveMemoryData();
        closeMemoryStorage();
        if (getComponentLogger() != null) {
            getComponentLogger().info(langManager.getLoggerComponent("plugin-disabled"));
        } else {
            getLogger().info(langManager.getMessage("plugin-disabled"));
        }
    }
    
    /**
     * Makes sure settings.yml exists, adds every missing key from the bundled copy without
     * touching values already set, and then reads the parse depth.
     */
    private void initializeSettings() {
        File settingsFile = new File(getDataFolder(), "settings.yml");
        if (!settingsFile.exists()) {
            // saveResource with false copies the bundled settings.yml only when no file exists, so
            // user edits are never overwritten here.
            saveResource("settings.yml", false);
        }
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(settingsFile);
        settingsConfig = settings;
        
        // The bundled copy inside the jar supplies both the target version number and the default
        // for each key.
        YamlConfiguration defaultSettings = YamlConfiguration.loadConfiguration(new InputStreamReader(getResource("settings.yml"), StandardCharsets.UTF_8));
        int defaultVersion = defaultSettings.getInt("file", 1);
        // A settings file without a "file" key reads as version 0, so it is always bumped to the
        // bundled version, e.g. 0 to 1.
        int currentVersion = settings.getInt("file", 0);
        boolean updated = false;
        if (currentVersion < defaultVersion) {
            settings.set("file", defaultVersion);
            updated = true;
        }
        // Each missing key is copied from the bundled file, with a literal fallback when the
        // bundled file lacks it too; present keys keep their values.
        if (!settings.contains("placeholders.max-parse-depth")) {
            settings.set("placeholders.max-parse-depth", defaultSettings.getInt("placeholders.max-parse-depth", 32));
            updated = true;
        }
        if (!settings.contains("memory.storage")) {
            settings.set("memory.storage", defaultSettings.getString("memory.storage", "file"));
            updated = true;
        }
        if (!settings.contains("memory.mysql.host")) {
            settings.set("memory.mysql.host", defaultSettings.getString("memory.mysql.host", "127.0.0.1"));
            updated = true;
        }
        if (!settings.contains("memory.mysql.port")) {
            settings.set("memory.mysql.port", defaultSettings.getInt("memory.mysql.port", 3306));
            updated = true;
        }
        if (!settings.contains("memory.mysql.database")) {
            settings.set("memory.mysql.database", defaultSettings.getString("memory.mysql.database", "easyplaceholders"));
            updated = true;
        }
        if (!settings.contains("memory.mysql.username")) {
            settings.set("memory.mysql.username", defaultSettings.getString("memory.mysql.username", "root"));
            updated = true;
        }
        if (!settings.contains("memory.mysql.password")) {
            settings.set("memory.mysql.password", defaultSettings.getString("memory.mysql.password", ""));
            updated = true;
        }
        if (!settings.contains("memory.mysql.table-prefix")) {
            settings.set("memory.mysql.table-prefix", defaultSettings.getString("memory.mysql.table-prefix", "easyplaceholders_"));
            updated = true;
        }
        if (!settings.contains("memory.mysql.use-ssl")) {
            settings.set("memory.mysql.use-ssl", defaultSettings.getBoolean("memory.mysql.use-ssl", false));
            updated = true;
        }
        if (!settings.contains("memory.mysql.connection-timeout-ms")) {
            settings.set("memory.mysql.connection-timeout-ms", defaultSettings.getInt("memory.mysql.connection-timeout-ms", 5000));
            updated = true;
        }
        if (!settings.contains("memory.mysql.socket-timeout-ms")) {
            settings.set("memory.mysql.socket-timeout-ms", defaultSettings.getInt("memory.mysql.socket-timeout-ms", 30000));
            updated = true;
        }
        if (!settings.contains("memory.mysql.jdbc-url")) {
            settings.set("memory.mysql.jdbc-url", defaultSettings.getString("memory.mysql.jdbc-url", ""));
            updated = true;
        }
        // The file is written only when something changed. The log shows the old and new version,
        // and when only keys were added both numbers can be the same.
        if (updated) {
            try {
                settings.save(settingsFile);
                Map<String, String> versionPlaceholders = new HashMap<>();
                versionPlaceholders.put("old", String.valueOf(currentVersion));
                versionPlaceholders.put("new", String.valueOf(defaultVersion));
                if (getComponentLogger() != null) {
                    getComponentLogger().info(langManager.getLoggerComponent("system-settings-updated", versionPlaceholders));
                } else {
                    getLogger().info(langManager.getMessage("system-settings-updated", versionPlaceholders));
                }
            } catch (IOException e) {
                Map<String, String> errorPlaceholders = new HashMap<>();
                errorPlaceholders.put("error", e.getMessage());
                if (getComponentLogger() != null) {
                    Component warningComp = langManager.getLoggerComponent("system-settings-update-failed", errorPlaceholders);
                    getComponentLogger().warn(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(warningComp));
                } else {
                    getLogger().warning(langManager.getMessage("system-settings-update-failed", errorPlaceholders));
                }
            }
        }
        // Values below 1 are raised to 1, so a configured 0 or -5 gives a depth of 1 and a missing
        // key gives 32.
        this.maxParseDepth = Math.max(1, settings.getInt("placeholders.max-parse-depth", 32));
    }
    
    /**
     * Looks up the EasyCore plugin and keeps its API object in easyCoreAPI; when it is missing,
     * disabled or fails, the field stays null and download features report that the API is
     * unavailable.
     */
    private void initializeEasyCore() {
        Plugin easyCorePlugin = getServer().getPluginManager().getPlugin("EasyCore");
        if (easyCorePlugin == null || !easyCorePlugin.isEnabled()) {
            if (getComponentLogger() != null) {
                Component infoComp = langManager.getLoggerComponent("system-easycore-required");
                getComponentLogger().warn(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(infoComp));
            } else {
                getLogger().warning(langManager.getMessage("system-easycore-required"));
            }
            return;
        }
        
        try {
            // The public no-argument getAPI method is found and called by reflection, so this
            // class holds the API only as an Object.
            java.lang.reflect.Method getApiMethod = easyCorePlugin.getClass().getMethod("getAPI");
            easyCoreAPI = getApiMethod.invoke(easyCorePlugin);
            // A null API is treated like a missing plugin: the warning is logged and easyCoreAPI
            // stays null.
            if (easyCoreAPI == null) {
                if (getComponentLogger() != null) {
                    Component errorComp = langManager.getLoggerComponent("system-easycore-api-failed");
                    getComponentLogger().warn(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(errorComp));
                } else {
                    getLogger().warning(langManager.getMessage("system-easycore-api-failed"));
                }
                return;
            }
            
            if (getComponentLogger() != null) {
                getComponentLogger().info(langManager.getLoggerComponent("system-easycore-integration"));
            } else {
                getLogger().info(langManager.getMessage("system-easycore-integration"));
            }
        } catch (ClassCastException e) {
            Map<String, String> errorPlaceholders = new HashMap<>();
            errorPlaceholders.put("error", e.getMessage());
            if (getComponentLogger() != null) {
                Component errorComp = langManager.getLoggerComponent("system-easycore-type-error", errorPlaceholders);
                getComponentLogger().warn(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(errorComp));
            } else {
                getLogger().warning(langManager.getMessage("system-easycore-type-error", errorPlaceholders));
            }
        } catch (Exception e) {
            Map<String, String> errorPlaceholders = new HashMap<>();
            errorPlaceholders.put("error", e.getMessage());
            if (getComponentLogger() != null) {
                Component errorComp = langManager.getLoggerComponent("system-easycore-init-failed", errorPlaceholders);
                getComponentLogger().warn(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(errorComp));
            } else {
                getLogger().warning(langManager.getMessage("system-easycore-init-failed", errorPlaceholders));
            }
            e.printStackTrace();
        }
    }
    
    /**
     * Calls searchConfigs(pluginName, query) on the EasyCore API by reflection and returns the
     * result when it is a List; no API, a non-List result or any exception all give an empty list.
     */
    private List<String> searchDownloadConfigs(String query) {
        if (easyCoreAPI == null) {
            return new ArrayList<>();
        }
        try {
            java.lang.reflect.Method searchMethod = easyCoreAPI.getClass().getMethod("searchConfigs", String.class, String.class);
            Object result = searchMethod.invoke(easyCoreAPI, getName(), query);
            if (result instanceof List) {
                return (List<String>) result;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }
    
    /**
     * Calls downloadConfig(this, name) by reflection and passes on the returned future; with no
     * API, a result of another type, or an exception, it returns a future already completed with
     * false.
     */
    private java.util.concurrent.CompletableFuture<Boolean> downloadConfigAsync(String configName) {
        if (easyCoreAPI == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(false);
        }
        try {
            java.lang.reflect.Method downloadMethod = easyCoreAPI.getClass().getMethod("downloadConfig", Plugin.class, String.class);
            Object result = downloadMethod.invoke(easyCoreAPI, this, configName);
            if (result instanceof java.util.concurrent.CompletableFuture) {
                return (java.util.concurrent.CompletableFuture<Boolean>) result;
            }
        } catch (Exception e) {
        }
        return java.util.concurrent.CompletableFuture.completedFuture(false);
    }
    
    /**
     * Writes the six maps through the current backend, creating one first if needed; failures are
     * only logged, so callers go on as if the save worked.
     */
    private void saveMemoryData() {
        if (memoryStorage == null) {
            initializeMemoryStorage();
        }
        try {
            // A new MemoryData over the live maps is built for each save, so the backend gets
            // whatever the maps hold at this moment.
            memoryStorage.save(createMemoryData());
        } catch (Exception e) {
            logMemoryFailure("system-memory-save-failed", e);
        }
    }

    /**
     * Fills the six maps from the configured backend. If that backend is not the file backend and
     * loading fails, it switches to placeholders.memory for this run and tries once more.
     */
    private void loadMemoryData() {
        if (memoryStorage == null) {
            initializeMemoryStorage();
        }
        MemoryData data = createMemoryData();
        data.clear();
        try {
            memoryStorage.load(data);
        } catch (Exception e) {
            logMemoryFailure("system-memory-load-failed", e);
            // The file backend gets no second attempt, since falling back to itself would repeat
            // the same load.
            if (!(memoryStorage instanceof YamlMemoryStorage)) {
                getLogger().warning("Falling back to placeholders.memory for this startup.");
                closeMemoryStorage();
                // The fallback backend stays in place until the next initializeMemoryStorage call,
                // which happens on reload.
                memoryStorage = new YamlMemoryStorage(memoryFile);
                data.clear();
                try {
                    memoryStorage.load(data);
                } catch (Exception fallbackError) {
                    logMemoryFailure("system-memory-load-failed", fallbackError);
                }
            }
        }
    }

    /**
     * Closes any current backend, then opens MySQL when memory.storage equals "mysql" in any
     * letter case; every other value, a null setting or a failed MySQL setup ends with the file
     * backend.
     */
    private void initializeMemoryStorage() {
        closeMemoryStorage();

        // Before settings are loaded the type defaults to "file", so this method still works if
        // settingsConfig is null.
        String storageType = settingsConfig != null ? settingsConfig.getString("memory.storage", "file") : "file";
        if (storageType != null && storageType.equalsIgnoreCase("mysql")) {
            try {
                // When the MySQL backend is created, the method returns at once and the
                // file-backend lines below are skipped.
                memoryStorage = createMySqlMemoryStorage();
                getLogger().info("Memory storage set to MySQL (" + memoryStorage.getName() + ").");
                return;
            } catch (Exception e) {
                getLogger().severe("Failed to initialize MySQL memory storage: " + e.getMessage());
                getLogger().warning("Falling back to placeholders.memory file storage.");
            }
        }

        memoryStorage = new YamlMemoryStorage(memoryFile);
        getLogger().info("Memory storage set to file (placeholders.memory).");
    }

    /**
     * Builds the MySQL backend from the memory.mysql settings; a non-blank jdbc-url is used as
     * given, and otherwise a URL is built from host, port, database, SSL flag and timeouts.
     */
    private MySqlMemoryStorage createMySqlMemoryStorage() throws Exception {
        String tablePrefix = settingsConfig.getString("memory.mysql.table-prefix", "easyplaceholders_");
        // The table name is the prefix plus "memory", e.g. the default prefix gives
        // "easyplaceholders_memory".
        String tableName = tablePrefix + "memory";
        String jdbcUrl = settingsConfig.getString("memory.mysql.jdbc-url", "");

        // A URL of only spaces counts as empty, because it is trimmed before the emptiness check.
        if (jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
            String host = settingsConfig.getString("memory.mysql.host", "127.0.0.1");
            int port = settingsConfig.getInt("memory.mysql.port", 3306);
            String database = settingsConfig.getString("memory.mysql.database", "easyplaceholders");
            boolean useSsl = settingsConfig.getBoolean("memory.mysql.use-ssl", false);
            // Both timeouts are raised to at least 1000 ms, so a configured 200 becomes 1000 while
            // 5000 stays 5000.
            int connectionTimeout = Math.max(1000, settingsConfig.getInt("memory.mysql.connection-timeout-ms", 5000));
            int socketTimeout = Math.max(1000, settingsConfig.getInt("memory.mysql.socket-timeout-ms", 30000));
            // With port 3306, database "easyplaceholders", SSL off and default timeouts, the URL
            // ends in
            // "/easyplaceholders?useSSL=false&characterEncoding=utf8&useUnicode=true&serverTimezone=UTC&connectTimeout=5000&socketTimeout=30000".
            jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?useSSL=" + useSsl
                    + "&characterEncoding=utf8&useUnicode=true&serverTimezone=UTC"
                    + "&connectTimeout=" + connectionTimeout
                    + "&socketTimeout=" + socketTimeout;
        }

        String username = settingsConfig.getString("memory.mysql.username", "root");
        String password = settingsConfig.getString("memory.mysql.password", "");
        return new MySqlMemoryStorage(jdbcUrl, username, password, tableName);
    }

    /**
     * Wraps the six field maps in a new MemoryData on every call; save and load both go through
     * it, so the maps must already exist.
     */
    private MemoryData createMemoryData() {
        return new MemoryData(
                playerPlaceholderOverrides,
                globalPlaceholderOverrides,
                playerPriorityOverrides,
                globalPriorityOverrides,
                mathMemory,
                globalMathMemory
        );
    }

    /**
     * Closes and drops the current backend; a null field makes this a no-op, so it is safe to call
     * repeatedly.
     */
    private void closeMemoryStorage() {
        if (memoryStorage == null) {
            return;
        }
        try {
            memoryStorage.close();
        } catch (Exception e) {
            getLogger().warning("Failed to close memory storage: " + e.getMessage());
        } finally {
            // The field becomes null even when close throws, so the next save or load builds a new
            // backend instead of reusing a broken one.
            memoryStorage = null;
        }
    }

    /**
     * Logs a memory error under the given language key at error level, filling {error} with the
     * exception message.
     */
    private void logMemoryFailure(String key, Exception e) {
        Map<String, String> errorPlaceholders = new HashMap<>();
        // Exceptions without a message fall back to their class name, e.g. a bare
        // NullPointerException reports "NullPointerException".
        errorPlaceholders.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        if (getComponentLogger() != null) {
            Component errorComp = langManager.getLoggerComponent(key, errorPlaceholders);
            getComponentLogger().error(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(errorComp));
        } else {
            getLogger().severe(langManager.getMessage(key, errorPlaceholders));
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission("easyplaceholders.admin")) {
            return new ArrayList<>();
        }
        
        // First argument: the subcommand names, filtered by case-insensitive prefix, e.g. "re"
        // gives reload and reset.
        if (args.length == 1) {
            java.util.List<String> completions = new java.util.ArrayList<>(Arrays.asList("reload", "list", "test", "parse", "dump", "edit", "reset", "debug", "download", "builder"));
            
            return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2) {
            // Handle download subcommand - search for configs using EasyCore API
            if (args[0].equalsIgnoreCase("download")) {
                // Without the EasyCore API, download offers nothing; otherwise the typed text is
                // sent as the search query.
                if (easyCoreAPI == null) {
                    return new ArrayList<>();
                }
                return searchDownloadConfigs(args[1]);
            } else if (args[0].equalsIgnoreCase("test") || args[0].equalsIgnoreCase("parse") || args[0].equalsIgnoreCase("edit") || args[0].equalsIgnoreCase("reset") || args[0].equalsIgnoreCase("debug")) {
                // For these subcommands every placeholder name from every loaded file is offered,
                // followed by animation names.
                List<String> suggestions = new ArrayList<>();
                
                for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                    for (String key : entry.getValue().keySet()) {
                        suggestions.add(key);
                        // Edit and reset also offer one priority form per entry in "types", e.g. a
                        // placeholder "rank" with three types adds rank:1, rank:2 and rank:3.
                        if (args[0].equalsIgnoreCase("edit") || args[0].equalsIgnoreCase("reset")) {
                            ConfigurationSection placeholder = entry.getValue().get(key);
                            List<Map<?, ?>> types = placeholder.getMapList("types");
                            if (!types.isEmpty()) {
                                for (int i = 0; i < types.size(); i++) {
                                    suggestions.add(key + ":" + (i + 1));
                                }
                            }
                        }
                    }
                }
                
                // Animation names come from the "animations" section of placeholders/config.yml,
                // when that file is loaded.
                FileConfiguration config = (FileConfiguration) fileManager.getConfigFilesMap().get("placeholders/config.yml");
                if (config != null) {
                    ConfigurationSection animSection = config.getConfigurationSection("animations");
                    if (animSection != null) {
                        for (String key : animSection.getKeys(false)) {
                            suggestions.add(key);
                        }
                    }
                }
                
                // The second argument is matched by case-insensitive prefix against the names
                // collected above.
                return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }
        
        // Third argument of debug: only "export" is offered.
        if (args.length == 3 && args[0].equalsIgnoreCase("debug")) {
            return Arrays.asList("export").stream()
                .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                .collect(Collectors.toList());
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("edit") || args[0].equalsIgnoreCase("reset"))) {
            List<String> suggestions = new ArrayList<>();
            suggestions.add("#ALL");
            
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                suggestions.add(player.getName());
            }
            
            return suggestions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        // Fourth argument of edit is the value type, either string or math.
        if (args.length == 4 && args[0].equalsIgnoreCase("edit")) {
            return Arrays.asList("string", "math").stream()
                .filter(s -> s.toLowerCase().startsWith(args[3].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        // An empty list, not null, so no other suggestions appear for positions handled nowhere
        // above.
        return new ArrayList<>();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /actionbar is handled here, before the /easyplaceholders checks, and needs the same
        // admin permission.
        if (command.getName().equalsIgnoreCase("actionbar")) {
            if (!sender.hasPermission("easyplaceholders.admin")) {
                langManager.sendMessage(sender, "no-permission");
                return true;
            }
            
            // Console senders get the no-permission message, since an action bar needs a player.
            if (!(sender instanceof Player player)) {
                langManager.sendMessage(sender, "no-permission");
                return true;
            }
            
            // Without arguments the sender's running action bar is stopped.
            if (args.length == 0) {
                cancelActionbar(player);
                langManager.sendMessage(sender, "actionbar-cancelled");
                return true;
            }
            
            // All arguments are joined with single spaces, e.g. "/actionbar <green>Hi
            // %player_name%" gives "<green>Hi %player_name%".
            StringBuilder messageBuilder = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) messageBuilder.append(" ");
                messageBuilder.append(args[i]);
            }
            String message = messageBuilder.toString();
            
            startActionbar(player, message);
            langManager.sendMessage(sender, "actionbar-started");
            return true;
        }
        
        // Any other command routed here is left unhandled, so Bukkit shows its usage text.
        if (!command.getName().equalsIgnoreCase("easyplaceholders")) {
            return false;
        }
        
        // Every subcommand below, actionbar included, needs the admin permission.
        if (!sender.hasPermission("easyplaceholders.admin")) {
            langManager.sendMessage(sender, "no-permission");
            return true;
        }
        
        // With no subcommand, the header and one help line per subcommand are sent.
        if (args.length == 0) {
            langManager.sendMessage(sender, "plugin-header");
            langManager.sendMessage(sender, "help-reload");
            langManager.sendMessage(sender, "help-list");
            langManager.sendMessage(sender, "help-test");
            langManager.sendMessage(sender, "help-parse");
            langManager.sendMessage(sender, "help-debug");
            langManager.sendMessage(sender, "help-dump");
            langManager.sendMessage(sender, "help-actionbar");
            langManager.sendMessage(sender, "help-builder");
            return true;
        }
        
        // Reload saves memory, re-reads settings, language and placeholder files, and rebuilds the
        // expansion; see reloadRuntimeData.
        if (args[0].equalsIgnoreCase("reload")) {
            reloadRuntimeData();
            langManager.sendMessage(sender, "reload-success");
            return true;
        }
        
        // Downloads a named config through EasyCore; the command returns at once and the result is
        // reported when the future completes.
        if (args[0].equalsIgnoreCase("download")) {
            if (easyCoreAPI == null) {
                langManager.sendMessage(sender, "download-api-unavailable");
                return true;
            }
            
            if (args.length < 2) {
                langManager.sendMessage(sender, "download-usage");
                return true;
            }
            
            String configName = args[1];
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("config", configName);
            
            langManager.sendMessage(sender, "download-starting", placeholders);
            
            // The callback may run off the main thread, so the reload is scheduled back onto the
            // server thread with runTask before any plugin state changes.
            downloadConfigAsync(configName).thenAccept(success -> {
                if (success) {
                    langManager.sendMessage(sender, "download-success", placeholders);
                    langManager.sendMessage(sender, "download-saved");
                    langManager.sendMessage(sender, "download-reloading");
                    getServer().getScheduler().runTask(this, () -> {
                        reloadRuntimeData();
                        langManager.sendMessage(sender, "download-reload-success");
                    });
                } else {
                    langManager.sendMessage(sender, "download-failed", placeholders);
                    langManager.sendMessage(sender, "download-check-api");
                }
            });
            
            return true;
        }
        
        // Opens the dialog builder for players only; class-loading errors and any other exception
        // are both reported as builder-unsupported.
        if (args[0].equalsIgnoreCase("builder")) {
            if (sender instanceof Player player) {
                try {
                    this.getPlaceholderDialogBuilder().openSimplePlaceholderBuilder(player);
                    return true;
                } catch (NoClassDefFoundError | ExceptionInInitializerError e) {
                    langManager.sendMessage(sender, "builder-unsupported");
                    return true;
                } catch (Exception e) {
                    langManager.sendMessage(sender, "builder-unsupported");
                    getLogger().warning("Failed to open placeholder builder dialog: " + e.getMessage());
                    return true;
                }
            } else {
                langManager.sendMessage(sender, "builder-player-only");
                return true;
            }
        }
        
        // Writes an ASCII tree of files, placeholders and split sub-placeholders to
        // placeholders.dump in the data folder, overwriting any earlier dump.
        if (args[0].equalsIgnoreCase("dump")) {
            StringBuilder tree = new StringBuilder();
            tree.append("EasyPlaceholders Tree\n");
            tree.append("===================\n\n");

            Map<String, Set<String>> filesByDir = fileManager.getFilesByDirectory();

            // Files directly in the data folder are stored under the empty-string key of the
            // files-by-directory map.
            Set<String> rootFiles = filesByDir.get("");
            if (rootFiles != null) {
                for (String file : rootFiles) {
                    // The dump file itself is left out of the tree it describes.
                    if (file.equals("placeholders.dump")) continue;
                    tree.append("└── ").append(file).append("\n");
                    
                    Map<String, ConfigurationSection> filePlaceholders = fileManager.getPlaceholdersByFile().get(file);
                    if (filePlaceholders != null) {
                        int i = 0;
                        for (Map.Entry<String, ConfigurationSection> entry : filePlaceholders.entrySet()) {
                            i++;
                            // The last child gets "└── " and the others "├── ", so a file with two
                            // placeholders shows one of each.
                            boolean isLast = (i == filePlaceholders.size());
                            tree.append("    ").append(isLast ? "└── " : "├── ")
                                .append("%easyph_").append(entry.getKey()).append("%\n");
                            
                            // Each key under placeholder_splits may list outputs; each output
                            // appears as %easyph_<name>_<output>%.
                            ConfigurationSection splits = entry.getValue().getConfigurationSection("placeholder_splits");
                            if (splits != null) {
                                for (String splitKey : splits.getKeys(false)) {
                                    ConfigurationSection outputs = splits.getConfigurationSection(splitKey + ".outputs");
                                    if (outputs != null) {
                                        int j = 0;
                                        for (String output : outputs.getKeys(false)) {
                                            j++;
                                            // The output keys are fetched again for each line,
                                            // only to know whether this output is the last one.
                                            boolean isLastOutput = (j == outputs.getKeys(false).size());
                                            tree.append("    ").append(isLast ? "    " : "│   ")
                                                .append(isLastOutput ? "└── " : "├── ")
                                                .append("%easyph_").append(entry.getKey()).append("_").append(output).append("%\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Each subdirectory is drawn as its own branch, with its files and their placeholders
            // nested one level deeper.
            for (String dir : fileManager.getSubdirectories()) {
                tree.append("└── ").append(dir).append("/\n");
                Set<String> files = filesByDir.get(dir);
                if (files != null) {
                    int fileCount = 0;
                    for (String file : files) {
                        fileCount++;
                        boolean isLastFile = (fileCount == files.size());
                        // Placeholders are looked up by directory plus file name, e.g. "shop" and
                        // "items.yml" give the key "shop/items.yml".
                        String fullPath = dir + "/" + file;
                        tree.append("    ").append(isLastFile ? "└── " : "├── ").append(file).append("\n");
                        
                        Map<String, ConfigurationSection> filePlaceholders = fileManager.getPlaceholdersByFile().get(fullPath);
                        if (filePlaceholders != null) {
                            int i = 0;
                            for (Map.Entry<String, ConfigurationSection> entry : filePlaceholders.entrySet()) {
                                i++;
                                boolean isLast = (i == filePlaceholders.size());
                                tree.append("    ").append(isLastFile ? "    " : "│   ")
                                    .append(isLast ? "└── " : "├── ")
                                    .append("%easyph_").append(entry.getKey()).append("%\n");
                                ConfigurationSection splits = entry.getValue().getConfigurationSection("placeholder_splits");
                                if (splits != null) {
                                    for (String splitKey : splits.getKeys(false)) {
                                        ConfigurationSection outputs = splits.getConfigurationSection(splitKey + ".outputs");
                                        if (outputs != null) {
                                            int j = 0;
                                            for (String output : outputs.getKeys(false)) {
                                                j++;
                                                boolean isLastOutput = (j == outputs.getKeys(false).size());
                                                tree.append("    ").append(isLastFile ? "    " : "│   ")
                                                    .append(isLast ? "    " : "│   ")
                                                    .append(isLastOutput ? "└── " : "├── ")
                                                    .append("%easyph_").append(entry.getKey()).append("_").append(output).append("%\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Any write error is reported to the sender as dump-error and its stack trace printed.
            try {
                File dumpFile = new File(getDataFolder(), "placeholders.dump");
                Files.writeString(dumpFile.toPath(), tree.toString());
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("file", dumpFile.getName());
                langManager.sendMessage(sender, "dump-success", placeholders);
            } catch (Exception e) {
                langManager.sendMessage(sender, "dump-error");
                e.printStackTrace();
            }
            return true;
        }
        
        // Lists placeholders: a flat text list for the console, and for players a clickable tree
        // that can be narrowed to one file or folder.
        if (args[0].equalsIgnoreCase("list")) {
            // The console list walks every file entry and prints each placeholder in %easyph_name%
            // form, then the total and the file count.
            if (!(sender instanceof Player player)) {
                langManager.sendMessage(sender, "console-header");
                int totalPlaceholders = 0;

                for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("file", entry.getKey());
                    langManager.sendMessage(sender, "console-file", placeholders);

                    for (String placeholder : entry.getValue().keySet()) {
                        placeholders.clear();
                        placeholders.put("placeholder", "%easyph_" + placeholder + "%");
                        langManager.sendMessage(sender, "console-placeholder", placeholders);
                        totalPlaceholders++;
                    }
                }
                Map<String, String> totalPlaceholdersMap = new HashMap<>();
                totalPlaceholdersMap.put("total", String.valueOf(totalPlaceholders));
                totalPlaceholdersMap.put("files", String.valueOf(fileManager.getPlaceholdersByFile().size()));
                langManager.sendMessage(sender, "console-total", totalPlaceholdersMap);
                return true;
            }

            Map<String, Set<String>> filesByDir = fileManager.getFilesByDirectory();
            boolean showAll = args.length > 1 && args[1].equalsIgnoreCase("all");
            // "file:" and "folder:" are cut off by length, e.g. "file:placeholders/shop/items.yml"
            // gives "placeholders/shop/items.yml" and "folder:placeholders/shop" gives
            // "placeholders/shop".
            String targetFile = args.length > 1 && args[1].startsWith("file:") ? args[1].substring(5) : null;
            String targetFolder = args.length > 1 && args[1].startsWith("folder:") ? args[1].substring(7) : null;

            player.sendMessage(langManager.getComponent("files-header"));

            int totalPlaceholders = fileManager.getPlaceholdersByFile().values().stream().mapToInt(Map::size).sum();
            // These DEBUG lines and those below go only to the console, and only when a component
            // logger exists.
            if (getComponentLogger() != null) {
                Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Total placeholders: " + totalPlaceholders + " in " + fileManager.getPlaceholdersByFile().size() + " files");
                getComponentLogger().info(debugMsg);
                for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                    Component debugMsg2 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: File: " + entry.getKey() + " has " + entry.getValue().size() + " placeholders: " + entry.getValue().keySet());
                    getComponentLogger().info(debugMsg2);
                }
            }

            // Animations are listed first, each clickable to run the test subcommand on that name.
            FileConfiguration config = (FileConfiguration) fileManager.getConfigFilesMap().get("placeholders/config.yml");
            if (config != null) {
                ConfigurationSection animSection = config.getConfigurationSection("animations");
                if (animSection != null && !animSection.getKeys(false).isEmpty()) {
                    Component animHeader = langManager.getSymbolComponent("folder")
                        .append(Component.space())
                        .append(Component.text("animations"))
                        .color(TextColor.color(0xFF, 0xD7, 0x00));
                    player.sendMessage(animHeader);

                    for (String animKey : animSection.getKeys(false)) {
                        Component animComp = Component.text("  ")
                            .append(langManager.getSymbolComponent("placeholder"))
                            .append(Component.space())
                            .append(Component.text("%easyph_" + animKey + "%"))
                            .color(TextColor.color(0x93, 0x70, 0xDB))
                            .clickEvent(ClickEvent.runCommand("/easyph test " + animKey))
                            .hoverEvent(HoverEvent.showText(langManager.getComponent("placeholder-hover")));
                        player.sendMessage(animComp);
                    }
                    player.sendMessage(Component.empty());
                }
            }

            // Sends one file's placeholders and split sub-placeholders to the player, first by
            // exact path and then by file name alone.
            Consumer<String> showPlaceholders = filePath -> {
                // Backslashes become slashes so Windows-style paths match the stored keys, e.g.
                // "placeholders\shop\items.yml" becomes "placeholders/shop/items.yml".
                String normalizedPath = filePath.replace('\\', '/');
                if (getComponentLogger() != null) {
                    Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Looking for placeholders in file: " + normalizedPath);
                    getComponentLogger().info(debugMsg1);
                }

                Map<String, ConfigurationSection> filePlaceholders = fileManager.getPlaceholdersByFile().get(normalizedPath);
                if (getComponentLogger() != null) {
                    String result = filePlaceholders != null ? "Found " + filePlaceholders.size() + " placeholders" : "No exact match";
                    Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Exact match: " + result);
                    getComponentLogger().info(debugMsg1);
                }
                
                // With no exact match, the first loaded file whose last path part equals this file
                // name is used, e.g. any entry ending in "/items.yml".
                if (filePlaceholders == null || filePlaceholders.isEmpty()) {
                    String fileName = normalizedPath.substring(normalizedPath.lastIndexOf('/') + 1);
                    if (getComponentLogger() != null) {
                        Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Trying filename match: " + fileName);
                        getComponentLogger().info(debugMsg1);
                    }
                    
                    for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                        String entryFileName = entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
                        if (getComponentLogger() != null) {
                            Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Checking entry: " + entry.getKey() + " (filename: " + entryFileName + ")");
                            getComponentLogger().info(debugMsg1);
                        }
                        if (entryFileName.equals(fileName)) {
                            filePlaceholders = entry.getValue();
                            if (getComponentLogger() != null) {
                                Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Filename match found! " + filePlaceholders.size() + " placeholders");
                                getComponentLogger().info(debugMsg1);
                            }
                            break;
                        }
                    }
                }

                // Files with no placeholders under either lookup produce nothing for the player,
                // only a console trace.
                if (filePlaceholders != null && !filePlaceholders.isEmpty()) {
                    if (getComponentLogger() != null) {
                        Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Showing " + filePlaceholders.size() + " placeholders from file: " + normalizedPath);
                        getComponentLogger().info(debugMsg1);
                    }
                    for (String placeholder : filePlaceholders.keySet()) {
                        Component placeholderName = Component.text(placeholder)
                            .color(TextColor.color(0, 191, 255))
                            .clickEvent(ClickEvent.runCommand("/easyph test " + placeholder))
                            .hoverEvent(HoverEvent.showText(langManager.getComponent("placeholder-hover")));
                        Component placeholderFormat = Component.text(" (%easyph_" + placeholder + "%)")
                            .color(TextColor.color(0xAA, 0xAA, 0xAA));
                        Component placeholderComp = Component.text("  ")
                            .append(langManager.getSymbolComponent("placeholder"))
                            .append(Component.space())
                            .append(placeholderName)
                            .append(placeholderFormat);
                        player.sendMessage(placeholderComp);

                        // Each split output becomes a clickable child, e.g. placeholder "stats"
                        // with output "kills" gives "stats_kills".
                        ConfigurationSection section = filePlaceholders.get(placeholder);
                        ConfigurationSection splits = section.getConfigurationSection("placeholder_splits");
                        if (splits != null) {
                            for (String splitKey : splits.getKeys(false)) {
                                ConfigurationSection outputs = splits.getConfigurationSection(splitKey + ".outputs");
                                if (outputs != null) {
                                    for (String output : outputs.getKeys(false)) {
                                        String subPlaceholder = placeholder + "_" + output;
                                        Component subName = Component.text(subPlaceholder)
                                            .color(TextColor.color(0, 139, 139))
                                            .clickEvent(ClickEvent.runCommand("/easyph test " + subPlaceholder))
                                            .hoverEvent(HoverEvent.showText(langManager.getComponent("placeholder-hover")));
                                        Component subFormat = Component.text(" (%easyph_" + subPlaceholder + "%)")
                                            .color(TextColor.color(0xAA, 0xAA, 0xAA));
                                        Component subComp = Component.text("    ")
                                            .append(langManager.getSymbolComponent("placeholder"))
                                            .append(Component.space())
                                            .append(subName)
                                            .append(subFormat);
                                        player.sendMessage(subComp);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (getComponentLogger() != null) {
                        Component debugMsg1 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: No placeholders found for file: " + normalizedPath);
                        getComponentLogger().info(debugMsg1);
                    }
                }
            };

            // Directories are sorted ignoring case, so "Shop" and "arena" list as arena, then
            // Shop.
            List<String> sortedDirs = new ArrayList<>(fileManager.getSubdirectories());
            sortedDirs.sort(String::compareToIgnoreCase);
            
            if (getComponentLogger() != null) {
                Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Total placeholders in map: " + fileManager.getPlaceholdersByFile().size() + " files");
                getComponentLogger().info(debugMsg);
                for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                    Component debugMsg2 = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: File: " + entry.getKey() + " has " + entry.getValue().size() + " placeholders");
                    getComponentLogger().info(debugMsg2);
                }
            }

            // In this listing, top-level placeholder files sit under the "placeholders" key.
            Set<String> rootFiles = filesByDir.get("placeholders");
            if (rootFiles != null && !rootFiles.isEmpty()) {
                if (getComponentLogger() != null) {
                    Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Found " + rootFiles.size() + " root files");
                    getComponentLogger().info(debugMsg);
                }
                for (String file : rootFiles) {
                    String fullPath = "placeholders/" + file;

                    Component fileComp = Component.text("  ")
                        .append(langManager.getSymbolComponent("file"))
                        .append(Component.space())
                        .append(Component.text(file))
                        .color(TextColor.color(255, 255, 0))
                        .clickEvent(ClickEvent.runCommand("/easyph list file:" + fullPath))
                        .hoverEvent(HoverEvent.showText(langManager.getComponent("file-hover", Collections.singletonMap("file", file))));
                    player.sendMessage(fileComp);

                    // A top-level file shows its placeholders with "all", when it is the file:
                    // target, or when no filter was given; folder: filters hide them.
                    boolean shouldShow = showAll || 
                        (targetFile != null && targetFile.equals(fullPath)) ||
                        (targetFile == null && targetFolder == null);
                    if (getComponentLogger() != null) {
                        Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: File " + file + " - shouldShow: " + shouldShow + ", fullPath: " + fullPath);
                        getComponentLogger().info(debugMsg);
                    }
                    if (shouldShow) {
                        showPlaceholders.accept(fullPath);
                    }
                }
            } else {
                if (getComponentLogger() != null) {
                    Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: No root files found in filesByDir");
                    getComponentLogger().info(debugMsg);
                }
            }

            // Only directories below placeholders/ are listed here, and a directory with no files
            // is skipped.
            for (String dir : sortedDirs) {
                if (dir.startsWith("placeholders/") && !dir.equals("placeholders")) {
                    Set<String> dirFiles = filesByDir.get(dir);
                    if (dirFiles == null || dirFiles.isEmpty()) continue;

                    String folderName = dir.substring(dir.lastIndexOf('/') + 1);
                    // Depth is the slash count minus one, so "placeholders/shop" gets no indent
                    // and "placeholders/shop/rare" gets one indent symbol.
                    int depth = (int) dir.chars().filter(ch -> ch == '/').count() - 1;
                    String indent = langManager.getSymbol("indent").repeat(Math.max(0, depth));

                    Component folderComp = Component.text(indent)
                        .append(langManager.getSymbolComponent("folder"))
                        .append(Component.space())
                        .append(Component.text(folderName))
                        .color(TextColor.color(0xFF, 0xD7, 0x00))
                        .clickEvent(ClickEvent.runCommand("/easyph list folder:" + dir))
                        .hoverEvent(HoverEvent.showText(langManager.getComponent("folder-hover", Collections.singletonMap("folder", folderName))));
                    player.sendMessage(folderComp);

                    for (String file : dirFiles) {
                        String fullPath = dir + "/" + file;
                        Component fileComp = Component.text(indent + "  ")
                            .append(langManager.getSymbolComponent("file"))
                            .append(Component.space())
                            .append(Component.text(file))
                            .color(TextColor.color(255, 255, 0))
                            .clickEvent(ClickEvent.runCommand("/easyph list file:" + fullPath))
                            .hoverEvent(HoverEvent.showText(langManager.getComponent("file-hover", Collections.singletonMap("file", file))));
                        player.sendMessage(fileComp);

                        // Files inside folders also show their placeholders when their directory
                        // equals the folder: target exactly.
                        boolean shouldShow = showAll || 
                            (targetFile != null && targetFile.equals(fullPath)) ||
                            (targetFolder != null && dir.equals(targetFolder)) ||
                            (targetFile == null && targetFolder == null);
                        if (shouldShow) {
                            showPlaceholders.accept(fullPath);
                        }
                    }
                }
            }
            
            // Every file and its placeholders were listed above; with no filter only the trace
            // line below is logged.
            if (totalPlaceholders > 0 && targetFile == null && targetFolder == null) {
                if (getComponentLogger() != null) {
                    Component debugMsg = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua> <gray>DEBUG: Showing all placeholders directly from map (no specific target)");
                    getComponentLogger().info(debugMsg);
                }
            }

            // A blank line, then the total placeholder count and the number of files.
            player.sendMessage(Component.empty());
            Map<String, String> totalPlaceholdersMap = new HashMap<>();
            totalPlaceholdersMap.put("total", String.valueOf(totalPlaceholders));
            totalPlaceholdersMap.put("files", String.valueOf(fileManager.getPlaceholdersByFile().size()));
            player.sendMessage(langManager.getComponent("list-total", totalPlaceholdersMap));
            return true;
        }
        
        // Sets an override for a placeholder, either as a fixed string or as a number changed by a
        // math step, for one player or for #ALL.
        if (args[0].equalsIgnoreCase("edit")) {
            // At least five arguments: edit, the name with optional :priority, the target, the
            // type, and one or more content words.
            if (args.length < 5) {
                langManager.sendMessage(sender, "edit-usage");
                return true;
            }
            
            String placeholderName = args[1];
            String target = args[2].trim();
            if (target.isEmpty()) {
                langManager.sendMessage(sender, "edit-usage");
                return true;
            }
            
            String type = args[3];
            // Everything from the fifth argument on is joined with spaces into the content.
            String content = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
            
            String baseName = placeholderName;
            Integer priority = null;
            // "name:priority" is split at the first colon, e.g. "rank:2" gives base "rank" and
            // priority 2, while "rank:x" is rejected.
            if (placeholderName.contains(":")) {
                String[] parts = placeholderName.split(":", 2);
                baseName = parts[0];
                try {
                    priority = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    langManager.sendMessage(sender, "edit-invalid-priority");
                    return true;
                }
            }
            
            boolean placeholderExists = false;
            ConfigurationSection placeholder = null;
            // The first loaded file that holds the base name supplies the section used below for
            // validation and math start values.
            for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                Map<String, ConfigurationSection> filePlaceholders = entry.getValue();
                if (filePlaceholders.containsKey(baseName)) {
                    placeholderExists = true;
                    placeholder = filePlaceholders.get(baseName);
                    if (priority != null && placeholder != null) {
                        List<Map<?, ?>> types = placeholder.getMapList("types");
                        // The priority must lie from 1 to the number of types, e.g. with three
                        // types ":4" and ":0" are rejected, as is any priority on a placeholder
                        // without types.
                        if (types.isEmpty() || priority < 1 || priority > types.size()) {
                            langManager.sendMessage(sender, "edit-invalid-priority");
                            return true;
                        }
                    }
                    break;
                }
            }
            
            if (!placeholderExists) {
                langManager.sendMessage(sender, "edit-placeholder-not-found");
                return true;
            }
            
            if (type.equalsIgnoreCase("string")) {
                // PlaceholderAPI tokens in the content are resolved once, now, for the sender when
                // the sender is a player, so the stored text is fixed.
                if (content.contains("%") && sender instanceof Player) {
                    content = PlaceholderAPI.setPlaceholders((Player) sender, content);
                }
                
                // Stored override values always start with "output:".
                String overrideValue = "output:" + content;
                // Global values go to the #ALL maps and player values to maps keyed by the typed
                // name; priority edits use the key "name:priority".
                if (target.equalsIgnoreCase("#ALL")) {
                    if (priority != null) {
                        String key = baseName + ":" + priority;
                        globalPriorityOverrides.put(key, overrideValue);
                    } else {
                        globalPlaceholderOverrides.put(baseName, overrideValue);
                    }
                } else {
                    if (priority != null) {
                        playerPriorityOverrides.computeIfAbsent(target, k -> new HashMap<>()).put(baseName + ":" + priority, overrideValue);
                    } else {
                        playerPlaceholderOverrides.computeIfAbsent(target, k -> new HashMap<>()).put(baseName, overrideValue);
                    }
                }
            } else if (type.equalsIgnoreCase("math")) {
                // Math edits start from the stored number, or from a computed start value when
                // nothing is stored yet.
                if (target.equalsIgnoreCase("#ALL")) {
                    double originalValue = 0.0;
                    // The start value is the first entry of "placeholders", resolved for the
                    // sender and parsed as a number; it applies only to placeholders with
                    // math_operation, when the sender is a player, and it falls back to 0.
                    if (placeholder.contains("math_operation")) {
                        List<String> placeholderList = placeholder.getStringList("placeholders");
                        if (placeholderList != null && !placeholderList.isEmpty()) {
                            if (sender instanceof Player) {
                                String baseValue = PlaceholderAPI.setPlaceholders((Player) sender, placeholderList.get(0));
                                try {
                                    originalValue = Double.parseDouble(baseValue);
                                } catch (NumberFormatException e) {
                                    originalValue = 0.0;
                                }
                            }
                        }
                    }
                    
                    double currentValue = globalMathMemory.getOrDefault(baseName, originalValue);
                    
                    try {
                        // The first character is the operation and the rest the operand, so "+5"
                        // is add 5; empty content or a bad number gives edit-invalid-math.
                        char operation = content.charAt(0);
                        double value = Double.parseDouble(content.substring(1).trim());
                        
                        // With 10 stored: "+5" gives 15, "-3" gives 7, "x2" or "*2" gives 20, "^2"
                        // gives 100.
                        switch (operation) {
                            case '+': currentValue += value; break;
                            case '-': currentValue -= value; break;
                            case '*': case 'x': currentValue *= value; break;
                            // Dividing by zero leaves the value unchanged instead of storing
                            // infinity.
                            case '/': if (value != 0) currentValue /= value; break;
                            case '^': currentValue = Math.pow(currentValue, value); break;
                            // Any other first character replaces the value with the operand, e.g.
                            // "=7" stores 7.
                            default: currentValue = value; break;
                        }
                        
                        globalMathMemory.put(baseName, currentValue);
                        // Whole numbers lose their ".0", so 15.0 is stored as "output:15" while
                        // 3.75 stays "output:3.75".
                        String overrideValue = "output:" + (currentValue == (long) currentValue ? String.valueOf((long) currentValue) : String.valueOf(currentValue));
                        
                        if (priority != null) {
                            String key = baseName + ":" + priority;
                            globalPriorityOverrides.put(key, overrideValue);
                        } else {
                            globalPlaceholderOverrides.put(baseName, overrideValue);
                        }
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        langManager.sendMessage(sender, "edit-invalid-math");
                        return true;
                    }
                } else {
                    // Same steps as the #ALL branch, but on the target's own math map and override
                    // maps.
                    double originalValue = 0.0;
                    if (placeholder.contains("math_operation")) {
                        List<String> placeholderList = placeholder.getStringList("placeholders");
                        if (placeholderList != null && !placeholderList.isEmpty()) {
                            if (sender instanceof Player) {
                                String baseValue = PlaceholderAPI.setPlaceholders((Player) sender, placeholderList.get(0));
                                try {
                                    originalValue = Double.parseDouble(baseValue);
                                } catch (NumberFormatException e) {
                                    originalValue = 0.0;
                                }
                            }
                        }
                    }
                    
                    Map<String, Double> playerMath = mathMemory.computeIfAbsent(target, k -> new HashMap<>());
                    double currentValue = playerMath.getOrDefault(baseName, originalValue);
                    
                    try {
                        char operation = content.charAt(0);
                        double value = Double.parseDouble(content.substring(1).trim());
                        
                        switch (operation) {
                            case '+': currentValue += value; break;
                            case '-': currentValue -= value; break;
                            case '*': case 'x': currentValue *= value; break;
                            case '/': if (value != 0) currentValue /= value; break;
                            case '^': currentValue = Math.pow(currentValue, value); break;
                            default: currentValue = value; break;
                        }
                        
                        playerMath.put(baseName, currentValue);
                        String overrideValue = "output:" + (currentValue == (long) currentValue ? String.valueOf((long) currentValue) : String.valueOf(currentValue));
                        
                        if (priority != null) {
                            playerPriorityOverrides.computeIfAbsent(target, k -> new HashMap<>()).put(baseName + ":" + priority, overrideValue);
                        } else {
                            playerPlaceholderOverrides.computeIfAbsent(target, k -> new HashMap<>()).put(baseName, overrideValue);
                        }
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        langManager.sendMessage(sender, "edit-invalid-math");
                        return true;
                    }
                }
            } else {
                langManager.sendMessage(sender, "edit-invalid-type");
                return true;
            }
            
            // Every successful edit is saved at once; the failure paths above return before this
            // point.
            saveMemoryData();
            langManager.sendMessage(sender, "edit-success");
            return true;
        }
        
        // Removes overrides and math values for a placeholder, or for everything when the name is
        // #ALL, either for one target or for all targets.
        if (args[0].equalsIgnoreCase("reset")) {
            if (args.length < 3) {
                langManager.sendMessage(sender, "reset-usage");
                return true;
            }
            
            String placeholderName = args[1];
            String target = args[2].trim();
            if (target.isEmpty()) {
                langManager.sendMessage(sender, "reset-usage");
                return true;
            }
            
            // The optional ":priority" part is split off and parsed the same way as in edit, but
            // its range is not checked.
            String baseName = placeholderName;
            Integer priority = null;
            if (placeholderName.contains(":")) {
                String[] parts = placeholderName.split(":", 2);
                baseName = parts[0];
                try {
                    priority = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    langManager.sendMessage(sender, "reset-invalid-priority");
                    return true;
                }
            }
            
            boolean removed = false;
            
            // A concrete name must exist as a placeholder in some file or as an animation in
            // placeholders/config.yml.
            if (!baseName.equalsIgnoreCase("#ALL")) {
                boolean placeholderExists = false;
                for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                    if (entry.getValue().containsKey(baseName)) {
                        placeholderExists = true;
                        break;
                    }
                }
                
                if (!placeholderExists) {
                    FileConfiguration config = (FileConfiguration) fileManager.getConfigFilesMap().get("placeholders/config.yml");
                    if (config != null) {
                        ConfigurationSection animSection = config.getConfigurationSection("animations");
                        if (animSection != null && animSection.contains(baseName)) {
                            placeholderExists = true;
                        }
                    }
                }
                
                if (!placeholderExists) {
                    langManager.sendMessage(sender, "reset-placeholder-not-found");
                    return true;
                }
                
                if (target.equalsIgnoreCase("#ALL")) {
                    if (priority != null) {
                        String key = baseName + ":" + priority;
                        removed = globalPriorityOverrides.remove(key) != null;
                        // Loops run over a copy of the map so that emptied player entries can be
                        // removed from the real map without a ConcurrentModificationException.
                        for (Map.Entry<String, Map<String, String>> entry : new HashMap<>(playerPriorityOverrides).entrySet()) {
                            String playerName = entry.getKey();
                            Map<String, String> playerMap = entry.getValue();
                            if (playerMap != null && playerMap.remove(key) != null) {
                                removed = true;
                                if (playerMap.isEmpty()) {
                                    playerPriorityOverrides.remove(playerName);
                                }
                            }
                        }
                    } else {
                        // "|=" keeps removed true once anything was removed, whether from the
                        // global override, the global math value or any player's entries.
                        removed = globalPlaceholderOverrides.remove(baseName) != null;
                        removed |= globalMathMemory.remove(baseName) != null;
                        for (Map.Entry<String, Map<String, String>> entry : new HashMap<>(playerPlaceholderOverrides).entrySet()) {
                            String playerName = entry.getKey();
                            Map<String, String> playerMap = entry.getValue();
                            if (playerMap != null && playerMap.remove(baseName) != null) {
                                removed = true;
                                if (playerMap.isEmpty()) {
                                    playerPlaceholderOverrides.remove(playerName);
                                }
                            }
                        }
                        for (Map.Entry<String, Map<String, Double>> entry : new HashMap<>(mathMemory).entrySet()) {
                            String playerName = entry.getKey();
                            Map<String, Double> playerMap = entry.getValue();
                            if (playerMap != null && playerMap.remove(baseName) != null) {
                                removed = true;
                                if (playerMap.isEmpty()) {
                                    mathMemory.remove(playerName);
                                }
                            }
                        }
                    }
                } else {
                    // A player target removes only that player's entries and drops the player's
                    // inner map once it is empty.
                    if (priority != null) {
                        String key = baseName + ":" + priority;
                        Map<String, String> playerOverrides = playerPriorityOverrides.get(target);
                        if (playerOverrides != null) {
                            removed = playerOverrides.remove(key) != null;
                            if (playerOverrides.isEmpty()) {
                                playerPriorityOverrides.remove(target);
                            }
                        }
                    } else {
                        Map<String, String> playerOverrides = playerPlaceholderOverrides.get(target);
                        if (playerOverrides != null) {
                            removed = playerOverrides.remove(baseName) != null;
                            if (playerOverrides.isEmpty()) {
                                playerPlaceholderOverrides.remove(target);
                            }
                        }
                        Map<String, Double> playerMath = mathMemory.get(target);
                        if (playerMath != null && playerMath.remove(baseName) != null) {
                            removed = true;
                            if (playerMath.isEmpty()) {
                                mathMemory.remove(target);
                            }
                        }
                    }
                }
            } else {
                // "#ALL #ALL" clears all six maps and always counts as a removal; "#ALL" with a
                // player name drops that player's three inner maps.
                if (target.equalsIgnoreCase("#ALL")) {
                    playerPlaceholderOverrides.clear();
                    globalPlaceholderOverrides.clear();
                    playerPriorityOverrides.clear();
                    globalPriorityOverrides.clear();
                    mathMemory.clear();
                    globalMathMemory.clear();
                    removed = true;
                } else {
                    removed = playerPlaceholderOverrides.remove(target) != null;
                    removed |= playerPriorityOverrides.remove(target) != null;
                    removed |= mathMemory.remove(target) != null;
                }
            }
            
            // The backend is written only when something was removed; otherwise reset-nothing is
            // sent and nothing is saved.
            if (removed) {
                saveMemoryData();
                langManager.sendMessage(sender, "reset-success");
            } else {
                langManager.sendMessage(sender, "reset-nothing");
            }
            return true;
        }
        
        // Resolves one placeholder for the calling player; test shows the coloured result and
        // parse uses the raw-result template.
        if (args[0].equalsIgnoreCase("parse") || args[0].equalsIgnoreCase("test")) {
            // Returning false makes Bukkit send the command's usage text when no placeholder is
            // given or the sender is not a player.
            if (args.length <= 1 || !(sender instanceof Player player)) {
                return false;
            }
            String placeholderInput = args[1];
            String placeholder;
            
            // Input is wrapped as needed: "rank" becomes "%easyph_rank%", "easyph_rank" becomes
            // "%easyph_rank%", and "%player_name%" is used as typed.
            if (placeholderInput.startsWith("%") && placeholderInput.endsWith("%")) {
                placeholder = placeholderInput;
            } else if (placeholderInput.startsWith("easyph_")) {
                placeholder = "%" + placeholderInput + "%";
            } else {
                placeholder = "%easyph_" + placeholderInput + "%";
            }
            
            String result = PlaceholderAPI.setPlaceholders(player, placeholder);
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("placeholder", placeholder);
            Map<String, String> placeholdersMap = new HashMap<>();
            placeholdersMap.put("placeholder", placeholder);
            player.sendMessage(langManager.getComponent("test-placeholder", placeholdersMap));
            if (args[0].equalsIgnoreCase("test")) {
                placeholdersMap.clear();
                String resultTemplate = langManager.getRawMessage("test-result");
                // The template is cut at "{result}": the part before it is parsed as MiniMessage
                // and the result is added as legacy-colour text, so legacy colour codes in the
                // result show as colours.
                int resultIndex = resultTemplate.indexOf("{result}");
                if (resultIndex >= 0) {
                    String prefix = resultTemplate.substring(0, resultIndex);
                    Component prefixComp = MiniMessage.miniMessage().deserialize(prefix);
                    Component resultText = langManager.convertLegacyStringToComponent(result);
                    player.sendMessage(prefixComp.append(resultText));
                } else {
                    placeholdersMap.put("result", result);
                    player.sendMessage(langManager.getComponent("test-result", placeholdersMap));
                }
            } else {
                placeholdersMap.clear();
                String rawTemplate = langManager.getRawMessage("test-raw-result");
                int resultIndex = rawTemplate.indexOf("{result}");
                if (resultIndex >= 0) {
                    String prefix = rawTemplate.substring(0, resultIndex);
                    Component prefixComp = MiniMessage.miniMessage().deserialize(prefix);
                    Component resultText = langManager.convertLegacyStringToComponent(result);
                    player.sendMessage(prefixComp.append(resultText));
                } else {
                    placeholdersMap.put("result", result);
                    player.sendMessage(langManager.getComponent("test-raw-result", placeholdersMap));
                }
            }
            return true;
        }
        
        // Runs the debug report for one placeholder name; "export" as the third argument writes it
        // to a file instead of chat.
        if (args[0].equalsIgnoreCase("debug")) {
            if (args.length <= 1 || !(sender instanceof Player player)) {
                return false;
            }
            
            String placeholderName = args[1];
            boolean exportToFile = args.length > 2 && args[2].equalsIgnoreCase("export");
            
            debugPlaceholder(sender, player, placeholderName, exportToFile);
            return true;
        }
        
        // "/easyplaceholders actionbar ..." behaves like /actionbar, with the message starting
        // from the second argument.
        if (args[0].equalsIgnoreCase("actionbar")) {
            if (!(sender instanceof Player player)) {
                langManager.sendMessage(sender, "no-permission");
                return true;
            }
            
            if (args.length == 1) {
                cancelActionbar(player);
                langManager.sendMessage(sender, "actionbar-cancelled");
                return true;
            }
            
            StringBuilder messageBuilder = new StringBuilder();
            // The loop starts at 1 to skip the "actionbar" word itself.
            for (int i = 1; i < args.length; i++) {
                if (i > 1) messageBuilder.append(" ");
                messageBuilder.append(args[i]);
            }
            String message = messageBuilder.toString();
            
            startActionbar(player, message);
            langManager.sendMessage(sender, "actionbar-started");
            return true;
        }
        
        // Unknown subcommands return false, so Bukkit shows the usage text.
        return false;
    }
    
    /**
     * Builds the report in a fixed order: location, current output, structure, dependencies,
     * problems, timing. Each section either goes to the sender or is appended to debugReport when
     * exporting.
     */
    private void debugPlaceholder(CommandSender sender, Player player, String placeholderName, boolean exportToFile) {
        String fullPlaceholder = "%easyph_" + placeholderName + "%";
        StringBuilder debugReport = new StringBuilder();
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("placeholder", fullPlaceholder);
        
        // Exported reports open with a plain-text header holding the player name and local time;
        // chat output uses language keys instead.
        if (exportToFile) {
            debugReport.append("=== EasyPlaceholders Debug System ===\n");
            debugReport.append("Debugging placeholder: ").append(fullPlaceholder).append("\n");
            debugReport.append("Player: ").append(player.getName()).append("\n");
            debugReport.append("Date: ").append(java.time.LocalDateTime.now()).append("\n");
            debugReport.append("\n");
        } else {
            langManager.sendMessage(sender, "debug-header");
            langManager.sendMessage(sender, "debug-subheader", placeholders);
            sender.sendMessage("");
        }
        
        ConfigurationSection placeholderConfig = null;
        String sourceFile = null;
        
        // The first loaded file that defines the name is analysed; other files with the same name
        // are ignored.
        for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
            if (entry.getValue().containsKey(placeholderName)) {
                placeholderConfig = entry.getValue().get(placeholderName);
                sourceFile = entry.getKey();
                break;
            }
        }
        
        // For an unknown name, up to ten known names are listed, clickable in chat, followed by a
        // "more" note when the total is over ten.
        if (placeholderConfig == null) {
            if (exportToFile) {
                debugReport.append("ERROR: Placeholder not found!\n");
                debugReport.append("Available placeholders:\n");
            } else {
                langManager.sendMessage(sender, "debug-not-found");
                langManager.sendMessage(sender, "debug-available");
            }
            int count = 0;
            
            int totalPlaceholders = 0;
            for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                totalPlaceholders += entry.getValue().size();
            }
            
            // Once count reaches ten, the loops still visit every remaining name but add nothing
            // more.
            int maxShow = 10;
            
            for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                for (String key : entry.getValue().keySet()) {
                    if (count < maxShow) {
                        if (exportToFile) {
                            debugReport.append("  - ").append(key).append("\n");
                        } else {

                            Component placeholderComp = langManager.getSymbolComponent("placeholder")
                                .append(Component.space())
                                .append(Component.text(key)
                                    .color(TextColor.color(0xAA, 0xAA, 0xAA))
                                    .clickEvent(ClickEvent.runCommand("/easyph debug " + key))
                                    .hoverEvent(HoverEvent.showText(Component.text("Click to debug: " + key).color(TextColor.color(0xFF, 0xFF, 0xFF)))));
                            
                            Component fullComp = Component.text("  ").append(placeholderComp);
                            
                            if (sender instanceof Player) {
                                ((Player) sender).sendMessage(fullComp);
                            } else {
                                Component prefix = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua>");
                                sender.sendMessage(prefix.append(Component.space()).append(fullComp));
                            }
                        }
                        count++;
                    }
                }
            }
            
            if (totalPlaceholders > maxShow) {
                if (exportToFile) {
                    debugReport.append(langManager.getRawMessage("debug-more-placeholders")).append("\n");
                } else {
                    langManager.sendMessage(sender, "debug-more-placeholders");
                }
            }
            
            if (exportToFile) {
                saveDebugReport(sender, placeholderName, debugReport.toString());
            }
            return;
        }
        
        placeholders.put("file", sourceFile);
        String foundMsg = "✓ Placeholder found in: " + sourceFile;
        outputMessage(sender, exportToFile, debugReport, foundMsg, langManager.getComponent("debug-found-in", placeholders));
        outputMessage(sender, exportToFile, debugReport, "", null);
        
        // The current output is resolved once for the player here; timing below repeats the same
        // call.
        String result = PlaceholderAPI.setPlaceholders(player, fullPlaceholder);
        if (exportToFile) {
            debugReport.append("📊 Current Output:\n");
            debugReport.append("  ").append(stripColors(result)).append("\n\n");
        } else {
            langManager.sendMessage(sender, "debug-current-output");
            Component resultComp = langManager.convertLegacyStringToComponent("  " + result);
            if (sender instanceof Player) {
                ((Player) sender).sendMessage(resultComp);
                ((Player) sender).sendMessage(Component.empty());
            } else {
                Component prefix = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua>");
                sender.sendMessage(prefix.append(Component.space()).append(resultComp));
                sender.sendMessage(Component.empty());
            }
        }
        
        // Structure, dependencies and checks all read the same section found above.
        analyzeStructure(sender, placeholderConfig, placeholderName, exportToFile, debugReport);
        
        testDependencies(sender, player, placeholderConfig, exportToFile, debugReport);
        
        checkProblemsAndWarnings(sender, player, placeholderConfig, placeholderName, exportToFile, debugReport);
        
        // The placeholder is resolved 100 times; the average includes PlaceholderAPI's own
        // overhead.
        long startTime = System.nanoTime();
        for (int i = 0; i < 100; i++) {
            PlaceholderAPI.setPlaceholders(player, fullPlaceholder);
        }
        long endTime = System.nanoTime();
        // Nanoseconds over 100 runs to milliseconds, e.g. 25,000,000 ns total gives 0.250 ms.
        double avgTime = (endTime - startTime) / 100.0 / 1_000_000.0; // Convert to milliseconds
        Map<String, String> perfPlaceholders = new HashMap<>();
        perfPlaceholders.put("time", String.format("%.3f", avgTime));
        
        if (exportToFile) {
            debugReport.append("⚡ Performance:\n");
            debugReport.append("  Average execution time: ").append(String.format("%.3f", avgTime)).append("ms (100 runs)\n\n");
        } else {
            langManager.sendMessage(sender, "debug-performance");
            langManager.sendMessage(sender, "debug-performance-avg", perfPlaceholders);
            sender.sendMessage("");
        }
        
        if (exportToFile) {
            debugReport.append("=== End Debug Report ===\n");
        } else {
            langManager.sendMessage(sender, "debug-end");
        }
        
        // Exported reports are written only after every section has been appended.
        if (exportToFile) {
            saveDebugReport(sender, placeholderName, debugReport.toString());
        }
    }
    
    /**
     * Sends one report line: appended as plain text when exporting, otherwise sent as a component
     * with the console getting a prefix, or as the plain message when no component is given.
     */
    private void outputMessage(CommandSender sender, boolean exportToFile, StringBuilder debugReport, String message, Component consoleComponent) {
        if (exportToFile) {
            debugReport.append(message).append("\n");
        } else if (consoleComponent != null) {
            if (sender instanceof Player) {
                ((Player) sender).sendMessage(consoleComponent);
            } else {
                Component prefix = MiniMessage.miniMessage().deserialize("<aqua>[EasyPlaceholders]</aqua>");
                sender.sendMessage(prefix.append(Component.space()).append(consoleComponent));
            }
        } else {
            sender.sendMessage(message);
        }
    }
    
    
    /**
     * Removes section-sign or ampersand colour codes followed by one code character, e.g. "&aHi
     * §lthere" becomes "Hi there"; null becomes "".
     */
    private String stripColors(String text) {
        if (text == null) return "";
        return text.replaceAll("§[0-9a-fk-or]", "")
                  .replaceAll("&[0-9a-fk-or]", "");
    }
    
    
    /**
     * Writes the report to debug_<name>_<yyyy-MM-dd_HH-mm-ss>.txt in the data folder and tells the
     * sender the file name or that export failed.
     */
    private void saveDebugReport(CommandSender sender, String placeholderName, String report) {
        try {
            String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            String filename = "debug_" + placeholderName + "_" + timestamp + ".txt";
            File debugFile = new File(getDataFolder(), filename);
            java.nio.file.Files.writeString(debugFile.toPath(), report);
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("file", filename);
            langManager.sendMessage(sender, "debug-export-success", placeholders);
        } catch (Exception e) {
            langManager.sendMessage(sender, "debug-export-error");
            e.printStackTrace();
        }
    }
    
    /**
     * Describes the placeholder's kind. The first key found wins in this order: types,
     * placeholders, placeholder_splits, placeholder_combine, chance_outputs, math_operation.
     */
    private void analyzeStructure(CommandSender sender, ConfigurationSection config, String placeholderName, boolean exportToFile, StringBuilder debugReport) {
        if (exportToFile) {
            debugReport.append("🔧 Structure Analysis:\n");
        } else {
            langManager.sendMessage(sender, "debug-structure-header");
        }
        // For time-based placeholders, the timezone ("server" when unset) and, for player senders,
        // the evaluator's time details are shown.
        boolean isTimeBased = config.getBoolean("time_based", false);
        if (isTimeBased) {
            String timezone = config.getString("timezone", "server");
            Map<String, String> timezonePlaceholders = new HashMap<>();
            timezonePlaceholders.put("timezone", timezone);
            if (exportToFile) {
                debugReport.append("  Time-Based: Yes (timezone: ").append(timezone).append(")\n");
            } else {
                langManager.sendMessage(sender, "debug-time-based-yes", timezonePlaceholders);
            }
            if (sender instanceof Player) {
                String timeInfo = timeConditionEvaluator.getTimeDebugInfo((OfflinePlayer) sender, config);
                String[] timeLines = timeInfo.split("\n");
                for (String line : timeLines) {
                    if (!line.trim().isEmpty()) {
                        String lineText = "  " + line.trim();
                        Component lineComp = Component.text(lineText).color(TextColor.color(0xAA, 0xAA, 0xAA));
                        outputMessage(sender, exportToFile, debugReport, lineText, lineComp);
                    }
                }
            }
        } else {
            if (exportToFile) {
                debugReport.append("  Time-Based: No\n");
            } else {
                langManager.sendMessage(sender, "debug-time-based-no");
            }
        }
        
        // Each entry in "types" is one priority, shown with its conditions and shortened output.
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            Map<String, String> typePlaceholders = new HashMap<>();
            typePlaceholders.put("count", String.valueOf(types.size()));
            if (exportToFile) {
                debugReport.append("  Type: Priority-based (").append(types.size()).append(" conditions)\n");
            } else {
                langManager.sendMessage(sender, "debug-type-priority", typePlaceholders);
            }
            
            for (int i = 0; i < types.size(); i++) {
                Map<?, ?> type = types.get(i);
                Object priority = type.get("priority");
                List<String> conditions = (List<String>) type.get("placeholders");
                String output = type.get("output") != null ? stripColors(type.get("output").toString()) : "No output defined";
                String rawOutput = type.get("output") != null ? type.get("output").toString() : "<red>No output defined";
                
                int totalConditions = 0;
                if (conditions != null && !conditions.isEmpty()) {
                    totalConditions += conditions.size();
                }
                // Each key inside each time_conditions map counts as one condition, e.g.
                // [{time_range: ..., day_of_week: ...}] counts 2.
                List<Map<?, ?>> timeConditionMaps = (List<Map<?, ?>>) type.get("time_conditions");
                int timeConditionsCount = 0;
                if (timeConditionMaps != null) {
                    for (Map<?, ?> conditionMap : timeConditionMaps) {
                        timeConditionsCount += conditionMap.size(); // Each Map entry is a condition
                    }
                    totalConditions += timeConditionsCount;
                }
                
                Map<String, String> priorityPlaceholders = new HashMap<>();
                priorityPlaceholders.put("priority", String.valueOf(priority));
                priorityPlaceholders.put("conditions", totalConditions > 0 ? totalConditions + " condition(s)" : "No conditions");
                if (exportToFile) {
                    debugReport.append("    Priority ").append(priority).append(": ").append(priorityPlaceholders.get("conditions")).append("\n");
                } else {
                    langManager.sendMessage(sender, "debug-priority-label", priorityPlaceholders);
                }
                
                if (conditions != null && !conditions.isEmpty()) {
                    for (String condition : conditions) {
                        if (exportToFile) {
                            debugReport.append("      - ").append(condition).append("\n");
                        } else {
                            Map<String, String> condPlaceholders = new HashMap<>();
                            condPlaceholders.put("condition", condition);
                            langManager.sendMessage(sender, "debug-condition-item", condPlaceholders);
                        }
                    }
                }
                if (timeConditionMaps != null && !timeConditionMaps.isEmpty()) {
                    for (Map<?, ?> conditionMap : timeConditionMaps) {
                        for (Map.Entry<?, ?> entry : conditionMap.entrySet()) {
                            String key = entry.getKey().toString();
                            String value = timeConditionEvaluator.conditionValue(entry.getValue());
                            String timeCondition = key + ": " + value;
                            if (exportToFile) {
                                debugReport.append("      - ").append(timeCondition).append("\n");
                            } else {
                                Map<String, String> condPlaceholders = new HashMap<>();
                                condPlaceholders.put("condition", timeCondition);
                                langManager.sendMessage(sender, "debug-condition-item", condPlaceholders);
                            }
                            
                            // Time conditions are checked against the current time only for
                            // time-based placeholders and only when a player is asking.
                            if (isTimeBased && sender instanceof Player) {
                                String analysis = analyzeTimeCondition(key, value, (OfflinePlayer) sender, config);
                                if (!analysis.isEmpty()) {
                                    if (exportToFile) {
                                        debugReport.append("        ").append(analysis).append("\n");
                                    } else {
                                        if (sender instanceof Player) {
                                            Component analysisComp = Component.text("        ").color(TextColor.color(0xFF, 0xFF, 0xFF))
                                                .append(Component.text(analysis).color(TextColor.color(0xFF, 0xFF, 0x00)));
                                            ((Player) sender).sendMessage(analysisComp);
                                        } else {
                                            sender.sendMessage("        " + analysis);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (isTimeBased) {
                    if (exportToFile) {
                        debugReport.append("      ❌ ERROR: Time-based placeholder missing time_conditions!\n");
                    } else {
                        langManager.sendMessage(sender, "debug-time-condition-error");
                    }
                }
                
                // Outputs over 50 characters are cut to 47 plus "...", giving exactly 50; the
                // plain form goes to the report, the raw form to chat.
                String outputDisplay = output.length() > 50 ? output.substring(0, 47) + "..." : output;
                String rawOutputDisplay = rawOutput.length() > 50 ? rawOutput.substring(0, 47) + "..." : rawOutput;
                Map<String, String> outputPlaceholders = new HashMap<>();
                outputPlaceholders.put("output", rawOutputDisplay);
                if (exportToFile) {
                    debugReport.append("      Output: ").append(outputDisplay).append("\n");
                } else {
                    langManager.sendMessage(sender, "debug-output-label", outputPlaceholders);
                }
            }
        } else if (config.contains("placeholders")) {
            // A section with "placeholders" but no "types" is shown as a simple conditional, even
            // when it also has math_operation.
            List<String> conditions = config.getStringList("placeholders");
            String output = stripColors(config.getString("output", "No output defined"));
            String rawOutput = config.getString("output", "<red>No output defined");
            Map<String, String> simplePlaceholders = new HashMap<>();
            simplePlaceholders.put("count", String.valueOf(conditions.size()));
            if (exportToFile) {
                debugReport.append("  Type: Simple conditional (").append(conditions.size()).append(" condition(s))\n");
            } else {
                langManager.sendMessage(sender, "debug-type-simple", simplePlaceholders);
            }
            for (String condition : conditions) {
                Map<String, String> condPlaceholders = new HashMap<>();
                condPlaceholders.put("condition", condition);
                if (exportToFile) {
                    debugReport.append("    - ").append(condition).append("\n");
                } else {
                    langManager.sendMessage(sender, "debug-condition-item", condPlaceholders);
                }
            }
            String outputDisplay = output.length() > 50 ? output.substring(0, 47) + "..." : output;
            String rawOutputDisplay = rawOutput.length() > 50 ? rawOutput.substring(0, 47) + "..." : rawOutput;
            Map<String, String> outputPlaceholders = new HashMap<>();
            outputPlaceholders.put("output", rawOutputDisplay);
            if (exportToFile) {
                debugReport.append("  Output: ").append(outputDisplay).append("\n");
            } else {
                langManager.sendMessage(sender, "debug-output-label", outputPlaceholders);
            }
        } else if (config.contains("placeholder_splits")) {
            // Splits list each split key and the names of its outputs.
            if (exportToFile) {
                debugReport.append("  Type: Split placeholder\n");
            } else {
                langManager.sendMessage(sender, "debug-type-split");
            }
            ConfigurationSection splits = config.getConfigurationSection("placeholder_splits");
            if (splits != null) {
                for (String splitKey : splits.getKeys(false)) {
                    Map<String, String> splitPlaceholders = new HashMap<>();
                    splitPlaceholders.put("key", splitKey);
                    if (exportToFile) {
                        debugReport.append("    Splitting: ").append(splitKey).append("\n");
                    } else {
                        langManager.sendMessage(sender, "debug-splitting", splitPlaceholders);
                    }
                    ConfigurationSection outputs = splits.getConfigurationSection(splitKey + ".outputs");
                    if (outputs != null) {
                        Map<String, String> outputsPlaceholders = new HashMap<>();
                        outputsPlaceholders.put("outputs", String.join(", ", outputs.getKeys(false)));
                        if (exportToFile) {
                            debugReport.append("    Outputs: ").append(outputsPlaceholders.get("outputs")).append("\n");
                        } else {
                            langManager.sendMessage(sender, "debug-outputs", outputsPlaceholders);
                        }
                    }
                }
            }
        } else if (config.contains("placeholder_combine")) {
            if (exportToFile) {
                debugReport.append("  Type: Combined placeholder\n");
            } else {
                langManager.sendMessage(sender, "debug-type-combined");
            }
            ConfigurationSection combine = config.getConfigurationSection("placeholder_combine");
            if (combine != null) {
                List<String> placeholders = combine.getStringList("placeholders");
                Map<String, String> combinePlaceholders = new HashMap<>();
                combinePlaceholders.put("count", String.valueOf(placeholders.size()));
                if (exportToFile) {
                    debugReport.append("    Combining: ").append(placeholders.size()).append(" placeholder(s)\n");
                } else {
                    langManager.sendMessage(sender, "debug-combining", combinePlaceholders);
                }
                for (String ph : placeholders) {
                    Map<String, String> phPlaceholders = new HashMap<>();
                    phPlaceholders.put("placeholder", ph);
                    if (exportToFile) {
                        debugReport.append("      - ").append(ph).append("\n");
                    } else {
                        langManager.sendMessage(sender, "debug-combine-item", phPlaceholders);
                    }
                }
            }
        } else if (config.contains("chance_outputs")) {
            // Chance entries are listed with their chance value and colour-stripped output.
            List<Map<?, ?>> chances = config.getMapList("chance_outputs");
            Map<String, String> chanceTypePlaceholders = new HashMap<>();
            chanceTypePlaceholders.put("count", String.valueOf(chances.size()));
            if (exportToFile) {
                debugReport.append("  Type: Random chance (").append(chances.size()).append(" options)\n");
            } else {
                langManager.sendMessage(sender, "debug-type-chance", chanceTypePlaceholders);
            }
            for (Map<?, ?> chance : chances) {
                Object chanceValue = chance.get("chance");
                Object output = chance.get("output");
                Map<String, String> chancePlaceholders = new HashMap<>();
                chancePlaceholders.put("chance", String.valueOf(chanceValue));
                chancePlaceholders.put("output", stripColors(output.toString()));
                if (exportToFile) {
                    debugReport.append("    ").append(chanceValue).append("% chance: ").append(chancePlaceholders.get("output")).append("\n");
                } else {
                    langManager.sendMessage(sender, "debug-chance-item", chancePlaceholders);
                }
            }
        } else if (config.contains("math_operation")) {
            if (exportToFile) {
                debugReport.append("  Type: Math operation\n");
            } else {
                langManager.sendMessage(sender, "debug-type-math");
            }
            // Math placeholders show the operation string and how many input placeholders they
            // use.
            String operation = config.getString("math_operation");
            List<String> placeholders = config.getStringList("placeholders");
            Map<String, String> mathPlaceholders = new HashMap<>();
            mathPlaceholders.put("operation", operation);
            if (exportToFile) {
                debugReport.append("    Operation: ").append(operation).append("\n");
            } else {
                langManager.sendMessage(sender, "debug-operation", mathPlaceholders);
            }
            mathPlaceholders.clear();
            mathPlaceholders.put("count", String.valueOf(placeholders.size()));
            if (exportToFile) {
                debugReport.append("    Input placeholders: ").append(placeholders.size()).append("\n");
            } else {
                langManager.sendMessage(sender, "debug-input-placeholders", mathPlaceholders);
            }
        } else {
            if (exportToFile) {
                debugReport.append("  Type: Unknown/Invalid structure\n");
            } else {
                langManager.sendMessage(sender, "debug-type-unknown");
            }
        }
        
        if (exportToFile) {
            debugReport.append("\n");
        } else {
            sender.sendMessage("");
        }
    }
    
    /**
     * Resolves each external placeholder the config refers to and marks it working or broken;
     * results over 30 characters are cut to 27 plus "...".
     */
    private void testDependencies(CommandSender sender, Player player, ConfigurationSection config, boolean exportToFile, StringBuilder debugReport) {
        if (exportToFile) {
            debugReport.append("🔗 Dependency Analysis:\n");
        } else {
            langManager.sendMessage(sender, "debug-dependency-header");
        }
        // A set, so a placeholder used in several conditions is tested once.
        Set<String> dependencies = new HashSet<>();
        extractDependencies(config, dependencies);
        
        if (dependencies.isEmpty()) {
            if (exportToFile) {
                debugReport.append("  No external placeholders detected\n");
            } else {
                langManager.sendMessage(sender, "debug-no-dependencies");
            }
        } else {
            Map<String, String> depsPlaceholders = new HashMap<>();
            depsPlaceholders.put("count", String.valueOf(dependencies.size()));
            if (exportToFile) {
                debugReport.append("  Found ").append(dependencies.size()).append(" external placeholder(s):\n");
            } else {
                langManager.sendMessage(sender, "debug-dependencies-found", depsPlaceholders);
            }
            for (String dependency : dependencies) {
                String result = PlaceholderAPI.setPlaceholders(player, dependency);
                // A placeholder counts as working when it resolves to something other than its own
                // text; one that stays "%x%" counts as broken.
                boolean isWorking = result != null && !result.equals(dependency);
                String cleanResult = stripColors(result != null ? result : "null");
                String displayResult = result != null ? (result.length() > 30 ? result.substring(0, 27) + "..." : result) : "null";
                Map<String, String> depPlaceholders = new HashMap<>();
                depPlaceholders.put("placeholder", dependency);
                depPlaceholders.put("result", displayResult);
                if (exportToFile) {
                    String status = isWorking ? "✓" : "❌";
                    debugReport.append("    ").append(status).append(" ").append(dependency).append(" → ")
                        .append(cleanResult.length() > 30 ? cleanResult.substring(0, 27) + "..." : cleanResult).append("\n");
                } else {
                    langManager.sendMessage(sender, isWorking ? "debug-dependency-working" : "debug-dependency-broken", depPlaceholders);
                }
            }
        }
        if (exportToFile) {
            debugReport.append("\n");
        } else {
            sender.sendMessage("");
        }
    }
    
    /**
     * Gathers %...% tokens from conditions, outputs, split keys and combine lists into the given
     * set.
     */
    private void extractDependencies(ConfigurationSection config, Set<String> dependencies) {
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            for (Map<?, ?> type : types) {
                List<String> conditions = (List<String>) type.get("placeholders");
                if (conditions != null) {
                    for (String condition : conditions) {
                        extractPlaceholdersFromCondition(condition, dependencies);
                    }
                }
                Object output = type.get("output");
                if (output != null) {
                    extractPlaceholdersFromText(output.toString(), dependencies);
                }
            }
        }
        
        // Top-level "placeholders" and "output" are checked even when "types" also exists, so
        // every form adds its tokens.
        if (config.contains("placeholders")) {
            List<String> conditions = config.getStringList("placeholders");
            for (String condition : conditions) {
                extractPlaceholdersFromCondition(condition, dependencies);
            }
        }
        
        if (config.contains("output")) {
            extractPlaceholdersFromText(config.getString("output"), dependencies);
        }
        
        if (config.contains("placeholder_splits")) {
            ConfigurationSection splits = config.getConfigurationSection("placeholder_splits");
            if (splits != null) {
                for (String key : splits.getKeys(false)) {
                    // Split keys and combine entries are added when wrapped in percent signs,
                    // including %easyph_ ones, unlike the condition and text paths.
                    if (key.startsWith("%") && key.endsWith("%")) {
                        dependencies.add(key);
                    }
                }
            }
        }
        
        if (config.contains("placeholder_combine")) {
            ConfigurationSection combine = config.getConfigurationSection("placeholder_combine");
            if (combine != null) {
                List<String> placeholders = combine.getStringList("placeholders");
                for (String ph : placeholders) {
                    if (ph.startsWith("%") && ph.endsWith("%")) {
                        dependencies.add(ph);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the placeholders on each side of a condition's first operator, skipping the plugin's
     * own %easyph_ tokens.
     */
    private void extractPlaceholdersFromCondition(String condition, Set<String> dependencies) {
        // Two-character operators come before ">" and "<", so "%lvl% >= 10" splits at ">=" and not
        // at ">".
        String[] operators = {">=", "<=", "==", "!=", "=~", "!~", "><", "<>", ">", "<", "|-", "-|"};
        for (String operator : operators) {
            if (condition.contains(operator)) {
                String[] parts = condition.split(java.util.regex.Pattern.quote(operator), 2);
                if (parts.length >= 1) {
                    String leftPart = parts[0].trim();
                    if (leftPart.startsWith("%") && leftPart.endsWith("%") && !leftPart.startsWith("%easyph_")) {
                        dependencies.add(leftPart);
                    }
                    // A left side containing a dot and percent signs is also scanned token by
                    // token, so each %...% inside it is added.
                    if (leftPart.contains(".") && leftPart.contains("%")) {
                        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(%[^%]+%)");
                        java.util.regex.Matcher matcher = pattern.matcher(leftPart);
                        while (matcher.find()) {
                            String placeholder = matcher.group(1);
                            if (!placeholder.startsWith("%easyph_")) {
                                dependencies.add(placeholder);
                            }
                        }
                    }
                }
                // The right side is added only when the whole trimmed side is one %...% token,
                // e.g. "%a% == %b%" adds "%b%".
                if (parts.length >= 2) {
                    String rightPart = parts[1].trim();
                    if (rightPart.startsWith("%") && rightPart.endsWith("%") && !rightPart.startsWith("%easyph_")) {
                        dependencies.add(rightPart);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Adds every %...% token in free text, leaving out %easyph_ ones; null text adds nothing.
     */
    private void extractPlaceholdersFromText(String text, Set<String> dependencies) {
        if (text == null) return;
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(%[^%]+%)");
        java.util.regex.Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            if (!placeholder.startsWith("%easyph_")) {
                dependencies.add(placeholder);
            }
        }
    }
    
    /**
     * Runs the three checks into shared problem and warning lists, then prints problems first and
     * warnings second, or a single "no issues" line.
     */
    private void checkProblemsAndWarnings(CommandSender sender, Player player, ConfigurationSection config, String placeholderName, boolean exportToFile, StringBuilder debugReport) {

        Component problemsHeader = Component.text("⚠ Problems & Warnings:").color(TextColor.color(255, 215, 0));
        outputMessage(sender, exportToFile, debugReport, "⚠ Problems & Warnings:", problemsHeader);
        List<String> problems = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        checkCommonIssues(config, problems, warnings);
        checkConditionLogic(config, player, problems, warnings);
        checkOutputIssues(config, problems, warnings);
        if (problems.isEmpty() && warnings.isEmpty()) {
            Component noProblems = Component.text("  ✓ No issues detected!").color(TextColor.color(85, 255, 85));
            outputMessage(sender, exportToFile, debugReport, "  ✓ No issues detected!", noProblems);
        } else {
            if (!problems.isEmpty()) {
                Component problemsFound = Component.text("  ❌ Problems found:").color(TextColor.color(255, 85, 85));
                outputMessage(sender, exportToFile, debugReport, "  ❌ Problems found:", problemsFound);
                for (String problem : problems) {
                    Component problemComp = Component.text("    • " + problem).color(TextColor.color(255, 85, 85));
                    outputMessage(sender, exportToFile, debugReport, "    • " + problem, problemComp);
                }
            }
            if (!warnings.isEmpty()) {
                Component warningsHeader = Component.text("  ⚠ Warnings:").color(TextColor.color(255, 255, 85));
                outputMessage(sender, exportToFile, debugReport, "  ⚠ Warnings:", warningsHeader);
                for (String warning : warnings) {
                    Component warningComp = Component.text("    • " + warning).color(TextColor.color(255, 255, 85));
                    outputMessage(sender, exportToFile, debugReport, "    • " + warning, warningComp);
                }
            }
        }
        outputMessage(sender, exportToFile, debugReport, "", null);
    }
    
    /**
     * Checks one time condition's format and, when valid, whether it matches now in the
     * placeholder's timezone; any exception is returned as an error line.
     */
    private String analyzeTimeCondition(String key, String value, OfflinePlayer player, ConfigurationSection config) {
        try {
            if (key.equals("time_range")) {
                // "6:00-11:59" gets the two-digit-hours hint, while text that fits neither pattern
                // gets the general format error.
                if (!value.matches("\\d{2}:\\d{2}-\\d{2}:\\d{2}")) {
                    if (value.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}")) {
                        return "⚠ Time format should use 2-digit hours (e.g., '06:00' not '6:00')";
                    }
                    return "❌ Invalid time range format. Use HH:MM-HH:MM (e.g., '06:00-11:59')";
                }
                java.time.ZonedDateTime currentTime = timeConditionEvaluator.getCurrentTimeForPlayer(player, config);
                boolean matches = timeConditionEvaluator.evaluateTimeConditions(player, config, Arrays.asList("time_range:" + value));
                if (matches) {
                    return "✓ Currently MATCHES (time: " + currentTime.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) + ")";
                } else {
                    return "○ Currently does NOT match (time: " + currentTime.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) + ")";
                }
            } else if (key.equals("date")) {
                if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    return "❌ Invalid date format. Use YYYY-MM-DD (e.g., '2025-12-25')";
                }
                java.time.ZonedDateTime currentTime = timeConditionEvaluator.getCurrentTimeForPlayer(player, config);
                boolean matches = timeConditionEvaluator.evaluateTimeConditions(player, config, Arrays.asList("date:" + value));
                if (matches) {
                    return "✓ Currently MATCHES (date: " + currentTime.toLocalDate() + ")";
                } else {
                    return "○ Currently does NOT match (date: " + currentTime.toLocalDate() + ")";
                }
            } else if (key.equals("date_range")) {
                if (!value.matches("\\d{4}-\\d{2}-\\d{2}\\s+to\\s+\\d{4}-\\d{2}-\\d{2}")) {
                    return "❌ Invalid date range format. Use 'YYYY-MM-DD to YYYY-MM-DD'";
                }
                java.time.ZonedDateTime currentTime = timeConditionEvaluator.getCurrentTimeForPlayer(player, config);
                boolean matches = timeConditionEvaluator.evaluateTimeConditions(player, config, Arrays.asList("date_range:" + value));
                if (matches) {
                    return "✓ Currently MATCHES (date: " + currentTime.toLocalDate() + ")";
                } else {
                    return "○ Currently does NOT match (date: " + currentTime.toLocalDate() + ")";
                }
            } else if (key.equals("day_of_week")) {
                // Day names are split on commas and checked against DayOfWeek names in any case,
                // so "monday, Friday" passes and "mon" fails.
                String[] days = value.split(",");
                boolean validDays = true;
                for (String day : days) {
                    try {
                        java.time.DayOfWeek.valueOf(day.trim().toUpperCase());
                    } catch (IllegalArgumentException e) {
                        validDays = false;
                        break;
                    }
                }
                if (!validDays) {
                    return "❌ Invalid day of week. Use: MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY";
                }
                java.time.ZonedDateTime currentTime = timeConditionEvaluator.getCurrentTimeForPlayer(player, config);
                boolean matches = timeConditionEvaluator.evaluateTimeConditions(player, config, Arrays.asList("day_of_week:" + value));
                if (matches) {
                    return "✓ Currently MATCHES (day: " + currentTime.getDayOfWeek() + ")";
                } else {
                    return "○ Currently does NOT match (day: " + currentTime.getDayOfWeek() + ")";
                }
            } else {
                return "❌ Unknown time condition type: " + key;
            }
        } catch (Exception e) {
            return "❌ Error analyzing condition: " + e.getMessage();
        }
    }
    
    /**
     * Flags priorities without output, condition rules that depend on time_based, duplicate
     * priorities, and non-typed placeholders with no output form.
     */
    private void checkCommonIssues(ConfigurationSection config, List<String> problems, List<String> warnings) {
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            boolean isTimeBased = config.getBoolean("time_based", false);
            for (int i = 0; i < types.size(); i++) {
                Map<?, ?> type = types.get(i);
                if (!type.containsKey("output")) {
                    problems.add("Priority " + type.get("priority") + " has no output defined");
                }
                List<String> conditions = (List<String>) type.get("placeholders");
                List<Map<?, ?>> timeConditions = (List<Map<?, ?>>) type.get("time_conditions");
                boolean hasRegularConditions = conditions != null && !conditions.isEmpty();
                boolean hasTimeConditions = timeConditions != null && !timeConditions.isEmpty();
                // In time-based placeholders, no conditions at all is a problem, while only
                // regular conditions is a warning.
                if (isTimeBased) {
                    if (!hasTimeConditions && !hasRegularConditions) {
                        problems.add("Priority " + type.get("priority") + " has no time_conditions (time-based placeholder requires time conditions)");
                    } else if (!hasTimeConditions) {
                        warnings.add("Priority " + type.get("priority") + " is in a time-based placeholder but has no time_conditions");
                    }
                } else {
                    if (!hasRegularConditions) {
                        warnings.add("Priority " + type.get("priority") + " has no conditions (will always match)");
                    }
                }
            }
        } else {
            if (!config.contains("output") && !config.contains("placeholder_splits") && 
                !config.contains("placeholder_combine") && !config.contains("chance_outputs")) {
                problems.add("No output method defined");
            }
        }
        
        // Duplicates are found by equals on the raw YAML values, so 1 and 1 clash but 1 and "1" do
        // not.
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            Set<Object> priorities = new HashSet<>();
            for (Map<?, ?> type : types) {
                Object priority = type.get("priority");
                if (priority != null) {
                    if (priorities.contains(priority)) {
                        problems.add("Duplicate priority found: " + priority);
                    }
                    priorities.add(priority);
                }
            }
        }
    }
    
    /**
     * Validates every condition string, in each type when "types" exists and otherwise in the
     * top-level list.
     */
    private void checkConditionLogic(ConfigurationSection config, Player player, List<String> problems, List<String> warnings) {
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            for (Map<?, ?> type : types) {
                List<String> conditions = (List<String>) type.get("placeholders");
                if (conditions != null) {
                    for (String condition : conditions) {
                        validateCondition(condition, player, problems, warnings);
                    }
                }
            }
        } else if (config.contains("placeholders")) {
            List<String> conditions = config.getStringList("placeholders");
            for (String condition : conditions) {
                validateCondition(condition, player, problems, warnings);
            }
        }
    }
    
    /**
     * Finds the first operator in the shared order, then warns about any side that is a whole
     * %...% token which PlaceholderAPI leaves unchanged.
     */
    private void validateCondition(String condition, Player player, List<String> problems, List<String> warnings) {
        String[] operators = {">=", "<=", "==", "!=", "=~", "!~", "><", "<>", ">", "<", "|-", "-|"};
        boolean hasOperator = false;
        for (String operator : operators) {
            if (condition.contains(operator)) {
                hasOperator = true;
                String[] parts = condition.split(java.util.regex.Pattern.quote(operator), 2);
                if (parts.length != 2) {
                    problems.add("Invalid condition format: " + condition);
                    return;
                }
                String leftPart = parts[0].trim();
                String rightPart = parts[1].trim();
                if (leftPart.startsWith("%") && leftPart.endsWith("%")) {
                    String resolved = PlaceholderAPI.setPlaceholders(player, leftPart);
                    if (resolved.equals(leftPart)) {
                        warnings.add("Placeholder may not be working: " + leftPart);
                    }
                }
                if (rightPart.startsWith("%") && rightPart.endsWith("%")) {
                    String resolved = PlaceholderAPI.setPlaceholders(player, rightPart);
                    if (resolved.equals(rightPart)) {
                        warnings.add("Placeholder may not be working: " + rightPart);
                    }
                }
                break;
            }
        }
        // A condition containing none of the operators is a problem.
        if (!hasOperator) {
            problems.add("No valid operator found in condition: " + condition);
        }
    }
    
    /**
     * Warns about outputs whose counts of "{" and "}" differ, outputs over 200 characters, and
     * outputs that refer to %easyph_ placeholders.
     */
    private void checkOutputIssues(ConfigurationSection config, List<String> problems, List<String> warnings) {
        List<String> outputs = new ArrayList<>();
        if (config.contains("types")) {
            List<Map<?, ?>> types = config.getMapList("types");
            for (Map<?, ?> type : types) {
                Object output = type.get("output");
                if (output != null) {
                    outputs.add(output.toString());
                }
            }
        } else if (config.contains("output")) {
            outputs.add(config.getString("output"));
        }
        for (String output : outputs) {
            if (output != null) {
                // Only counts are compared, so "}{" passes while "{a" is flagged.
                long openBraces = output.chars().filter(ch -> ch == '{').count();
                long closeBraces = output.chars().filter(ch -> ch == '}').count();
                if (openBraces != closeBraces) {
                    warnings.add("Unmatched braces in output: " + (output.length() > 30 ? output.substring(0, 27) + "..." : output));
                }
                if (output.length() > 200) {
                    warnings.add("Very long output detected (" + output.length() + " characters) - may impact performance");
                }
                if (output.contains("%easyph_")) {
                    warnings.add("Output contains EasyPlaceholders reference - check for recursion");
                }
            }
        }
    }
    
    /**
     * Each getter returns the field map itself, not a copy, so callers read and change the same
     * maps that edit, reset and storage use.
     */
    public Map<String, Map<String, String>> getPlayerPlaceholderOverrides() {
        return playerPlaceholderOverrides;
    }
    
    public Map<String, String> getGlobalPlaceholderOverrides() {
        return globalPlaceholderOverrides;
    }
    
    public Map<String, Map<String, String>> getPlayerPriorityOverrides() {
        return playerPriorityOverrides;
    }
    
    public Map<String, String> getGlobalPriorityOverrides() {
        return globalPriorityOverrides;
    }
    
    public Map<String, Map<String, Double>> getMathMemory() {
        return mathMemory;
    }
    
    public Map<String, Double> getGlobalMathMemory() {
        return globalMathMemory;
    }
    
    public String convertColors(String text) {
        return text;
    }
    
    /**
     * Starts a repeating action bar for the player, replacing any earlier one; placeholders are
     * resolved and MiniMessage is parsed on each send.
     */
    private void startActionbar(Player player, String message) {
        cancelActionbar(player);
        
        MiniMessage miniMessage = MiniMessage.miniMessage();
        // Re-send every tick so placeholder values stay current
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // A player who has left cancels their own task, so timers for offline players stop on
            // the next tick.
            if (!player.isOnline()) {
                cancelActionbar(player);
                return;
            }
            String processedMessage = PlaceholderAPI.setPlaceholders(player, message);
            Component component = miniMessage.deserialize(processedMessage);
            if (player.isOnline()) {
                player.sendActionBar(component);
            }
        }, 0L, 1L);
        // Tasks are keyed by player name, so a new message for the same name replaces the one
        // cancelled above.
        actionbarTasks.put(player.getName(), task);
    }

    /**
     * Cancels the player's task and removes it from the map; with no task this does nothing.
     */
    private void cancelActionbar(Player player) {
        String playerName = player.getName();
        BukkitTask task = actionbarTasks.get(playerName);
        if (task != null) {
            task.cancel();
            actionbarTasks.remove(playerName);
        }
    }

    /**
     * Rebuilds runtime state in order: save, reload settings, switch backend, save, reload
     * language and files, then replace the expansion and its helpers.
     */
    public void reloadRuntimeData() {
        // The first save goes through the old backend, before a settings change can select a
        // different one.
        saveMemoryData();
        reloadConfig();
        initializeSettings();
        // initializeMemoryStorage closes the old backend and opens the one now configured.
        initializeMemoryStorage();
        // Saving again writes the current maps into the newly chosen backend; stored data is not
        // reloaded, so the maps in memory stay as they are.
        saveMemoryData();
        langManager.loadLang();
        fileManager.loadAllConfigs();
        // The old expansion is unregistered and its animations stopped before new ones are built,
        // so two sets never run at the same time.
        if (customPlaceholders != null) {
            customPlaceholders.unregister();
        }
        if (animationManager != null) {
            animationManager.shutdown();
        }
        animationManager = new AnimationManager(this, fileManager);
        timeConditionEvaluator = new TimeConditionEvaluator(this);
        // A new StateManager is created, so state held by the old one is not carried over.
        stateManager = new StateManager();
        customPlaceholders = new CustomPlaceholders(this, fileManager, animationManager, timeConditionEvaluator, stateManager);
        boolean reregistered = customPlaceholders.register();
        int reloadedPh = fileManager.getPlaceholdersByFile().values().stream().mapToInt(Map::size).sum();
        getLogger().info("Reload: " + reloadedPh + " placeholder(s) from " + fileManager.getPlaceholdersByFile().size() + " file(s).");
        if (!reregistered) {
            getLogger().warning("Reload: failed to re-register PlaceholderAPI expansion.");
        }
    }

    /**
     * Always at least 1, because initializeSettings clamps the configured value.
     */
    public int getMaxParseDepth() {
        return maxParseDepth;
    }

    public PlayerTimezoneManager getPlayerTimezoneManager() {
        return playerTimezoneManager;
    }

    /**
     * Built on first call and then reused; not reset by reload.
     */
    private PlaceholderDialogBuilder getPlaceholderDialogBuilder() {
        if (this.placeholderDialogBuilder == null) {
            this.placeholderDialogBuilder = new PlaceholderDialogBuilder(this, fileManager, langManager);
        }
        return this.placeholderDialogBuilder;
    }
}
