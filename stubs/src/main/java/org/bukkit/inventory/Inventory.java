// Stand-in for the Paper API (not served by any registry we reach): a fixed number of item slots
// with a holder and a title. Empty slots read as null.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            copy[i] = slots[i] == null ? null : slots[i].clone();
        }
        return copy;
    }

    public void clear() {
        Arrays.fill(slots, null);
    }

    /** The slots {@link #addItem} fills, in order. */
    protected int storageSize() {
        return slots.length;
    }

    /**
     * Tops up similar stacks first, then fills empty slots; what does not fit comes back keyed by
     * the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item == null || item.isEmpty()) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = slots[slot];
                if (current != null && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    int moved = Math.min(remaining, max);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    slots[slot] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
