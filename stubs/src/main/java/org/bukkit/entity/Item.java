// Stand-in for the Paper API (not served by any registry we reach): an item lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.ITEM, location);
        this.itemStack = itemStack.clone();
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }
}
