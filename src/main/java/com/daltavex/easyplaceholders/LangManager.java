/*
 * Loads lang.yml from the plugin's data folder and turns message keys into Adventure components or
 * plain strings. The constructor runs loadLang, which copies message and symbol texts from
 * langConfig into two in-memory maps. Every lookup method reads only those maps, so edits to the
 * file show only after loadLang runs again. Message lookups replace {name} tokens as text and also
 * resolve <name> tags from the same placeholder map. Players get messages bare, while other
 * senders and the plugin logger get a coloured prefix. A separate converter rewrites legacy § and
 * & colour codes into MiniMessage tags.
 */
package com.daltavex.easyplaceholders;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LangManager {

    private final EasyPlaceholders plugin;
    /**
     * Parsed lang.yml. The version check and the missing-key step change it in memory and save it
     * back to the same file, and both maps are copied from it.
     */
    private FileConfiguration langConfig;
    /**
     * Message key to raw MiniMessage text. A key missing here yields red "Missing message: key"
     * text rather than null.
     */
    private final Map<String, String> messages;
    /**
     * Symbol key to raw text, which may or may not hold markup. A key missing here yields "?".
     */
    private final Map<String, String> symbols;
    private final MiniMessage miniMessage;

    /**
     * Loading happens in the constructor, so the plugin's data folder and its bundled lang.yml
     * resource must be reachable when the manager is built.
     */
    public LangManager(EasyPlaceholders plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();
        this.symbols = new HashMap<>();
        this.miniMessage = MiniMessage.miniMessage();
        loadLang();
    }

    /**
     * Order matters: messages must be filled before checkAndUpdateVersion, because its log lines
     * are looked up in the messages map. Keys the file lacks are looked up in the defaults until
     * checkAndAddMissingKeys has added them. The maps are rebuilt after each step that may change
     * langConfig.
     */
    public void loadLang() {
        File langFile = new File(plugin.getDataFolder(), "lang.yml");

        // The bundled lang.yml is copied only when no file exists. An existing file, edited or
        // not, is read as it stands.
        if (!langFile.exists()) {
            plugin.saveResource("lang.yml", false);
        }

        // A file that cannot be parsed yields an empty configuration, and then every message comes
        // from the defaults filled in below.
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        if (langConfig.contains("messages")) {
            // getKeys(false) takes only the direct children of messages, so each key is one flat
            // name such as no-permission.
            for (String key : langConfig.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, langConfig.getString("messages." + key));
            }
        }
        // putIfAbsent keeps the file's values and only fills gaps. This means system-lang-updated
        // resolves in the version check even when the user's file lacks that key.
        getDefaultMessages().forEach(messages::putIfAbsent);

        // Symbols get no defaults fallback at this point. Any symbol the file lacks returns "?"
        // until the final rebuild.
        if (langConfig.contains("symbols")) {
            for (String key : langConfig.getConfigurationSection("symbols").getKeys(false)) {
                symbols.put(key, langConfig.getString("symbols." + key));
            }
        }

        // This step can change only the file version number, not message texts.
        checkAndUpdateVersion(langFile);

        messages.clear();
        if (langConfig.contains("messages")) {
            for (String key : langConfig.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, langConfig.getString("messages." + key));
            }
        }
        getDefaultMessages().forEach(messages::putIfAbsent);
        // This step sets in langConfig every default message and symbol it lacks. The final
        // rebuild below can then copy from langConfig alone, with no defaults fallback.
        checkAndAddMissingKeys(langFile);
        // Reload symbols and messages again to include newly added keys
        messages.clear();
        symbols.clear();
        if (langConfig.contains("messages")) {
            for (String key : langConfig.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, langConfig.getString("messages." + key));
            }
        }
        if (langConfig.contains("symbols")) {
            for (String key : langConfig.getConfigurationSection("symbols").getKeys(false)) {
                symbols.put(key, langConfig.getString("symbols." + key));
            }
        }
    }

    // Gets a MiniMessage Component from the lang file with optional placeholders
    public Component getComponent(String key) {
        // A missing key becomes visible red text naming the key, so a wrong key shows up in chat
        // instead of throwing.
        String rawMessage = messages.get(key);
        if (rawMessage == null) {
            rawMessage = "<red>Missing message: " + key;
        }

        return miniMessage.deserialize(rawMessage);
    }

    public Component getComponent(String key, Map<String, String> placeholders) {
        String rawMessage = messages.get(key);
        if (rawMessage == null) {
            rawMessage = "<red>Missing message: " + key;
        }

        // First pass is a plain textual {key} swap done before parsing, so the value is read as
        // markup. Example: "<gold>Result: {result}" with result "<green>ok" becomes "<gold>Result:
        // <green>ok" and shows green. A null value removes the token.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue() : "";
            rawMessage = rawMessage.replace("{" + entry.getKey() + "}", value);
        }

        // Values that look like MiniMessage markup are deserialized into components
        TagResolver.Builder resolver = TagResolver.builder();
        // Second pass turns the same map into <key> tags. Example: list-total with total=5
        // resolves <total> to the text 5. A tag name with no entry in the map stays as written in
        // the text.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            if (entry.getValue() != null && (entry.getValue().contains("<") || entry.getValue().contains("&"))) {
                Component valueComponent = miniMessage.deserialize(entry.getValue());
                resolver.resolver(Placeholder.component(entry.getKey(), valueComponent));
            } else {
                // Any other value is inserted as the plain text it is. A null value becomes an
                // empty placeholder.
                resolver.resolver(Placeholder.unparsed(entry.getKey(), entry.getValue() != null ? entry.getValue() : ""));
            }
        }

        // Both passes apply, so a key may appear as {key}, as <key>, or both in one message.
        return miniMessage.deserialize(rawMessage, resolver.build());
    }

    // Gets a message as plain text
    public String getMessage(String key) {
        // This uses the same missing-key fallback as getComponent. Plain-text serialization drops
        // colours and decorations, so the fallback comes out as "Missing message: key".
        String rawMessage = messages.get(key);
        if (rawMessage == null) {
            rawMessage = "<red>Missing message: " + key;
        }
        Component component = miniMessage.deserialize(rawMessage);
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        // Placeholder resolution is shared with getComponent, and only the finished component is
        // flattened.
        Component component = getComponent(key, placeholders);
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // Gets a message formatted for Logger (includes prefix)
    public Component getLoggerComponent(String key) {
        // Looks up the message without a placeholder map, then adds the logger prefix.
        Component component = getComponent(key);
        return getComponentWithPrefix(component);
    }

    public Component getLoggerComponent(String key, Map<String, String> placeholders) {
        Component component = getComponent(key, placeholders);
        return getComponentWithPrefix(component);
    }

    private Component getComponentWithPrefix(Component component) {
        // The prefix is parsed anew on each call and joined to the message by exactly one space.
        Component prefix = miniMessage
                .deserialize("<aqua>[EasyPlaceholders]</aqua>");
        return prefix.append(Component.space()).append(component);
    }

    // Sends a MiniMessage component to a command sender
    public void sendMessage(CommandSender sender, String key) {
        Component component = getComponent(key);

        // Players see the bare message. The console and any other non-player sender get it behind
        // the aqua prefix.
        if (sender instanceof Player) {
            ((Player) sender).sendMessage(component);
        } else {
            sender.sendMessage(getComponentWithPrefix(component));
        }
    }

    public void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        Component component = getComponent(key, placeholders);

        // Uses the same sender rule as the overload above, but with placeholders resolved first.
        if (sender instanceof Player) {
            ((Player) sender).sendMessage(component);
        } else {
            sender.sendMessage(getComponentWithPrefix(component));
        }
    }

    // Gets a symbol as a MiniMessage component
    public Component getSymbolComponent(String key) {
        String symbol = symbols.get(key);
        if (symbol == null) {
            // "?" marks an unknown symbol key in output instead of an error.
            return Component.text("?");
        }

        // Markup is assumed only when both < and > appear. A symbol like "<3" has no >, so it is
        // shown literally as text.
        if (symbol.contains("<") && symbol.contains(">")) {
            return miniMessage.deserialize(symbol);
        }

        // Otherwise, return as plain text
        return Component.text(symbol);
    }

    // Gets a symbol as a plain string
    public String getSymbol(String key) {
        String symbol = symbols.get(key);
        if (symbol == null) {
            return "?";
        }

        // Gets the clean text
        if (symbol.contains("<") && symbol.contains(">")) {
            Component comp = miniMessage.deserialize(symbol);
            return PlainTextComponentSerializer.plainText().serialize(comp);
        }

        return symbol;
    }

    // Gets a raw message from lang.yml
    public String getRawMessage(String key) {
        // Unlike the other getters, the fallback here keeps its <red> tag, since the string is
        // returned unparsed.
        String rawMessage = messages.get(key);
        if (rawMessage == null) {
            rawMessage = "<red>Missing message: " + key;
        }
        return rawMessage;
    }

    // Converts legacy colour codes to MiniMessage tags
    public String convertLegacyToMiniMessage(String text) {
        // null yields an empty string, so the result is never null.
        if (text == null)
            return "";

        // A hex colour is §x followed by six §-prefixed hex digits. Each group captures one §digit
        // pair, and substring(1) drops the §. Example: §x§f§f§0§0§0§0 becomes <#ff0000>.
        Pattern hexPattern = Pattern.compile(
                "(?i)§x(§[0-9a-f])(§[0-9a-f])(§[0-9a-f])(§[0-9a-f])(§[0-9a-f])(§[0-9a-f])");
        Matcher hexMatcher = hexPattern.matcher(text);
        StringBuffer hexResult = new StringBuffer();
        while (hexMatcher.find()) {
            String hex = hexMatcher.group(1).substring(1) +
                    hexMatcher.group(2).substring(1) +
                    hexMatcher.group(3).substring(1) +
                    hexMatcher.group(4).substring(1) +
                    hexMatcher.group(5).substring(1) +
                    hexMatcher.group(6).substring(1);
            hexMatcher.appendReplacement(hexResult, "<#" + hex + ">");
        }
        hexMatcher.appendTail(hexResult);
        // The hex pass must finish before the single-code replacements below. Otherwise §f and §0
        // inside a hex run would become <white> and <black>, and the §x sequence would no longer
        // match.
        text = hexResult.toString();

        // Convert standard colour codes
        text = text.replaceAll("(?i)§0", "<black>");
        // (?i) makes upper- and lower-case codes both match, so §A and §a both give <green>.
        text = text.replaceAll("(?i)§1", "<dark_blue>");
        text = text.replaceAll("(?i)§2", "<dark_green>");
        text = text.replaceAll("(?i)§3", "<dark_aqua>");
        text = text.replaceAll("(?i)§4", "<dark_red>");
        text = text.replaceAll("(?i)§5", "<dark_purple>");
        text = text.replaceAll("(?i)§6", "<gold>");
        text = text.replaceAll("(?i)§7", "<gray>");
        text = text.replaceAll("(?i)§8", "<dark_gray>");
        text = text.replaceAll("(?i)§9", "<blue>");
        text = text.replaceAll("(?i)§a", "<green>");
        text = text.replaceAll("(?i)§b", "<aqua>");
        text = text.replaceAll("(?i)§c", "<red>");
        text = text.replaceAll("(?i)§d", "<light_purple>");
        text = text.replaceAll("(?i)§e", "<yellow>");
        text = text.replaceAll("(?i)§f", "<white>");

        // Formatting codes become opening tags that are never closed. They therefore apply until a
        // <reset> or the end of the string.
        text = text.replaceAll("(?i)§k", "<obfuscated>");
        text = text.replaceAll("(?i)§l", "<bold>");
        text = text.replaceAll("(?i)§m", "<strikethrough>");
        text = text.replaceAll("(?i)§n", "<underlined>");
        text = text.replaceAll("(?i)§o", "<italic>");
        text = text.replaceAll("(?i)§r", "<reset>");

        // The same table runs on the & form, so any & followed by one of these characters in
        // ordinary text is converted. Example: "R&D" becomes "R<light_purple>".
        text = text.replaceAll("(?i)&0", "<black>");
        text = text.replaceAll("(?i)&1", "<dark_blue>");
        text = text.replaceAll("(?i)&2", "<dark_green>");
        text = text.replaceAll("(?i)&3", "<dark_aqua>");
        text = text.replaceAll("(?i)&4", "<dark_red>");
        text = text.replaceAll("(?i)&5", "<dark_purple>");
        text = text.replaceAll("(?i)&6", "<gold>");
        text = text.replaceAll("(?i)&7", "<gray>");
        text = text.replaceAll("(?i)&8", "<dark_gray>");
        text = text.replaceAll("(?i)&9", "<blue>");
        text = text.replaceAll("(?i)&a", "<green>");
        text = text.replaceAll("(?i)&b", "<aqua>");
        text = text.replaceAll("(?i)&c", "<red>");
        text = text.replaceAll("(?i)&d", "<light_purple>");
        text = text.replaceAll("(?i)&e", "<yellow>");
        text = text.replaceAll("(?i)&f", "<white>");
        text = text.replaceAll("(?i)&k", "<obfuscated>");
        text = text.replaceAll("(?i)&l", "<bold>");
        text = text.replaceAll("(?i)&m", "<strikethrough>");
        text = text.replaceAll("(?i)&n", "<underlined>");
        text = text.replaceAll("(?i)&o", "<italic>");
        text = text.replaceAll("(?i)&r", "<reset>");

        return text;
    }

    // Convert legacy string to MiniMessage component
    public Component convertLegacyStringToComponent(String text) {
        // null gives an empty component instead of parsing the converter's empty-string result.
        if (text == null) {
            return Component.empty();
        }

        String miniMessageText = convertLegacyToMiniMessage(text);
        return miniMessage.deserialize(miniMessageText);
    }

    // Checks and updates the "file" version in lang.yml if it is out of date
    private void checkAndUpdateVersion(File langFile) {
        // The bundled lang.yml inside the plugin jar is read only for its version number. None of
        // its messages are merged into langConfig.
        FileConfiguration defaultLang = YamlConfiguration.loadConfiguration(
            new InputStreamReader(plugin.getResource("lang.yml"), StandardCharsets.UTF_8));

        // A missing "file" key counts as 9 in the bundled copy and 0 in the user's file. A user
        // file without a version is therefore treated as older whenever the bundled version is
        // positive.
        int defaultVersion = defaultLang.getInt("file", 9);
        int currentVersion = langConfig.getInt("file", 0);

        // This step only upgrades, so a user file with an equal or higher number is left
        // untouched. Example: user 3 and bundled 5 set file to 5 and log old=3, new=5.
        if (currentVersion < defaultVersion) {
            langConfig.set("file", defaultVersion);
            try {
                langConfig.save(langFile);
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("old", String.valueOf(currentVersion));
                placeholders.put("new", String.valueOf(defaultVersion));
                
                // The component logger is preferred. When it is null, the flattened text goes to
                // the standard logger instead.
                if (plugin.getComponentLogger() != null) {
                    plugin.getComponentLogger().info(getLoggerComponent("system-lang-updated", placeholders));
                } else {
                    plugin.getLogger().info(getMessage("system-lang-updated", placeholders));
                }
            } catch (IOException e) {
                Map<String, String> placeholders = new HashMap<>();
                // e.getMessage() may be null. getComponent turns a null value into an empty
                // placeholder.
                placeholders.put("error", e.getMessage());
                if (plugin.getComponentLogger() != null) {
                    Component warnComp = getLoggerComponent("system-lang-update-failed", placeholders);
                    // warn receives the flattened text of the prefixed component, so colours are
                    // dropped while the prefix text remains.
                    plugin.getComponentLogger()
                            .warn(PlainTextComponentSerializer.plainText().serialize(warnComp));
                } else {
                    plugin.getLogger().warning(getMessage("system-lang-update-failed", placeholders));
                }
            }
        }
    }

    // Checks and adds missing keys in lang.yml
    private void checkAndAddMissingKeys(File langFile) {
        // Both default maps keep insertion order, so missing keys are added and logged in the
        // order they are declared.
        Map<String, String> defaultMessages = getDefaultMessages();
        Map<String, String> defaultSymbols = getDefaultSymbols();

        boolean needsUpdate = false;
        for (Map.Entry<String, String> entry : defaultMessages.entrySet()) {
            // contains checks the path in langConfig itself. A key the user set to an empty string
            // counts as present and is kept.
            if (!langConfig.contains("messages." + entry.getKey())) {
                // set changes memory only. The file is written once after both loops, and only if
                // at least one key was added.
                langConfig.set("messages." + entry.getKey(), entry.getValue());
                needsUpdate = true;

                // These per-key log lines are built inline, not from the messages map, so they
                // work whatever that map holds.
                if (plugin.getComponentLogger() != null) {
                    Component logMsg = miniMessage.deserialize(
                        "<aqua>[EasyPlaceholders]</aqua> <gray>Added missing language key: messages."
                        + entry.getKey());
                    plugin.getComponentLogger().info(logMsg);
                }
                else {
                    plugin.getLogger().info(
                        "[EasyPlaceholders] Added missing language key: messages."
                        + entry.getKey());
                }

            }
        }

        for (Map.Entry<String, String> entry : defaultSymbols.entrySet()) {
            if (!langConfig.contains("symbols." + entry.getKey())) {
                langConfig.set("symbols." + entry.getKey(), entry.getValue());
                needsUpdate = true;
                if (plugin.getComponentLogger() != null) {
                    Component logMsg = miniMessage.deserialize(
                        "<aqua>[EasyPlaceholders]</aqua> <gray>Added missing language key: symbols."
                        + entry.getKey());
                    plugin.getComponentLogger().info(logMsg);
                }
                else {
                    plugin.getLogger().info(
                        "[EasyPlaceholders] Added missing language key: symbols."
                        + entry.getKey());
                }
            }
        }

        // The summary message is read from the messages map, which already holds the defaults
        // filled in earlier. It therefore resolves even if system-lang-keys-added was one of the
        // keys just added.
        if (needsUpdate) {
            try {
                langConfig.save(langFile);
                if (plugin.getComponentLogger() != null) {
                    plugin.getComponentLogger().info(getLoggerComponent("system-lang-keys-added"));
                } else {
                    plugin.getLogger().info(getMessage("system-lang-keys-added"));
                }
            } catch (IOException e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("error", e.getMessage());
                if (plugin.getComponentLogger() != null) {
                    Component errorComp = getLoggerComponent("system-lang-save-failed", placeholders);
                    plugin.getComponentLogger().error(
                            PlainTextComponentSerializer.plainText().serialize(errorComp));
                } else {
                    plugin.getLogger().severe(getMessage("system-lang-save-failed", placeholders));
                }
                // The stack trace goes to standard error in addition to the logged message.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fallback messages that fill gaps in memory and are then written into the file for each key
     * it lacks. Names in angle brackets that are not MiniMessage tags are resolved from the
     * caller's placeholder map.
     */
    private Map<String, String> getDefaultMessages() {
        Map<String, String> defaults = new LinkedHashMap<>();

        defaults.put("no-permission", "<red>You don't have permission to use this command!");
        defaults.put("plugin-enabled", "<green>EasyPlaceholders has been enabled!");
        defaults.put("plugin-disabled", "<green>EasyPlaceholders has been disabled!");
        defaults.put("reload-success", "<green>Configuration reloaded successfully!");
        defaults.put("plugin-header", "<gold>EasyPlaceholders Commands:");
        defaults.put("help-reload", "<yellow>/easyph reload <gray>- Reloads the configuration");
        defaults.put("help-list", "<yellow>/easyph list <gray>- Lists all custom placeholders");
        defaults.put("help-test", "<yellow>/easyph test <placeholder> <gray>- Tests a placeholder with colors");
        defaults.put("help-parse", "<yellow>/easyph parse <placeholder> <gray>- Tests a placeholder (raw output)");
        defaults.put("help-debug", "<yellow>/easyph debug <placeholder> [export] <gray>- Comprehensive debugging analysis");
        defaults.put("help-dump", "<yellow>/easyph dump <gray>- Creates a file with a tree view of all placeholders");
        defaults.put("help-actionbar", "<yellow>/easyph actionbar [message] <gray>- Send actionbar message (empty to cancel)");
        defaults.put("help-builder", "<yellow>/easyph builder <gray>- Open the dialog GUI builder (simple/conditional/chance)");
        defaults.put("download-api-unavailable", "<red>EasyCore API is not available!");
        defaults.put("download-usage", "<red>Usage: /easyph download <config>");
        defaults.put("download-starting", "<yellow>Downloading config '<gold><config></gold>'...");
        defaults.put("download-success", "<green>Config '<gold><config></gold>' downloaded successfully!");
        defaults.put("download-saved", "<gray>The config has been saved to your plugin's data folder.");
        defaults.put("download-reloading", "<yellow>Reloading plugin...");
        defaults.put("download-reload-success", "<green>Plugin reloaded successfully!");
        defaults.put("download-failed", "<red>Failed to download config '<gold><config></gold>'!");
        defaults.put("download-check-api", "<gray>Please check that the config exists on the API.");
        
        defaults.put("files-header", "<gold>EasyPlaceholders Files:");
        defaults.put("file-hover", "<gray>Click to view placeholders in <yellow><file></yellow>");
        defaults.put("folder-hover", "<gray>Click to view contents of <yellow><folder></yellow>");
        defaults.put("placeholder-hover", "<gray>Click to test this placeholder");
        defaults.put("list-total", "<gray>Total: <yellow><total></yellow> placeholders in <yellow><files></yellow> file(s)");
        defaults.put("test-placeholder", "<gold>Placeholder: <yellow><placeholder></yellow>");
        // test-result is the only default using the {result} form, so its value is spliced into
        // the text before parsing.
        defaults.put("test-result", "<gold>Result: {result}");
        defaults.put("test-raw-result", "<gold>Raw Result: <white><result></white>");
        defaults.put("console-header", "<gold>Configured Placeholders:");
        defaults.put("console-file", "<yellow>File: <white><file></white>");
        defaults.put("console-placeholder", "<gray>- <white><placeholder></white>");
        defaults.put("console-total", "<gray>Total: <yellow><total></yellow> placeholders in <yellow><files></yellow> file(s)");
        defaults.put("dump-success", "<green>Placeholder tree has been saved to <yellow><file></yellow>");
        defaults.put("dump-error", "<red>Failed to save placeholder tree. Check console for details.");
        defaults.put("debug-header", "<gold><bold>=== Debug Report ===</bold>");
        defaults.put("debug-subheader", "<gray>Debugging placeholder: <green><placeholder></green>");
        defaults.put("debug-not-found", "<red>❌ ERROR: Placeholder not found!");
        defaults.put("debug-available", "<gray>Available placeholders:");
        defaults.put("debug-more-placeholders", "<gray>  ... and more (use /easyph list to see all)");
        defaults.put("debug-found-in", "<green>✓ Placeholder found in: <yellow><file></yellow>");
        defaults.put("debug-current-output", "<gold>📊 Current Output:");
        defaults.put("debug-performance", "<gold>⚡ Performance:");
        defaults.put("debug-performance-avg", "<white>  Average execution time: <yellow><time>ms</yellow> <gray>(100 runs)");
        defaults.put("debug-end", "<gold><bold>=== End Debug Report ===</bold>");
        defaults.put("debug-export-success", "<green>Debug report has been exported to <yellow><file></yellow>");
        defaults.put("debug-export-error", "<red>Failed to export debug report. Check console for details.");
        defaults.put("debug-structure-header", "<gold>🔧 Structure Analysis:");
        defaults.put("debug-time-based-yes", "<white>  Time-Based: <green>Yes</green> <gray>(timezone: <yellow><timezone></yellow>)");
        defaults.put("debug-time-based-no", "<white>  Time-Based: <gray>No</gray>");
        defaults.put("debug-type-priority", "<white>  Type: <green>Priority-based</green> <gray>(<yellow><count></yellow> conditions)");
        defaults.put("debug-type-simple", "<white>  Type: <green>Simple conditional</green> <gray>(<yellow><count></yellow> condition(s))");
        defaults.put("debug-type-split", "<white>  Type: <green>Split placeholder</green>");
        defaults.put("debug-type-combined", "<white>  Type: <green>Combined placeholder</green>");
        defaults.put("debug-type-chance", "<white>  Type: <green>Random chance</green> <gray>(<yellow><count></yellow> options)");
        defaults.put("debug-type-math", "<white>  Type: <green>Math operation</green>");
        defaults.put("debug-type-unknown", "<white>  Type: <red>Unknown/Invalid structure</red>");
        defaults.put("debug-priority-label", "<white>    Priority <yellow><priority></yellow>: <gray><conditions>");
        defaults.put("debug-condition-item", "<white>      - <gray><condition></gray>");
        defaults.put("debug-output-label", "<white>      Output: <gray><output></gray>");
        defaults.put("debug-splitting", "<white>    Splitting: <gray><key></gray>");
        defaults.put("debug-outputs", "<white>    Outputs: <gray><outputs></gray>");
        defaults.put("debug-combining", "<white>    Combining: <gray><count></gray> placeholder(s)");
        defaults.put("debug-combine-item", "<white>      - <gray><placeholder></gray>");
        defaults.put("debug-chance-item", "<white>    <yellow><chance>%</yellow> chance: <gray><output></gray>");
        defaults.put("debug-operation", "<white>    Operation: <gray><operation></gray>");
        defaults.put("debug-input-placeholders", "<white>    Input placeholders: <gray><count></gray>");
        defaults.put("debug-time-condition-error", "<white>      <red>❌ ERROR: Time-based placeholder missing time_conditions!</red>");
        defaults.put("debug-dependency-header", "<gold>🔗 Dependency Analysis:");
        defaults.put("debug-no-dependencies", "<white>  No external placeholders detected");
        defaults.put("debug-dependencies-found", "<white>  Found <yellow><count></yellow> external placeholder(s):");
        defaults.put("debug-dependency-working", "<white>    <green>✓</green> <gray><placeholder></gray> <white>→</white> <gray><result></gray>");
        defaults.put("debug-dependency-broken", "<white>    <red>❌</red> <gray><placeholder></gray> <white>→</white> <gray><result></gray>");
        defaults.put("edit-usage", "<red>Usage: /easyph edit <placeholder[:priority]> <player|#ALL> <string|math> <content>");
        defaults.put("edit-success", "<green>Placeholder has been edited successfully!");
        defaults.put("edit-invalid-priority", "<red>Invalid priority! Priority must be a number.");
        defaults.put("edit-invalid-type", "<red>Invalid type! Use: string or math.");
        defaults.put("edit-placeholder-not-found", "<red>Placeholder not found!");
        defaults.put("edit-invalid-math", "<red>Invalid math operation format. Use +10, -5, *2, /3, etc.");
        defaults.put("reset-usage", "<red>Usage: /easyph reset <placeholder[:priority]|#ALL> <player|#ALL>");
        defaults.put("reset-success", "<green>Placeholder has been reset successfully.");
        defaults.put("reset-nothing", "<red>Nothing to reset. This placeholder has no customizations.");
        defaults.put("reset-invalid-priority", "<red>Invalid priority! Priority must be a number.");
        defaults.put("reset-placeholder-not-found", "<red>Placeholder not found!");
        defaults.put("actionbar-started", "<green>Actionbar message started!");
        defaults.put("actionbar-cancelled", "<yellow>Actionbar message cancelled!");
        defaults.put("builder-player-only", "<red>This command can only be used by a player.");
        defaults.put("builder-unsupported", "<red>Your server/Paper API does not support dialogs for this build.");
        defaults.put("builder-invalid-name", "<red>Invalid placeholder name. Use only lowercase letters, numbers, \"_\" or \"-\".");
        defaults.put("builder-empty-output", "<red>Output cannot be empty.");
        defaults.put("builder-placeholder-exists", "<red>Placeholder <gold><placeholder></gold> already exists.");
        // The <placeholder><operator><value> names here are tags too. If the caller's map has no
        // such keys, they stay as written in the output.
        defaults.put("builder-invalid-condition", "<red>Invalid condition. Use format: <placeholder><operator><value> (example: %player_health% > 10)");
        defaults.put("builder-self-reference", "<red>Output cannot reference itself (recursive loop protection).");
        // The % signs are literal text around the <placeholder> tag, so placeholder=gold_rank
        // gives %easyph_gold_rank%.
        defaults.put("builder-created", "<green>Created placeholder: <gold>%easyph_<placeholder>%</gold>");
        defaults.put("builder-session-finished", "<green>Builder session finished. Created <gold><count></gold> placeholder(s).");
        defaults.put("builder-save-failed", "<red>Failed to save placeholder: <gray><error></gray>");
        
        defaults.put("system-easycore-required", "<yellow>EasyCore not found. Download command support is disabled (recommended but optional).");
        defaults.put("system-easycore-api-failed", "<red>Failed to get EasyCore API instance!");
        defaults.put("system-easycore-integration", "<green>EasyCore integration enabled! Use /easyph download <config> to download configs.");
        defaults.put("system-easycore-type-error", "<red>EasyCore plugin found but is not the correct type!");
        defaults.put("system-easycore-init-failed", "<red>Failed to initialize EasyCore API:");
        defaults.put("system-settings-updated", "<yellow>Updated settings.yml version from <gold><old></gold> to <gold><new></gold>");
        defaults.put("system-settings-update-failed", "<yellow>Failed to update settings.yml version:");
        // Putting a key that is already in the map replaces its value but keeps the key's first
        // position in iteration order.
        defaults.put("system-settings-updated", "<yellow>Updated settings.yml version from <gold><old></gold> to <gold><new></gold>");
        defaults.put("system-settings-update-failed", "<yellow>Failed to update settings.yml version:");
        defaults.put("system-lang-updated", "<yellow>Updated lang.yml version from <gold><old></gold> to <gold><new></gold>");
        defaults.put("system-lang-update-failed", "<yellow>Failed to update lang.yml version:");
        defaults.put("system-lang-keys-added", "<yellow>Updated lang.yml with missing language keys");
        defaults.put("system-lang-save-failed", "<red>Failed to save updated lang.yml:");
        defaults.put("system-easycore-required", "<yellow>EasyCore not found. Download command support is disabled (recommended but optional).");
        defaults.put("system-easycore-api-failed", "<red>Failed to get EasyCore API instance!");
        defaults.put("system-easycore-integration", "<green>EasyCore integration enabled! Use /easyph download <config> to download configs.");
        defaults.put("system-easycore-type-error", "<red>EasyCore plugin found but is not the correct type!");
        defaults.put("system-easycore-init-failed", "<red>Failed to initialize EasyCore API:");
        defaults.put("system-memory-load-failed", "<red>Failed to load memory data: <gray><error></gray>");
        defaults.put("system-memory-save-failed", "<red>Failed to save memory data: <gray><error></gray>");
        

        return defaults;
    }
    
    // Gets the default symbols map
    private Map<String, String> getDefaultSymbols() {
        // Default symbols are written into the file when missing. indent is plain spaces with no
        // markup, so getSymbol returns it as is.
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("file", "<yellow>📄</yellow>");
        defaults.put("folder", "<gold>📁</gold>");
        defaults.put("placeholder", "<aqua>⚡</aqua>");
        defaults.put("indent", "  ");
        return defaults;
    }
}
