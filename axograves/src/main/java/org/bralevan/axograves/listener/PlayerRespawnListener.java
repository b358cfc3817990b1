/*
 * Gives a player a compass that points at one of their active graves, both after respawn and after
 * joining. After respawn it polls, because the grave may not be registered yet: each try is
 * scheduled 10 ticks after the previous one, for at most 10 tries. On join a single try runs 20
 * ticks later. Both paths pick the grave through resolveTargetGrave, which prefers the grave
 * stored by the death listener if it is still active and otherwise takes the newest one.
 */
package org.bralevan.axograves.listener;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bralevan.axograves.compass.CompassService;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Entrega la brújula de tumba después del respawn y al entrar al servidor.
 *
 * Tras el respawn se re-intenta entregar la brújula durante varios ticks
 * hasta que la tumba esté disponible.
 */
public class PlayerRespawnListener implements Listener {

    /**
     * 10 tries spaced 10 ticks apart give up after 100 ticks, which is 5 seconds at 20 ticks per
     * second.
     */
    private static final int COMPASS_DELIVERY_ATTEMPTS = 10;
    private static final long COMPASS_DELIVERY_RETRY_TICKS = 10L;

    private final CompassService compassService;
    private final GraveService graveService;
    private final TaskScheduler scheduler;

    public PlayerRespawnListener(CompassService compassService, GraveService graveService, TaskScheduler scheduler) {
        this.compassService = compassService;
        this.graveService = graveService;
        this.scheduler = scheduler;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPostRespawn(PlayerPostRespawnEvent event) {
        Player player = event.getPlayer();
        deliverCompassWhenGraveIsReady(player, COMPASS_DELIVERY_ATTEMPTS);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // A single try 20 ticks after join; the checks inside repeat because the player may have
        // left or lost permission by then.
        scheduler.runForLater(player, () -> {
            if (!player.isOnline()) return;
            if (!PermissionUtil.canUseGraves(player)) return;

            List<Grave> activeGraves = graveService.getActiveGravesForPlayer(player.getUniqueId());
            Grave target = resolveTargetGrave(player, activeGraves);
            if (target != null) {
                compassService.giveGraveCompass(player, target);
            }
        }, 20L);
    }

    private void deliverCompassWhenGraveIsReady(Player player, int attemptsLeft) {
        scheduler.runForLater(player, () -> {
            // A player who is dead again, offline or without permission ends the retry chain
            // without a compass.
            if (!player.isOnline() || player.isDead() || !PermissionUtil.canUseGraves(player)) {
                return;
            }

            List<Grave> activeGraves = graveService.getActiveGravesForPlayer(player.getUniqueId());
            Grave target = resolveTargetGrave(player, activeGraves);
            if (target != null) {
                compassService.giveGraveCompass(player, target);
                return;
            }

            // Example: starting at 10, the tries run with 10, 9, … 1 left; if no grave is found by
            // the try with 1 left, the chain stops.
            if (attemptsLeft > 1) {
                deliverCompassWhenGraveIsReady(player, attemptsLeft - 1);
            }
        }, COMPASS_DELIVERY_RETRY_TICKS);
    }

    private Grave resolveTargetGrave(Player player, List<Grave> activeGraves) {
        if (activeGraves == null || activeGraves.isEmpty()) {
            return null;
        }

        // The preferred grave is used only if it is still in the active list; a stale or missing
        // preference falls through to the newest grave by creation time.
        UUID preferredId = compassService.getPreferredGrave(player.getUniqueId());
        if (preferredId != null) {
            for (Grave g : activeGraves) {
                if (preferredId.equals(g.getId())) {
                    return g;
                }
            }
        }

        return activeGraves.stream().max(Comparator.comparing(Grave::getCreatedAt)).orElse(null);
    }
}
