/*
 * Handles the plugin's main command: the first argument picks the reload or info subcommand, each
 * gated by its own permission, and anything else gets the usage message. Tab completion offers
 * only the subcommands the sender may use. Every reply is the configured prefix plus a configured
 * message, parsed for color markup.
 */
package org.bralevan.axograves.commands;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bralevan.axograves.AxoGraves;
import org.bralevan.axograves.grave.Grave;
import org.bralevan.axograves.utils.PluginPermissions;
import org.bralevan.axograves.utils.TextColorParser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandRouter implements BasicCommand {

    private final AxoGraves plugin;

    public CommandRouter(AxoGraves plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        dispatch(source.getSender(), args);
    }

    private void dispatch(CommandSender sender, String[] args) {
        // Subcommand names match case-insensitively, and any later arguments are ignored.
        if (args.length > 0 && (args[0].equalsIgnoreCase("reload"))) {
            // Permission is checked before reloading, so a refused sender changes nothing.
            if (!PluginPermissions.canAdmin(sender)) {
                sender.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgNoPermission()));
                return;
            }

            plugin.reloadPluginState();
            sender.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgPluginReload()));
            return;
        }

        if (args.length > 0 && (args[0].equalsIgnoreCase("info"))) {
            if (!PluginPermissions.canInfo(sender)) {
                sender.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgNoPermission()));
                return;
            }

            // Graves are looked up by the player's UUID, so the console and other non-player
            // senders get the players-only message instead.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                List<Grave> graves = plugin.getGraveController().findByOwner(player.getUniqueId());
                // With no graves, a message is sent in place of the menu rather than opening an
                // empty one.
                if (graves.isEmpty()) {
                    player.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgInfoNoGrave()));
                    return;
                }

                // Opens the main menu on its first page, page 0.
                plugin.getMenuController().showMainView(player, 0);
            } else {
                sender.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgOnlyPlayersCommand()));
            }

            return;
        }

        // Reached with no arguments or with an unknown first argument.
        sender.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + plugin.getSettingsProvider().getMsgUsageCommand()));
    }


    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        ArrayList<String> completions = new ArrayList<>();

        // Only the first argument is completed; any later position gets an empty list.
        if (args.length == 1) {
            if (PluginPermissions.canInfo(sender)) {
                completions.add("info");
            }
            if (PluginPermissions.canAdmin(sender)) {
                completions.add("reload");
            }

            return filterSuggestions(completions, args[0]);
        }

        return completions;
    }

    private List<String> filterSuggestions(List<String> completions, String input) {
        List<String> filtered = new ArrayList<>();
        for (String completion : completions) {
            // Case-insensitive prefix match: "RE" keeps "reload", and an empty input keeps every
            // option.
            if (completion.toLowerCase().startsWith(input.toLowerCase())) {
                filtered.add(completion);
            }
        }
        return filtered;
    }
}
