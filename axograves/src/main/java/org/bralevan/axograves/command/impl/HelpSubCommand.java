/*
 * Prints a help listing by walking the root command's registered subcommands, keeping only those
 * the sender may run, and sending one templated entry per subcommand under a header. Each entry is
 * built from the "commands.help.entry" message key, with the subcommand's usage and description
 * filled in as placeholders. Entries appear in the iteration order of the map returned by
 * getSubCommands.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bralevan.axograves.command.AxoGravesCommand;
import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Lists the subcommands the sender may run, each with its usage and description. It is also
 * usable from the console.
 */
public class HelpSubCommand implements SubCommand {
    private final AxoGravesCommand rootCommand;
    private final MessageService messageService;

    public HelpSubCommand(AxoGravesCommand rootCommand, MessageService messageService) {
        this.rootCommand = rootCommand;
        this.messageService = messageService;
    }

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public String getPermission() {
        // A null permission lets anyone run help, and the loop in execute skips the permission
        // check for any subcommand that returns null.
        return null;
    }

    @Override
    public String getDescription() {
        return "Muestra la lista de comandos disponibles.";
    }

    @Override
    public String getUsage() {
        return "/ag help";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The header is sent even when no entries follow it.
        messageService.sendMessageNoPrefix(sender, "commands.help.header");
        // The same permission rule as the root command; player-only subcommands are left out for
        // the console, which could not run them.
        for (SubCommand sub : rootCommand.getSubCommands().values()) {
            if (sub.getPermission() != null && !PermissionUtil.hasSubCommandPermission(sender, sub.getPermission())) {
                continue;
            }
            if (sub.isPlayerOnly() && !(sender instanceof Player)) {
                continue;
            }
            // Map.of rejects null values, so every listed subcommand must return a non-null usage
            // and description.
            messageService.sendMessageNoPrefix(sender, "commands.help.entry", Map.of(
                    "usage", sub.getUsage(),
                    "description", sub.getDescription()
            ));
        }
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Help takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
