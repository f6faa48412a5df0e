// Stand-in for Bukkit's BukkitTask (see shared/HOST.md).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
