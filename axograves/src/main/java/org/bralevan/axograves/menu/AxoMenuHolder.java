package org.bralevan.axograves.menu;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Holder clásico de inventario personalizado con manejo de eventos de clic, arrastre y cierre.
 */
public interface AxoMenuHolder extends InventoryHolder {
    /**
     * Maneja el evento de clic en el inventario.
     * @param event El evento de clic.
     */
    void handleClick(InventoryClickEvent event);

    /**
     * Maneja el evento de arrastrar ítems en el inventario.
     * @param event El evento de arrastre.
     */
    default void handleDrag(InventoryDragEvent event) {
        // Dragging is cancelled by default so no stack can be spread across menu slots. A menu
        // that should accept drags has to override this method.
        event.setCancelled(true);
    }

    /**
     * Maneja el evento de cerrar el inventario.
     * @param event El evento de cierre.
     */
    default void handleClose(InventoryCloseEvent event) {
        // Por defecto no hace nada
    }
}
