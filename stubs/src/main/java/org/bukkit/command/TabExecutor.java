// Stand-in for Bukkit's TabExecutor (see shared/HOST.md).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
