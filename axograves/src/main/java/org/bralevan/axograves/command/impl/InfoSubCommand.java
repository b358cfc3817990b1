/*
 * Answers the info subcommand by reporting the plugin version, the number of active graves and the
 * number of graves the repository returns. Nothing is printed until the repository lookup
 * completes. The active count is read from the grave service inside that callback, so both numbers
 * are taken at the moment the lookup finishes but come from different sources.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class InfoSubCommand implements SubCommand {
    private final JavaPlugin plugin;
    private final GraveService graveService;
    private final GraveRepository repository;
    private final MessageService messageService;

    public InfoSubCommand(JavaPlugin plugin, GraveService graveService, GraveRepository repository, MessageService messageService) {
        this.plugin = plugin;
        this.graveService = graveService;
        this.repository = repository;
        this.messageService = messageService;
    }

    @Override
    public String getName() {
        return "info";
    }

    @Override
    public String getPermission() {
        return "axograves.use";
    }

    @Override
    public String getDescription() {
        return "Muestra información y estadísticas del plugin.";
    }

    @Override
    public String getUsage() {
        return "/ag info";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // All four lines are sent from inside the callback, so a lookup that fails or never
        // completes sends nothing, not even the header.
        repository.findAll().thenAccept(allGraves -> {
            int activeCount = graveService.getAllActiveGraves().size();
            int totalCount = allGraves.size();

            messageService.sendMessageNoPrefix(sender, "commands.info.header");
            // Each placeholder value must be a string, which is why the counts below go through
            // String.valueOf before being placed in their maps.
            messageService.sendMessageNoPrefix(sender, "commands.info.version", Map.of("version", plugin.getPluginMeta().getVersion()));
            messageService.sendMessageNoPrefix(sender, "commands.info.active-graves", Map.of("active_count", String.valueOf(activeCount)));
            messageService.sendMessageNoPrefix(sender, "commands.info.total-graves", Map.of("total_count", String.valueOf(totalCount)));

        });
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // The command takes no arguments, so no suggestions are offered.
        return Collections.emptyList();
    }
}
