// Stand-in for Bukkit's CommandSender (see shared/HOST.md): an Adventure Audience with permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
