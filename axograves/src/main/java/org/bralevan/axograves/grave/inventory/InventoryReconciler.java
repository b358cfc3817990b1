/*
 * Moves a grave's stored items back into a player's inventory when the grave is claimed. A first
 * pass puts each item into its original slot if that slot is free, or swaps out a temporary grave
 * compass there. Items that could not go back get a second pass that adds them wherever the
 * inventory has room. Whatever still does not fit is written back to the grave, and the stored
 * experience is paid out only once nothing remains.
 */
package org.bralevan.axograves.grave.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.util.ExpUtils;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryReconciler {

    /**
     * restoredItems holds grave entries placed in full; remainingItems holds the amounts that are
     * still in the grave.
     */
    public record ReconcileResult(
            List<GraveItem> restoredItems,
            List<GraveItem> remainingItems,
            int restoredExperience,
            boolean fullyClaimed
    ) {}

    /**
     * Changes both the player's inventory and the grave; recoveryPercentage is passed unchanged to
     * ExpUtils. A null player or grave returns an empty, not fully claimed result and changes
     * nothing.
     */
    public ReconcileResult reconcile(Player player, Grave grave, double recoveryPercentage) {
        if (player == null || grave == null) {
            return new ReconcileResult(List.of(), List.of(), 0, false);
        }

        PlayerInventory inv = player.getInventory();
        List<GraveItem> allItems = grave.getItems();
        List<GraveItem> restored = new ArrayList<>();
        List<GraveItem> unplaced = new ArrayList<>();

        for (GraveItem item : allItems) {
            // Empty or air entries are skipped, so they are not kept in the grave afterwards.
            if (item.isEmpty()) {
                continue;
            }

            ItemStack stack = item.getItemStack();
            if (isAir(stack)) {
                continue;
            }

            int slot = item.getOriginalSlot();
            boolean placed = false;

            // Try to place in exact slot first
            if (slot == 39 && isAir(inv.getHelmet())) {
                inv.setHelmet(stack);
                placed = true;
            } else if (slot == 38 && isAir(inv.getChestplate())) {
                inv.setChestplate(stack);
                placed = true;
            } else if (slot == 37 && isAir(inv.getLeggings())) {
                inv.setLeggings(stack);
                placed = true;
            } else if (slot == 36 && isAir(inv.getBoots())) {
                inv.setBoots(stack);
                placed = true;
            } else if (slot == 40 && isAir(inv.getItemInOffHand())) {
                inv.setItemInOffHand(stack);
                placed = true;
            } else if (slot >= 0 && slot < 36) {
                ItemStack current = inv.getItem(slot);
                if (isAir(current)) {
                    inv.setItem(slot, stack);
                    placed = true;
                } else if (isTemporaryGraveCompass(current)) {
                    // The item takes the slot first, so the compass cannot be put back into it.
                    inv.setItem(slot, stack);
                    // If the compass fits elsewhere it stays in the inventory; otherwise it goes
                    // back into the slot and the grave item is left for the second pass.
                    HashMap<Integer, ItemStack> overflow = inv.addItem(current);
                    if (overflow.isEmpty()) {
                        placed = true;
                    } else {
                        inv.setItem(slot, current); // Restore temp compass
                    }
                }
            }

            if (placed) {
                restored.add(item);
            } else {
                unplaced.add(item);
            }
        }

        // Try to add unplaced items to any available slots
        List<GraveItem> remaining = new ArrayList<>();
        for (GraveItem item : unplaced) {
            ItemStack stack = item.getItemStack();
            if (isAir(stack)) {
                continue;
            }

            // addItem merges into partial stacks and returns what did not fit, so a stack can be
            // split, e.g. 64 arrows with room for 20 leaves 44 in the grave under the same
            // original slot, and that entry is not counted as restored.
            HashMap<Integer, ItemStack> overflow = inv.addItem(stack);
            if (overflow.isEmpty()) {
                restored.add(item);
            } else {
                // Item doesn't fit, keep in grave
                for (ItemStack remainingStack : overflow.values()) {
                    if (!isAir(remainingStack)) {
                        remaining.add(new GraveItem(item.getOriginalSlot(), remainingStack));
                    }
                }
            }
        }

        // Restore experience if all items are claimed
        int restoredExp = 0;
        // Experience is held back while any item stays in the grave, so a partial claim keeps it
        // for later. Once paid, the stored amount is zeroed so it cannot be claimed twice.
        if (remaining.isEmpty() && grave.getStoredExperience() > 0) {
            restoredExp = ExpUtils.calculateRecoveredExp(
                    grave.getStoredExperience(),
                    recoveryPercentage
            );
            if (restoredExp > 0) {
                ExpUtils.addExperience(player, restoredExp);
            }
            grave.setStoredExperience(0);
        }

        // Update grave with remaining items
        grave.setItems(remaining);

        // Grave is fully claimed if no items remain
        boolean fullyClaimed = remaining.isEmpty();

        return new ReconcileResult(restored, remaining, restoredExp, fullyClaimed);
    }

    /**
     * Matches any persistent data key whose key part is is_grave_compass, regardless of its
     * namespace or value.
     */
    private boolean isTemporaryGraveCompass(ItemStack item) {
        if (isAir(item) || !item.hasItemMeta()) {
            return false;
        }
        var meta = item.getItemMeta();
        var pdc = meta.getPersistentDataContainer();
        for (NamespacedKey key : pdc.getKeys()) {
            if ("is_grave_compass".equals(key.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null counts as air, as do the three air materials.
     */
    public static boolean isAir(ItemStack item) {
        if (item == null) {
            return true;
        }
        final Material type = item.getType();
        return type == null
                || type == Material.AIR
                || type == Material.CAVE_AIR
                || type == Material.VOID_AIR;
    }
}
