/*
 * Keeps each player's chosen time zone, keyed by player name, in an in-memory map mirrored to
 * player_timezones.yml in the plugin folder. The constructor loads the file once. Every set or
 * remove updates the map and the YAML together and saves at once, logging rather than throwing
 * when the write fails.
 */
package com.daltavex.easyplaceholders;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerTimezoneManager {
    private final EasyPlaceholders plugin;
    private final File timezoneFile;
    private YamlConfiguration timezoneConfig;
    private final Map<String, ZoneId> playerTimezones;

    public PlayerTimezoneManager(EasyPlaceholders plugin) {
        this.plugin = plugin;
        this.timezoneFile = new File(plugin.getDataFolder(), "player_timezones.yml");
        this.playerTimezones = new HashMap<>();
        loadPlayerTimezones();
    }

    private void loadPlayerTimezones() {
        // A missing file is created empty; if that fails, loading stops before the YAML is read.
        if (!timezoneFile.exists()) {
            try {
                timezoneFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player_timezones.yml: " + e.getMessage());
                return;
            }
        }
        timezoneConfig = YamlConfiguration.loadConfiguration(timezoneFile);
        
        // Top-level keys are player names. Entries whose zone id does not parse are logged and
        // left out of the map, but they stay in the file.
        for (String playerName : timezoneConfig.getKeys(false)) {
            String timezone = timezoneConfig.getString(playerName);
            if (timezone != null) {
                try {
                    playerTimezones.put(playerName, ZoneId.of(timezone));
                } catch (Exception e) {
                    plugin.getLogger().warning("Invalid timezone for player " + playerName + ": " + timezone);
                }
            }
        }
    }

    public boolean setPlayerTimezone(Player player, String timezone) {
        try {
            // Parsing comes first, so an unknown id throws before the map or the file changes, and
            // the method returns false.
            ZoneId zoneId = ZoneId.of(timezone);
            playerTimezones.put(player.getName(), zoneId);
            timezoneConfig.set(player.getName(), timezone);
            saveConfig();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public ZoneId getPlayerTimezone(Player player) {
        // Returns null for a player with no stored zone.
        return playerTimezones.get(player.getName());
    }

    public void removePlayerTimezone(Player player) {
        playerTimezones.remove(player.getName());
        timezoneConfig.set(player.getName(), null);
        saveConfig();
    }

    private void saveConfig() {
        try {
            timezoneConfig.save(timezoneFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player_timezones.yml: " + e.getMessage());
        }
    }

    public List<String> getAvailableTimezones() {
        // Builds a new list on each call, in the unspecified order of the JDK's zone id set.
        return new ArrayList<>(ZoneId.getAvailableZoneIds());
    }
}
