/*
 * Lets a player open the inspection menu for one active grave chosen by its full UUID. execute
 * checks the argument in order: it must be present, it must parse as a UUID, and it must match one
 * of the service's active graves. It stops with a message at the first failure. Only a found grave
 * produces the success line and opens GraveInspectMenu. tabComplete fills the id argument with the
 * ids of all active graves, so a suggested value is exactly what getActiveGrave expects.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.menu.GraveInspectMenu;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class InspectSubCommand implements SubCommand {
    private final GraveService graveService;
    private final ConfigManager configManager;
    private final MessageService messageService;
    private final DeathCauseResolver deathCauseResolver;

    public InspectSubCommand(GraveService graveService, ConfigManager configManager, MessageService messageService, DeathCauseResolver deathCauseResolver) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.messageService = messageService;
        this.deathCauseResolver = deathCauseResolver;
    }

    @Override
    public String getName() {
        return "inspect";
    }

    @Override
    public String getPermission() {
        return "axograves.admin.inspect";
    }

    @Override
    public String getDescription() {
        return "Inspeccionar los ítems y datos de una tumba activa.";
    }

    @Override
    public String getUsage() {
        return "/ag inspect <id>";
    }

    @Override
    public boolean isPlayerOnly() {
        return true;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast assumes a player sender, as isPlayerOnly declares; args[0] is the subcommand
        // name and args[1] the grave id.
        Player player = (Player) sender;
        if (args.length < 2) {
            player.sendMessage(messageService.parseRaw("<#C084FC>Uso: <#38BDF8>" + getUsage() + "</#38BDF8></#C084FC>", Map.of()));
            return;
        }

        UUID graveId;
        try {
            graveId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException e) {
            messageService.sendMessage(player, "general.grave-not-found");
            return;
        }

        Optional<Grave> graveOpt = graveService.getActiveGrave(graveId);
        if (graveOpt.isEmpty()) {
            messageService.sendMessage(player, "general.grave-not-found");
            return;
        }

        Grave grave = graveOpt.get();
        // The id placeholder shows only the first eight characters of the UUID, e.g.
        // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567.
        messageService.sendMessage(player, "commands.inspect.success", Map.of(
                "id", grave.getId().toString().substring(0, 8),
                "owner", grave.getOwnerName()
        ));

        new GraveInspectMenu(graveService, configManager, deathCauseResolver, grave).open(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Suggestions are full UUID strings because execute parses the whole argument; the
        // shortened form shown in messages would not parse.
        if (args.length == 2) {
            return graveService.getAllActiveGraves().stream()
                    .map(g -> g.getId().toString())
                    .toList();
        }
        return Collections.emptyList();
    }
}
