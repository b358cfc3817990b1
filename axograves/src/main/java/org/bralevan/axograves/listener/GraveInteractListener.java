/*
 * Handles main-hand right clicks on an active grave block. It cancels the vanilla interaction,
 * fires a GraveInteractEvent, checks the general permission, then builds an access policy from
 * config and evaluates it for this player and grave. A denial sends either a time-lock message
 * with the remaining time or a private-grave message. An allowed player who is sneaking claims the
 * whole grave at once; otherwise a GraveOpenEvent is fired and the claim menu opens. If either
 * custom event is cancelled, processing stops there.
 */
package org.bralevan.axograves.listener;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axograves.api.event.GraveInteractEvent;
import org.bralevan.axograves.api.event.GraveOpenEvent;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.policy.AccessPolicy;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.menu.GraveClaimMenu;
import org.bralevan.axograves.util.PermissionUtil;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class GraveInteractListener implements Listener {

    private final GraveService graveService;
    private final ConfigManager configManager;
    private final MessageService messageService;
    private final DeathCauseResolver deathCauseResolver;

    public GraveInteractListener(GraveService graveService, ConfigManager configManager, MessageService messageService, DeathCauseResolver deathCauseResolver) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.messageService = messageService;
        this.deathCauseResolver = deathCauseResolver;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks in the air and left clicks are ignored; only right clicks on a block can reach a
        // grave.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (event.getHand() != EquipmentSlot.HAND) {
            return; // Avoid double trigger from Off-Hand interactions
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Returns empty for any block that is not an active grave, leaving the event to other
        // plugins untouched.
        Optional<Grave> optGrave = graveService.getActiveGraveAt(clickedBlock);
        if (optGrave.isEmpty()) {
            return; // Not an active grave block
        }

        // Cancel event to prevent default chest opening
        event.setCancelled(true);

        Player player = event.getPlayer();
        Grave grave = optGrave.get();

        // Call custom interact event if a server is available
        if (Bukkit.getServer() != null) {
            boolean isOwner = grave.isOwner(player.getUniqueId());
            GraveInteractEvent interactEvent = new GraveInteractEvent(player, grave, isOwner);
            Bukkit.getPluginManager().callEvent(interactEvent);

            if (interactEvent.isCancelled()) {
                return;
            }
        }

        // Check global permission
        if (!PermissionUtil.canUseGraves(player)) {
            messageService.sendMessage(player, "general.no-permission");
            return;
        }

        // Check access policy
        boolean ownerOnly = configManager.getConfig().getBoolean("access.owner-only", true);
        boolean lootingEnabled = configManager.getConfig().getBoolean("access.looting.enabled", true);
        long allowAfter = configManager.getConfig().getLong("access.looting.allow-after-seconds", 300L);
        boolean killerCanLoot = configManager.getConfig().getBoolean("access.looting.killer-can-loot", true);
        boolean requirePerm = configManager.getConfig().getBoolean("access.looting.require-permission", true);
        List<String> disabledWorlds = configManager.getConfig().getStringList("access.looting.disabled-worlds");

        AccessPolicy accessPolicy = new AccessPolicy(ownerOnly, lootingEnabled, allowAfter, killerCanLoot, requirePerm, disabledWorlds);
        AccessPolicy.AccessDecision decision = accessPolicy.evaluate(player, grave);

        if (!decision.isAllowed()) {
            // Only a time lock reports how long is left; every other denial status shares the
            // private-grave message.
            if (decision.status() == AccessPolicy.AccessStatus.DENIED_TIME_LOCKED) {
                String timeStr = TimeFormatter.formatSeconds(decision.secondsUntilLootable());
                messageService.sendMessage(player, "grave.access-denied", Map.of(
                        "owner", grave.getOwnerName(),
                        "time", timeStr
                ));
            } else {
                messageService.sendMessage(player, "grave.access-denied-private", Map.of(
                        "owner", grave.getOwnerName()
                ));
            }
            return;
        }

        // Check if player is sneaking -> direct quick-claim all
        if (player.isSneaking()) {
            messageService.sendMessage(player, "grave.claiming");
            graveService.claimGrave(player, grave);
            return;
        }

        // Otherwise, open the claim menu
        if (Bukkit.getServer() != null) {
            GraveOpenEvent openEvent = new GraveOpenEvent(player, grave);
            Bukkit.getPluginManager().callEvent(openEvent);

            if (openEvent.isCancelled()) {
                return;
            }
        }

        // A new menu object is built for each click and bound to this grave.
        new GraveClaimMenu(graveService, configManager, deathCauseResolver, grave).open(player);
    }
}
