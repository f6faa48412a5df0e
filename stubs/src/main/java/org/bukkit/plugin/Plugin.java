// Stand-in for Bukkit's Plugin (see shared/HOST.md).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Declares only the members this host uses.
 */
public interface Plugin {
    String getName();

    boolean isEnabled();

    File getDataFolder();

    Server getServer();

    Logger getLogger();

    PluginDescriptionFile getDescription();
}
