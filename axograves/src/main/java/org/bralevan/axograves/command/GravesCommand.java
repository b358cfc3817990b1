/*
 * Opens the grave list menu for the /graves command. Only players holding the list permission get
 * through. An admin who passes a name sees that player's active graves, while anyone else sees
 * their own. The chosen list and a title are handed to a GraveListMenu that starts on the first
 * page. Tab completion offers online player names to admins, and only for the first argument.
 */
package org.bralevan.axograves.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

/**
 * Command /graves - Muestra las tumbas activas.
 * Solo accesible por jugadores.
 * Admins pueden usar /graves <jugador> para ver las tumbas de otro jugador.
 */
public class GravesCommand implements BasicCommand {

    private final GraveService graveService;
    private final ConfigManager configManager;
    private final MessageService messageService;
    private final DeathCauseResolver deathCauseResolver;

    public GravesCommand(GraveService graveService, ConfigManager configManager, MessageService messageService, DeathCauseResolver deathCauseResolver) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.messageService = messageService;
        this.deathCauseResolver = deathCauseResolver;
    }

    @Override
    public void execute(CommandSourceStack commandSourceStack, String[] args) {
        CommandSender sender = commandSourceStack.getSender();

        if (!(sender instanceof Player player)) {
            messageService.sendMessage(sender, "general.only-players");
            return;
        }

        // Verificar permisos para listar tumbas
        if (!PermissionUtil.canListGraves(player)) {
            messageService.sendMessage(player, "general.no-permission");
            return;
        }

        List<Grave> graves;
        String title;

        // Admins pueden ver tumbas de otros jugadores
        if (args.length > 0 && PermissionUtil.isAdmin(player)) {
            // Bukkit resolves any name to an OfflinePlayer, so an unknown name gives no error
            // message, only a menu of whatever graves match that UUID.
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            graves = graveService.getActiveGravesForPlayer(target.getUniqueId());
            // The title wraps the target's name in gradient markup tags.
            title = "<gradient:#A855F7:#38BDF8>Tumbas de " + target.getName() + "</gradient>";
        } else {
            graves = graveService.getActiveGravesForPlayer(player.getUniqueId());
            title = "<gradient:#A855F7:#38BDF8>Tus Tumbas Activas</gradient>";
        }

        // 0 is the starting page index, so the menu always opens on its first page.
        GraveListMenu menu = new GraveListMenu(graveService, configManager, deathCauseResolver, graves, 0, title);
        menu.open(player);
    }

    @Override
    public Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
        CommandSender sender = commandSourceStack.getSender();
        if (args.length == 1 && PermissionUtil.isAdmin(sender)) {
            // Names are not filtered by what has been typed so far; every online player is
            // offered.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList();
        }
        return Collections.emptyList();
    }
}
