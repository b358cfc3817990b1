/*
 * Builds the list of items that go into a grave from a dead player's inventory. collect copies the
 * source items, either every inventory slot or only the event's drops, removes blacklisted ones
 * and subtracts the items the player keeps. It then lays what is left back onto the slot positions
 * it came from and appends anything that matches no slot. consume is the shared step that takes a
 * requested amount out of this working pool.
 */
package org.bralevan.axograves.grave.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bralevan.axograves.filter.DeathFilterService;
import org.bukkit.inventory.ItemStack;

public final class DeathInventoryCollector {
    private DeathInventoryCollector() {
    }

    public static List<ItemStack> collect(List<ItemStack> inventorySlots,
                                          List<ItemStack> eventDrops,
                                          List<ItemStack> itemsToKeep,
                                          boolean captureFullInventory) {
        // Same as the five-argument form, with no item filtering.
        return collect(inventorySlots, eventDrops, itemsToKeep, captureFullInventory, null);
    }

    public static List<ItemStack> collect(List<ItemStack> inventorySlots,
                                          List<ItemStack> eventDrops,
                                          List<ItemStack> itemsToKeep,
                                          boolean captureFullInventory,
                                          DeathFilterService deathFilterService) {
        List<ItemStack> slots = inventorySlots != null ? inventorySlots : List.of();
        // Works on clones, so the amount edits below never touch the caller's stacks.
        List<ItemStack> available = cloneNonEmpty(captureFullInventory ? slots : eventDrops);
        
        if (deathFilterService != null) {
            available.removeIf(deathFilterService::isItemBlacklisted);
        }

        // Kept items are subtracted before slots are filled, e.g. drops of 64 dirt with 10 kept
        // leave 54 dirt in the pool.
        if (itemsToKeep != null) {
            for (ItemStack kept : itemsToKeep) {
                consume(available, kept);
            }
        }

        // Index i of the result matches inventory slot i; slots with nothing captured stay null.
        List<ItemStack> result = new ArrayList<>(slots.size());
        for (int i = 0; i < slots.size(); i++) {
            result.add(null);
        }

        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack inventoryItem = slots.get(slot);
            // Each slot takes up to its own amount from the pool, e.g. a slot holding 64 stone
            // with only 40 in the pool captures 40. The slot's stack is cloned so its meta is kept
            // with the new amount.
            int amount = consume(available, inventoryItem);
            if (amount <= 0 || inventoryItem == null) {
                continue;
            }

            ItemStack captured = inventoryItem.clone();
            captured.setAmount(amount);
            result.set(slot, captured);
        }

        // Leftovers, such as drops not found in any slot, go after the slot positions, so the
        // result can be longer than the slot count.
        for (ItemStack remaining : available) {
            if (isUsable(remaining)) {
                result.add(remaining.clone());
            }
        }
        
        return result;
    }

    private static List<ItemStack> cloneNonEmpty(List<ItemStack> items) {
        List<ItemStack> clones = new ArrayList<>();
        if (items == null) {
            return clones;
        }

        for (ItemStack item : items) {
            if (isUsable(item)) {
                clones.add(item.clone());
            }
        }
        return clones;
    }

    /**
     * Takes up to the requested amount from similar stacks in list order, shrinking or emptying
     * them in place, and returns the total taken, or zero for an unusable request. Emptied entries
     * are nulled during the loop so indices stay stable, then removed at the end.
     */
    private static int consume(List<ItemStack> available, ItemStack requested) {
        if (!isUsable(requested)) {
            return 0;
        }

        int remaining = requested.getAmount();
        int consumed = 0;

        for (int i = 0; i < available.size() && remaining > 0; i++) {
            ItemStack candidate = available.get(i);
            if (!isUsable(candidate) || !candidate.isSimilar(requested)) {
                continue;
            }

            int taken = Math.min(remaining, candidate.getAmount());
            remaining -= taken;
            consumed += taken;

            int candidateRemaining = candidate.getAmount() - taken;
            if (candidateRemaining <= 0) {
                available.set(i, null);
            } else {
                candidate.setAmount(candidateRemaining);
            }
        }

        available.removeIf(item -> item == null || item.getAmount() <= 0);
        return consumed;
    }

    private static boolean isUsable(ItemStack item) {
        return item != null && !item.isEmpty() && item.getAmount() > 0;
    }
}
