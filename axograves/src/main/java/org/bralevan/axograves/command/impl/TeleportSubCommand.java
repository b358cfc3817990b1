/*
 * Teleports a player to an active grave named by its full UUID. execute checks the id argument the
 * same way as the other id-based commands, then teleports asynchronously. The success message is
 * sent only when the teleport reports success. tabComplete offers the ids of all active graves for
 * the second argument.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportSubCommand implements SubCommand {
    private final GraveService graveService;
    private final MessageService messageService;

    public TeleportSubCommand(GraveService graveService, MessageService messageService) {
        this.graveService = graveService;
        this.messageService = messageService;
    }

    @Override
    public String getName() {
        return "tp";
    }

    @Override
    public String getPermission() {
        return "axograves.admin.teleport";
    }

    @Override
    public String getDescription() {
        return "Teletransportarse a una tumba activa.";
    }

    @Override
    public String getUsage() {
        return "/ag tp <id>";
    }

    @Override
    public boolean isPlayerOnly() {
        return true;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast assumes a player sender, as isPlayerOnly declares.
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
        // The location is cloned because Location.add changes the object it is called on, so the
        // grave's own Location is left as it was. Adding 0.5 on x and z targets the block centre,
        // e.g. (10, 64, -3) becomes (10.5, 64, -2.5).
        player.teleportAsync(grave.getLocation().clone().add(0.5, 0, 0.5)).thenAccept(success -> {
            // A failed teleport sends nothing to the player.
            if (success) {
                messageService.sendMessage(player, "commands.tp.success", Map.of(
                        "id", grave.getId().toString().substring(0, 8),
                        "owner", grave.getOwnerName()
                ));
            }
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Full UUIDs are suggested because execute parses the whole argument.
        if (args.length == 2) {
            return graveService.getAllActiveGraves().stream()
                    .map(g -> g.getId().toString())
                    .toList();
        }
        return Collections.emptyList();
    }
}
