// Stand-in for the Paper API (not served by any registry we reach): who runs a command, a player
// or the console. An interface because both a player (an entity) and the console are senders.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
