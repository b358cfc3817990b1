// Stand-in for the Paper API (not served by any registry we reach): who runs a command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public class CommandSourceStack {
    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
