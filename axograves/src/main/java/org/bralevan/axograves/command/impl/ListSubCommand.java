/*
 * Opens the grave list menu for the sending player. It shows either the player's own active graves
 * or, for an admin who names a player, that player's graves. The grave list and the menu title are
 * chosen first, then one GraveListMenu is built starting at page 0 and opened for the sender.
 * tabComplete offers online player names only to admins, matching who may use the second argument.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;

import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.menu.GraveListMenu;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListSubCommand implements SubCommand {
    private final GraveService graveService;
    private final ConfigManager configManager;
    private final MessageService messageService;
    private final DeathCauseResolver deathCauseResolver;

    public ListSubCommand(GraveService graveService, ConfigManager configManager, MessageService messageService, DeathCauseResolver deathCauseResolver) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.messageService = messageService;
        this.deathCauseResolver = deathCauseResolver;
    }

    @Override
    public String getName() {
        return "list";
    }

    @Override
    public String getPermission() {
        return "axograves.command.list";
    }

    @Override
    public String getDescription() {
        return "Muestra el menú interactivo con tus tumbas activas.";
    }

    @Override
    public String getUsage() {
        return "/ag list [jugador]";
    }

    @Override
    public boolean isPlayerOnly() {
        return true;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        Player player = (Player) sender;

        List<Grave> graves;
        String title;

        // A non-admin who supplies a name is not refused; the argument is ignored and their own
        // graves are listed.
        if (args.length > 1 && PermissionUtil.isAdmin(player)) {
            // Looking up by name lets an admin target players who are offline; the UUID of the
            // returned player is what getActiveGravesForPlayer takes.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            graves = graveService.getActiveGravesForPlayer(target.getUniqueId());
            title = "<gradient:#A855F7:#38BDF8>Tumbas de " + target.getName() + "</gradient>";
        } else {
            graves = graveService.getActiveGravesForPlayer(player.getUniqueId());
            title = "<gradient:#A855F7:#38BDF8>Tus Tumbas Activas</gradient>";
        }

        // The list is passed as built here, and the menu opens on its first page, index 0.
        new GraveListMenu(graveService, configManager, deathCauseResolver, graves, 0, title).open(player);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2 && PermissionUtil.isAdmin(sender)) {
            // Only online names are suggested, although execute also accepts the names of offline
            // players.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList();
        }
        return Collections.emptyList();
    }
}
