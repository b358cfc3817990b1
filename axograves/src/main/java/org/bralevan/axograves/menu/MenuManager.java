package org.bralevan.axograves.menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Hands inventory events to the open menu. Only views whose top inventory holder is an
 * AxoMenuHolder are routed; every other inventory is left alone.
 */
public class MenuManager implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AxoMenuHolder holder) {
            holder.handleClick(event);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AxoMenuHolder holder) {
            holder.handleDrag(event);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof AxoMenuHolder holder) {
            holder.handleClose(event);
        }
    }
}
