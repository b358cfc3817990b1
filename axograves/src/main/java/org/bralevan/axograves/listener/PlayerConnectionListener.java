package org.bralevan.axograves.listener;

import org.bralevan.axograves.menu.AxoMenuHolder;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Listener handling player disconnection.
 * Closes open AxoGraves menus when a player quits.
 */
public class PlayerConnectionListener implements Listener {

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Close any open AxoGraves menu for the quitting player
        Inventory topInv = player.getOpenInventory().getTopInventory();
        // Only menus whose top inventory holder is an AxoMenuHolder are closed; other open
        // inventories are left alone.
        if (topInv.getHolder() instanceof AxoMenuHolder) {
            player.closeInventory();
        }
    }
}
