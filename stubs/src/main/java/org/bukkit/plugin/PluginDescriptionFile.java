// Stand-in for Bukkit's plugin.yml description (see shared/HOST.md): name, main, version and commands.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A missing name or main throws IllegalArgumentException here, where Bukkit throws
 * InvalidDescriptionException.
 */
public class PluginDescriptionFile {
    /** A plugin.yml command: its aliases and usage line. */
    public record CommandInfo(List<String> aliases, String usage) {
    }

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, CommandInfo> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public PluginDescriptionFile(Reader pluginYml) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(pluginYml);
        this.name = yml.getString("name");
        this.main = yml.getString("main");
        // A missing version becomes an empty string here, whereas Bukkit rejects the plugin.yml.
        this.version = yml.getString("version", "");
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                List<String> aliases = new ArrayList<>(section.getStringList(command + ".aliases"));
                if (section.get(command + ".aliases") instanceof String alias) {
                    aliases.add(alias);
                }
                commands.put(command, new CommandInfo(aliases, section.getString(command + ".usage")));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, CommandInfo> getCommands() {
        return commands;
    }
}
