// Stand-in for the Paper API (not served by any registry we reach): what owns an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
