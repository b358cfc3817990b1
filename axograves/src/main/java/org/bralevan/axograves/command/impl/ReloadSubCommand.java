/*
 * Reloads the plugin's configuration and services, then reports success to the sender. When the
 * plugin is an AxoGraves instance, the whole reload is delegated to its reloadPlugin. Otherwise
 * the command itself reloads configuration, the grave service and, if present, the particle
 * service, in that order.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;

import org.bralevan.axograves.AxoGraves;
import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.particle.ParticleService;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public class ReloadSubCommand implements SubCommand {
    private final Plugin plugin;
    private final ConfigManager configManager;
    private final GraveService graveService;
    private final MessageService messageService;
    private final ParticleService particleService;

    public ReloadSubCommand(Plugin plugin, ConfigManager configManager, GraveService graveService, MessageService messageService, ParticleService particleService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.graveService = graveService;
        this.messageService = messageService;
        this.particleService = particleService;
    }
    
    /**
     * Builds the command without a plugin, which always sends execute down the manual branch.
     */
    public ReloadSubCommand(ConfigManager configManager, GraveService graveService, MessageService messageService, ParticleService particleService) {
        this(null, configManager, graveService, messageService, particleService);
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public String getPermission() {
        return "axograves.admin.reload";
    }

    @Override
    public String getDescription() {
        return "Recargar todos los archivos de configuración y mensajes.";
    }

    @Override
    public String getUsage() {
        return "/ag reload";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (plugin instanceof AxoGraves axoGraves) {
            axoGraves.reloadPlugin();
        } else {
            // This branch covers a null plugin or one that is not AxoGraves; the particle service
            // may be null and is then skipped.
            configManager.loadConfigurations();
            graveService.reload();
            if (particleService != null) {
                particleService.reload();
            }
        }

        // The success message is sent after either branch returns; an exception thrown during the
        // reload stops it from being sent.
        messageService.sendMessage(sender, "general.reload-success");
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Reload takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
