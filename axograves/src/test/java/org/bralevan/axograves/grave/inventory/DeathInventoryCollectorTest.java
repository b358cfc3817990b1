/*
 * Checks how DeathInventoryCollector.collect builds a grave's slot list from the inventory slots,
 * the items that dropped, the items kept, and a full-capture flag, with an optional filter. Slots
 * keep their positions, each slot holds only what dropped, and drops with no matching slot go at
 * the end. Only the blacklist test needs a server, for the filter.
 */
package org.bralevan.axograves.grave.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.bralevan.axograves.filter.DeathFilterService;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DeathInventoryCollectorTest {

    static ItemStack item(Material type, int amount) {
        return new ItemStack(type, amount);
    }

    static List<ItemStack> slots(ItemStack... items) {
        return Arrays.asList(items);
    }

    @Test
    void itemsKeepTheirSlotsAndKeptItemsAreLeftOutWithoutTouchingTheCallersLists() {
        ItemStack bread = item(Material.BREAD, 5);
        List<ItemStack> inventory = slots(item(Material.DIAMOND_SWORD, 1), null, bread);
        // Drops are a sword and 5 bread and 2 bread are kept, so slot 2 gets 5 - 2 = 3 bread.
        // bread still holds 5 afterwards, so the caller's stack is not changed.
        List<ItemStack> result = DeathInventoryCollector.collect(inventory, List.of(item(Material.DIAMOND_SWORD, 1), bread),
                List.of(item(Material.BREAD, 2)), false);
        assertEquals(slots(item(Material.DIAMOND_SWORD, 1), null, item(Material.BREAD, 3)), result);
        assertEquals(5, bread.getAmount());
    }

    @Test
    void aSlotGetsOnlyWhatDroppedGatheredFromSeveralStacks() {
        // The slot holds 64 arrows but only 8 + 12 = 20 dropped, so the grave gets 20. A null kept
        // list is accepted.
        List<ItemStack> result = DeathInventoryCollector.collect(slots(item(Material.ARROW, 64)),
                List.of(item(Material.ARROW, 8), item(Material.ARROW, 12)), null, false);
        assertEquals(slots(item(Material.ARROW, 20)), result);
    }

    @Test
    void dropsMatchingNoSlotAreAppendedAfterTheSlots() {
        // A diamond with no slot to match is appended after the two empty slots.
        List<ItemStack> result = DeathInventoryCollector.collect(slots(null, null),
                List.of(item(Material.DIAMOND, 2)), List.of(), false);
        assertEquals(slots(null, null, item(Material.DIAMOND, 2)), result);
    }

    @Test
    void fullCaptureReadsTheSlotsInsteadOfTheDrops() {
        // With full capture the slots are read as they are, even though no drops are given.
        List<ItemStack> result = DeathInventoryCollector.collect(slots(null, item(Material.STICK, 3)), List.of(), List.of(), true);
        assertEquals(slots(null, item(Material.STICK, 3)), result);
    }

    @Test
    void blacklistedItemsNeverReachTheGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            // A lower-case material in the blacklist still matches the totem.
            test.plugin.getConfig().loadFromString("blacklisted-items:\n  - material: totem_of_undying\n");
            DeathFilterService filter = test.plugin.getDeathFilterService();
            filter.reload();
            List<ItemStack> result = DeathInventoryCollector.collect(slots(item(Material.TOTEM_OF_UNDYING, 1)),
                    List.of(item(Material.TOTEM_OF_UNDYING, 1)), List.of(), false, filter);
            // The blacklisted totem leaves its slot null, so it neither goes in the grave nor is
            // appended.
            assertEquals(slots((ItemStack) null), result);
        }
    }
}
