// Stand-in for Bukkit's JavaPlugin (see shared/HOST.md). The host calls init once after
// construction, then setEnabled.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * init must run first: it wires server, description, folder and jar loader, builds a logger
 * prefixing each message with the plug-in name, and makes one PluginCommand per plugin.yml
 * command.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader jar;
    private boolean enabled;
    private Logger logger;
    private ComponentLogger componentLogger;
    private FileConfiguration config;
    private final List<PluginCommand> commands = new ArrayList<>();

    /** jar is the loader of the plug-in's own jar or folder, or null for a built-in plug-in. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader jar) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.jar = jar;
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger(""));
        this.componentLogger = ComponentLogger.logger(description.getName());
        description.getCommands().forEach((name, info) ->
                commands.add(new PluginCommand(name, info.aliases(), info.usage(), this)));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final ComponentLogger getComponentLogger() {
        return componentLogger;
    }

    public final List<PluginCommand> getCommands() {
        return commands;
    }

    /** The plugin.yml command of that name, else null. */
    public final PluginCommand getCommand(String name) {
        return commands.stream().filter(command -> command.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** A file from the plug-in's own jar, or null where it has none. */
    public final InputStream getResource(String name) {
        URL url = jar == null ? null : jar.findResource(name);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public final void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in's jar has no " + name);
            }
            // An existing file without replace is skipped silently here, whereas Bukkit logs a
            // warning that it already exists.
            if (replace || !target.exists()) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            logger.severe("Could not save " + name + ": " + e.getMessage());
        }
    }

    public final void reloadConfig() {
        // Only the data folder's config.yml is read; Bukkit also sets the jar's config.yml as
        // defaults, which this stub does not.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
