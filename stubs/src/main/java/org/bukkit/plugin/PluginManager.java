// Stand-in for Bukkit's PluginManager (see shared/HOST.md).
package org.bukkit.plugin;

public interface PluginManager {
    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);
}
