/*
 * Copies memory data between a MemoryData object and one YAML file. The file holds a "players"
 * section keyed by player name, each with "placeholders", "priorities" and "math" subsections,
 * plus a "global" section with the same three subsections. load merges the file into the maps of
 * an existing MemoryData and clears nothing first. save rebuilds the whole document from those
 * maps and overwrites the file.
 */
package com.daltavex.easyplaceholders;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlMemoryStorage implements MemoryStorage {

    /**
     * The same file is read by load and rewritten in full by save.
     */
    private final File memoryFile;

    public YamlMemoryStorage(File memoryFile) {
        this.memoryFile = memoryFile;
    }

    @Override
    public String getName() {
        return "file";
    }

    @Override
    public void load(MemoryData data) {
        // A missing file leaves the data untouched, so a first run keeps whatever the maps already
        // hold.
        if (!memoryFile.exists()) {
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(memoryFile);
        ConfigurationSection playerSection = config.getConfigurationSection("players");

        if (playerSection != null) {
            // getKeys(false) lists only direct children, so each key is one player name; blank
            // names are skipped, matching save, which never writes them.
            for (String playerName : playerSection.getKeys(false)) {
                if (playerName == null || playerName.trim().isEmpty()) continue;

                ConfigurationSection playerData = playerSection.getConfigurationSection(playerName);
                if (playerData == null) continue;

                ConfigurationSection placeholders = playerData.getConfigurationSection("placeholders");
                if (placeholders != null) {
                    Map<String, String> playerPlaceholders = new HashMap<>();
                    for (String key : placeholders.getKeys(false)) {
                        playerPlaceholders.put(key, placeholders.getString(key));
                    }
                    // A player whose subsection has no keys gets no map, so an empty map written
                    // by save comes back as an absent entry.
                    if (!playerPlaceholders.isEmpty()) {
                        data.getPlayerPlaceholderOverrides().put(playerName, playerPlaceholders);
                    }
                }

                ConfigurationSection priorities = playerData.getConfigurationSection("priorities");
                if (priorities != null) {
                    Map<String, String> playerPriorities = new HashMap<>();
                    for (String key : priorities.getKeys(false)) {
                        playerPriorities.put(key, priorities.getString(key));
                    }
                    if (!playerPriorities.isEmpty()) {
                        data.getPlayerPriorityOverrides().put(playerName, playerPriorities);
                    }
                }

                ConfigurationSection math = playerData.getConfigurationSection("math");
                if (math != null) {
                    Map<String, Double> playerMath = new HashMap<>();
                    for (String key : math.getKeys(false)) {
                        // getDouble gives 0.0 for a value that is not a number, so a bad entry
                        // loads as zero instead of failing.
                        playerMath.put(key, math.getDouble(key));
                    }
                    if (!playerMath.isEmpty()) {
                        data.getMathMemory().put(playerName, playerMath);
                    }
                }
            }
        }

        ConfigurationSection globalSection = config.getConfigurationSection("global");
        if (globalSection != null) {
            ConfigurationSection placeholders = globalSection.getConfigurationSection("placeholders");
            if (placeholders != null) {
                for (String key : placeholders.getKeys(false)) {
                    // Global entries go straight into the shared maps, so keys already there are
                    // overwritten and other keys are kept.
                    data.getGlobalPlaceholderOverrides().put(key, placeholders.getString(key));
                }
            }

            ConfigurationSection priorities = globalSection.getConfigurationSection("priorities");
            if (priorities != null) {
                for (String key : priorities.getKeys(false)) {
                    data.getGlobalPriorityOverrides().put(key, priorities.getString(key));
                }
            }

            ConfigurationSection math = globalSection.getConfigurationSection("math");
            if (math != null) {
                for (String key : math.getKeys(false)) {
                    data.getGlobalMathMemory().put(key, math.getDouble(key));
                }
            }
        }
    }

    @Override
    public void save(MemoryData data) throws IOException {
        // A fresh document is built on every call, so the file ends up holding exactly what the
        // data holds now, and entries removed from the maps disappear from disk.
        YamlConfiguration config = new YamlConfiguration();

        ConfigurationSection playerSection = config.createSection("players");
        for (Map.Entry<String, Map<String, String>> entry : data.getPlayerPlaceholderOverrides().entrySet()) {
            // Player names are trimmed, so " Steve " is stored under "Steve", and a name that
            // trims to empty is not written.
            String playerKey = cleanKey(entry.getKey());
            if (playerKey.isEmpty()) continue;

            ConfigurationSection playerData = playerSection.createSection(playerKey);
            ConfigurationSection placeholders = playerData.createSection("placeholders");
            for (Map.Entry<String, String> placeholder : entry.getValue().entrySet()) {
                placeholders.set(placeholder.getKey(), placeholder.getValue());
            }
        }

        for (Map.Entry<String, Map<String, String>> entry : data.getPlayerPriorityOverrides().entrySet()) {
            String playerKey = cleanKey(entry.getKey());
            if (playerKey.isEmpty()) continue;

            // The priorities and math loops run after the placeholders loop, so they reuse an
            // existing player section and add a sibling subsection instead of replacing the
            // player's entry.
            ConfigurationSection playerData = playerSection.getConfigurationSection(playerKey);
            if (playerData == null) {
                playerData = playerSection.createSection(playerKey);
            }
            ConfigurationSection priorities = playerData.createSection("priorities");
            for (Map.Entry<String, String> priority : entry.getValue().entrySet()) {
                priorities.set(priority.getKey(), priority.getValue());
            }
        }

        for (Map.Entry<String, Map<String, Double>> entry : data.getMathMemory().entrySet()) {
            String playerKey = cleanKey(entry.getKey());
            if (playerKey.isEmpty()) continue;

            ConfigurationSection playerData = playerSection.getConfigurationSection(playerKey);
            if (playerData == null) {
                playerData = playerSection.createSection(playerKey);
            }
            ConfigurationSection mathSection = playerData.createSection("math");
            for (Map.Entry<String, Double> math : entry.getValue().entrySet()) {
                mathSection.set(math.getKey(), math.getValue());
            }
        }

        // The global section and its three subsections are written even when they are empty, so
        // the file always has this layout.
        ConfigurationSection globalSection = config.createSection("global");
        ConfigurationSection globalPlaceholders = globalSection.createSection("placeholders");
        for (Map.Entry<String, String> entry : data.getGlobalPlaceholderOverrides().entrySet()) {
            globalPlaceholders.set(entry.getKey(), entry.getValue());
        }

        ConfigurationSection globalPriorities = globalSection.createSection("priorities");
        for (Map.Entry<String, String> entry : data.getGlobalPriorityOverrides().entrySet()) {
            globalPriorities.set(entry.getKey(), entry.getValue());
        }

        ConfigurationSection globalMath = globalSection.createSection("math");
        for (Map.Entry<String, Double> entry : data.getGlobalMathMemory().entrySet()) {
            globalMath.set(entry.getKey(), entry.getValue());
        }

        // Nothing reaches disk until this last step, and any IOException from the write goes to
        // the caller.
        config.save(memoryFile);
    }

    private String cleanKey(String key) {
        // A null name becomes "", so the callers' isEmpty check skips it rather than throwing.
        return key != null ? key.trim() : "";
    }
}
