package org.bralevan.axograves.listener;

import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.marker.GraveMarkerService;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Keeps grave blocks standing: players cannot break them and explosions leave them out.
 */
public class GraveProtectionListener implements Listener {

    private final GraveMarkerService markerService;
    private final MessageService messageService;

    public GraveProtectionListener(GraveMarkerService markerService, MessageService messageService) {
        this.markerService = markerService;
        this.messageService = messageService;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!markerService.isGraveBlock(event.getBlock())) {
            return;
        }
        // Graves are claimed through their menu, never by breaking the block.
        event.setCancelled(true);
        messageService.sendMessage(event.getPlayer(), "grave.protected");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Only the grave blocks are taken out of the list; the rest of the explosion goes ahead.
        event.blockList().removeIf(markerService::isGraveBlock);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(markerService::isGraveBlock);
    }
}
