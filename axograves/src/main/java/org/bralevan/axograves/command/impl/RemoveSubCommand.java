/*
 * Deletes one active grave, named by its full UUID, for any sender including the console. execute
 * checks that the argument is present, parses as a UUID and matches an active grave, stopping with
 * a message at the first failure. The removal itself is asynchronous, and the confirmation is sent
 * only once its future completes. tabComplete lists the ids of all active graves.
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

public class RemoveSubCommand implements SubCommand {
    private final GraveService graveService;
    private final MessageService messageService;

    public RemoveSubCommand(GraveService graveService, MessageService messageService) {
        this.graveService = graveService;
        this.messageService = messageService;
    }

    @Override
    public String getName() {
        return "remove";
    }

    @Override
    public String getPermission() {
        return "axograves.admin.remove";
    }

    @Override
    public String getDescription() {
        return "Eliminar permanentemente una tumba activa.";
    }

    @Override
    public String getUsage() {
        return "/ag remove <id>";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // The usage line is built from getUsage, so changing the usage string also changes
            // this message.
            sender.sendMessage(messageService.parseRaw("<#C084FC>Uso: <#38BDF8>" + getUsage() + "</#38BDF8></#C084FC>", Map.of()));
            return;
        }

        UUID graveId;
        try {
            graveId = UUID.fromString(args[1]);
        } catch (IllegalArgumentException e) {
            messageService.sendMessage(sender, "general.grave-not-found");
            return;
        }

        Optional<Grave> graveOpt = graveService.getActiveGrave(graveId);
        if (graveOpt.isEmpty()) {
            messageService.sendMessage(sender, "general.grave-not-found");
            return;
        }

        Grave grave = graveOpt.get();
        // If the removal future completes exceptionally, thenRun is skipped and no confirmation is
        // sent; the grave object captured before removal still supplies the id and owner for the
        // message.
        graveService.removeGrave(grave).thenRun(() -> {
            messageService.sendMessage(sender, "commands.remove.success", Map.of(
                    "id", grave.getId().toString().substring(0, 8),
                    "owner", grave.getOwnerName()
            ));
        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2) {
            return graveService.getAllActiveGraves().stream()
                    .map(g -> g.getId().toString())
                    .toList();
        }
        return Collections.emptyList();
    }
}
