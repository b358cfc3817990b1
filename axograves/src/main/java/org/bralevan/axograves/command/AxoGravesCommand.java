/*
 * Routes /axograves invocations to subcommand handlers held in a map keyed by lowercased name. The
 * constructor registers eight built-in handlers, giving the help handler this command instance.
 * execute chooses a handler from the first argument, applies the player-only and permission gates,
 * then passes it the full argument array. suggest completes the first argument from permitted
 * handler names and passes later arguments to the chosen handler's tabComplete.
 */
package org.bralevan.axograves.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axograves.command.impl.HelpSubCommand;
import org.bralevan.axograves.command.impl.InfoSubCommand;
import org.bralevan.axograves.command.impl.InspectSubCommand;
import org.bralevan.axograves.command.impl.ListSubCommand;
import org.bralevan.axograves.command.impl.PurgeSubCommand;
import org.bralevan.axograves.command.impl.ReloadSubCommand;
import org.bralevan.axograves.command.impl.RemoveSubCommand;
import org.bralevan.axograves.command.impl.TeleportSubCommand;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.particle.ParticleService;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main command handler for /axograves.
 */
public class AxoGravesCommand implements BasicCommand {

    /**
     * LinkedHashMap keeps registration order, so first-argument completions come out in the order
     * the constructor registers handlers; keys are lowercased and values keep their own names.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();
    private final MessageService messageService;

    public AxoGravesCommand(JavaPlugin plugin,
                            ConfigManager configManager,
                            MessageService messageService,
                            GraveService graveService,
                            GraveRepository repository,
                            DeathCauseResolver deathCauseResolver,
                            ParticleService particleService) {
        this.messageService = messageService;

        // Registrar subcomandos
        registerSubCommand(new HelpSubCommand(this, messageService));
        registerSubCommand(new InfoSubCommand(plugin, graveService, repository, messageService));
        registerSubCommand(new ListSubCommand(graveService, configManager, messageService, deathCauseResolver));
        registerSubCommand(new TeleportSubCommand(graveService, messageService));
        registerSubCommand(new InspectSubCommand(graveService, configManager, messageService, deathCauseResolver));
        registerSubCommand(new RemoveSubCommand(graveService, messageService));
        registerSubCommand(new PurgeSubCommand(repository, graveService, messageService));
        registerSubCommand(new ReloadSubCommand(plugin, configManager, graveService, messageService, particleService));
    }

    /**
     * Registering a second handler whose lowercased name matches an existing key replaces the
     * earlier handler.
     */
    public void registerSubCommand(SubCommand subCommand) {
        subCommands.put(subCommand.getName().toLowerCase(), subCommand);
    }

    /**
     * Read-only view backed by the live map, so handlers registered later are still visible
     * through it.
     */
    public Map<String, SubCommand> getSubCommands() {
        return Collections.unmodifiableMap(subCommands);
    }

    @Override
    public void execute(CommandSourceStack commandSourceStack, String[] args) {
        CommandSender sender = commandSourceStack.getSender();

        // With no arguments, a player with list permission gets the "list" handler; anyone else,
        // or everyone if "list" is not registered, gets "help", and if neither is registered
        // nothing is sent.
        if (args.length == 0) {
            // /axograves → jugadores ejecutan "list", otros ven ayuda
            if (sender instanceof Player && PermissionUtil.canListGraves(sender)) {
                SubCommand listSub = subCommands.get("list");
                if (listSub != null) {
                    // The empty args array is passed through, so the handler sees no subcommand
                    // name.
                    listSub.execute(sender, args);
                    return;
                }
            }
            SubCommand helpSub = subCommands.get("help");
            if (helpSub != null) {
                helpSub.execute(sender, args);
            }
            return;
        }

        // Lowercasing makes lookup case-insensitive: "/axograves ReLoad" yields "reload" and finds
        // the reload handler.
        String subName = args[0].toLowerCase();
        SubCommand subCommand = subCommands.get(subName);

        if (subCommand == null) {
            messageService.sendMessage(sender, "general.unknown-subcommand");
            return;
        }

        // Verificar jugador-only
        if (subCommand.isPlayerOnly() && !(sender instanceof Player)) {
            messageService.sendMessage(sender, "general.only-players");
            return;
        }

        // Verificar permisos por subcomando
        if (subCommand.getPermission() != null) {
            if (!PermissionUtil.hasSubCommandPermission(sender, subCommand.getPermission())) {
                messageService.sendMessage(sender, "general.no-permission");
                return;
            }
        }

        // args is passed unchanged, so args[0] is still the subcommand name, as the SubCommand
        // contract expects.
        subCommand.execute(sender, args);
    }

    @Override
    public List<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        CommandSender sender = commandSourceStack.getSender();

        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> completions = new ArrayList<>();

            // Handlers the sender may not use are skipped, so completions never offer a subcommand
            // that execute would reject for permission.
            for (SubCommand sub : subCommands.values()) {
                // Verificar permisos por subcomando
                if (sub.getPermission() != null && !PermissionUtil.hasSubCommandPermission(sender, sub.getPermission())) {
                    continue;
                }
                if (sub.getName().startsWith(prefix)) {
                    completions.add(sub.getName());
                }
            }

            return completions;
        }

        // For later arguments, an unknown subcommand or a missing permission yields no
        // suggestions.
        if (args.length > 1) {
            SubCommand sub = subCommands.get(args[0].toLowerCase());
            if (sub != null) {
                // Verificar que tiene permiso para usar el subcomando
                if (sub.getPermission() == null || PermissionUtil.hasSubCommandPermission(sender, sub.getPermission())) {
                    return sub.tabComplete(sender, args);
                }
            }
        }

        return Collections.emptyList();
    }
}
