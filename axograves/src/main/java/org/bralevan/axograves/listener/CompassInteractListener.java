/*
 * Handles clicks made with a grave compass in hand. At the lowest priority, left clicks with the
 * compass are cancelled outright. Main-hand right clicks check permission, read the grave id
 * stored on the compass, and remove the compass if that grave is no longer active. A player who is
 * not sneaking and is in the grave's world gets the distance and coordinates; sneaking, or being
 * in another world, starts a teleport instead. The teleport path checks ownership, asks the finder
 * for a destination, and uses a shared set of player ids so that each player has at most one
 * teleport in flight; the completion task clears that id.
 */
package org.bralevan.axograves.listener;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axograves.compass.CompassService;
import org.bralevan.axograves.compass.GraveTeleportFinder;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class CompassInteractListener implements Listener {

    private final CompassService compassService;
    private final GraveService graveService;
    private final MessageService messageService;
    private final GraveTeleportFinder teleportFinder;
    private final TaskScheduler scheduler;

    /**
     * A concurrent set, because ids are added in the event handler but removed in the task
     * scheduled from the teleport's completion callback.
     */
    private final Set<UUID> teleportingPlayers = ConcurrentHashMap.newKeySet();

    public CompassInteractListener(CompassService compassService, GraveService graveService, 
                                   MessageService messageService, GraveTeleportFinder teleportFinder, 
                                   TaskScheduler scheduler) {
        this.compassService = compassService;
        this.graveService = graveService;
        this.messageService = messageService;
        this.teleportFinder = teleportFinder;
        this.scheduler = scheduler;
    }

    /**
     * LOWEST priority lets the cancellation and DENY results be in place before listeners at later
     * priorities see the event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onLeftClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        // Only main-hand events whose event item is a grave compass are blocked; all other left
        // clicks pass through untouched.
        if (event.getHand() == EquipmentSlot.HAND && compassService.isGraveCompass(event.getItem())) {
            event.setCancelled(true);
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // The interact event can fire once per hand, so off-hand events are dropped to handle each
        // click once.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();

        if (!compassService.isGraveCompass(item)) {
            return;
        }
        
        // Cancelled before the permission check, so a player without permission still cannot use
        // the compass as a normal item.
        event.setCancelled(true);

        // Check permission
        if (!PermissionUtil.canUseGraves(player)) {
            messageService.sendMessage(player, "general.no-permission");
            return;
        }

        UUID graveId = compassService.getGraveIdFromCompass(item);
        // If the compass carries no readable id, the handler returns silently and the event stays
        // cancelled.
        if (graveId == null) return;

        Optional<Grave> graveOpt = graveService.getActiveGrave(graveId);
        if (graveOpt.isEmpty()) {
            // Grave is claimed or expired! Remove compass from hand
            player.getInventory().setItemInMainHand(null);
            messageService.sendMessage(player, "compass.grave-expired");
            return;
        }

        Grave grave = graveOpt.get();
        Location playerLoc = player.getLocation();
        Location graveLoc = grave.getLocation();

        boolean sameWorld = isSameWorld(playerLoc, graveLoc);

        // Right-click without sneaking in the same world -> show distance and coordinates
        if (!player.isSneaking() && sameWorld) {
            int distance = (int) Math.sqrt(
                    Math.pow(playerLoc.getX() - graveLoc.getX(), 2) +
                    Math.pow(playerLoc.getY() - graveLoc.getY(), 2) +
                    Math.pow(playerLoc.getZ() - graveLoc.getZ(), 2)
            );

            // The grave's world cannot be null here, because isSameWorld returned true only with
            // both worlds set; this matters since Map.of rejects null values.
            messageService.sendMessage(player, "compass.distance", Map.of(
                    "distance", String.valueOf(distance),
                    "world", graveLoc.getWorld().getName(),
                    "x", String.valueOf(graveLoc.getBlockX()),
                    "y", String.valueOf(graveLoc.getBlockY()),
                    "z", String.valueOf(graveLoc.getBlockZ())
            ));
            return;
        }

        // Sneaking OR different world -> try to teleport
        teleportToGrave(player, grave, graveLoc);
    }

    /**
     * Worlds are matched by UID, and a null world on either side counts as a different world.
     */
    private boolean isSameWorld(Location first, Location second) {
        World firstWorld = first.getWorld();
        World secondWorld = second.getWorld();
        return firstWorld != null && secondWorld != null
                && firstWorld.getUID().equals(secondWorld.getUID());
    }

    private void teleportToGrave(Player player, Grave grave, Location graveLocation) {
        // Owner check
        if (!grave.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdminBypass(player)) {
            messageService.sendMessage(player, "compass.not-owner");
            return;
        }

        Optional<Location> destination = teleportFinder.findDestination(graveLocation);
        // An empty result means the finder found no usable spot, and this is reported as unsafe.
        if (destination.isEmpty()) {
            messageService.sendMessage(player, "compass.teleport-unsafe");
            return;
        }

        // add returns false while an earlier teleport for this player is still pending, so
        // repeated clicks are ignored without a message. It runs after all checks, so a check that
        // fails never leaves an id behind.
        if (!teleportingPlayers.add(player.getUniqueId())) {
            return;
        }

        // whenComplete fires for a true result, a false result or an exception. The id is removed
        // first, before the online check, so it is cleared even if the player has left.
        player.teleportAsync(destination.get()).whenComplete((success, error) -> scheduler.runFor(player, () -> {
            teleportingPlayers.remove(player.getUniqueId());
            if (!player.isOnline()) {
                return;
            }
            // A null or false result is treated as a failure, just like an exception.
            if (error != null || !Boolean.TRUE.equals(success)) {
                messageService.sendMessage(player, "compass.teleport-failed");
                return;
            }
            // The message reports the grave's own coordinates, not the destination the finder
            // picked, and uses a fixed fallback text if the world is missing.
            Location loc = grave.getLocation();
            messageService.sendMessage(player, "compass.teleported", Map.of(
                    "world", loc.getWorld() != null ? loc.getWorld().getName() : "desconocido",
                    "x", String.valueOf(loc.getBlockX()),
                    "y", String.valueOf(loc.getBlockY()),
                    "z", String.valueOf(loc.getBlockZ())
            ));
        }));
    }
}
