// Stand-in for the Paper API (not served by any registry we reach): the commands plug-ins register,
// found by label, by alias or as plugin:label.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

public class CommandMap {
    private record Registered(Plugin plugin, String label, String description, BasicCommand command) {
    }

    private final Map<String, Registered> commands = new ConcurrentHashMap<>();

    public void register(Plugin plugin, String label, String description, Collection<String> aliases, BasicCommand command) {
        Registered registered = new Registered(plugin, label, description, command);
        String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (String name : withAliases(label, aliases)) {
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), registered);
            commands.put(namespace + name.toLowerCase(Locale.ROOT), registered);
        }
    }

    private static List<String> withAliases(String label, Collection<String> aliases) {
        List<String> names = new ArrayList<>(List.of(label));
        if (aliases != null) {
            names.addAll(aliases);
        }
        return names;
    }

    public void unregister(Plugin plugin) {
        commands.values().removeIf(registered -> registered.plugin() == plugin);
    }

    public boolean isRegistered(String name) {
        return commands.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without the slash); false when no such command exists. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            // Paper's command map returns false without messaging the sender, while this one also
            // sends the sender an "Unknown or incomplete command" line.
            sender.sendMessage(Component.text("Unknown or incomplete command: " + words[0]));
            return false;
        }
        try {
            // A handler that throws is only logged here and the call still returns true, unlike
            // Bukkit's command map, whose dispatch wraps the error in a CommandException and
            // throws it to the caller.
            registered.command().execute(new CommandSourceStack(sender), Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException exception) {
            registered.plugin().getLogger().log(Level.SEVERE, "Unhandled exception executing '" + line + "'", exception);
        }
        return true;
    }

    /**
     * The suggestions for a partly typed line; a trailing space starts a new, empty argument, as
     * in the chat box.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" +", -1);
        Registered registered = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (words.length == 1) {
            return commands.keySet().stream().filter(name -> name.startsWith(words[0].toLowerCase(Locale.ROOT))).sorted().toList();
        }
        if (registered == null) {
            return List.of();
        }
        return new ArrayList<>(registered.command().suggest(new CommandSourceStack(sender), Arrays.copyOfRange(words, 1, words.length)));
    }
}
