/*
 * Checks how InventoryReconciler.reconcile moves a grave's items back into a player's inventory
 * and when it gives the stored experience. reconcile takes the player, the grave and a percentage,
 * changes the grave's items and experience, and returns a ReconcileResult. Each test gets a fresh
 * server and player, since the tests fill the inventory.
 */
package org.bralevan.axograves.grave.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.support.TestServer;
import org.bralevan.axograves.util.ExpUtils;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InventoryReconcilerTest {
    TestServer test;
    Player player;
    PlayerInventory inventory;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start();
        player = test.server.join("Steve", false);
        inventory = player.getInventory();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Builds a grave for the joined player at the player's location. The null fields do not matter
     * here; the items and stored experience are what reconcile reads.
     */
    Grave grave(int experience, GraveItem... items) {
        return new Grave(UUID.randomUUID(), player.getUniqueId(), "Steve", player.getLocation(), null, null, null,
                List.of(items), experience, null);
    }

    @Test
    void itemsReturnToTheirOriginalStorageArmourAndOffHandSlots() {
        // Slot 5 is storage, 39 the helmet and 40 the off-hand in the player inventory's
        // numbering, and each item lands back there.
        Grave grave = grave(0, new GraveItem(5, new ItemStack(Material.DIAMOND, 3)),
                new GraveItem(39, new ItemStack(Material.IRON_HELMET)), new GraveItem(40, new ItemStack(Material.SHIELD)));
        assertTrue(new InventoryReconciler().reconcile(player, grave, 100).fullyClaimed());
        assertEquals(new ItemStack(Material.DIAMOND, 3), inventory.getItem(5));
        assertEquals(Material.IRON_HELMET, inventory.getHelmet().getType());
        assertEquals(Material.SHIELD, inventory.getItemInOffHand().getType());
    }

    @Test
    void anOccupiedOriginalSlotSendsTheItemToAFreeSlot() {
        // Slot 0 already holds stone, so the diamond goes to the first free slot, 1.
        inventory.setItem(0, new ItemStack(Material.STONE));
        new InventoryReconciler().reconcile(player, grave(0, new GraveItem(0, new ItemStack(Material.DIAMOND))), 100);
        assertEquals(Material.STONE, inventory.getItem(0).getType());
        assertEquals(Material.DIAMOND, inventory.getItem(1).getType());
    }

    @Test
    void aTemporaryGraveCompassMakesWayForTheOriginalItem() {
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();
        // The compass is marked with is_grave_compass under the other namespace. The test expects
        // the reconciler to treat it as a temporary grave compass and move it aside.
        meta.getPersistentDataContainer().set(new NamespacedKey("other", "is_grave_compass"), PersistentDataType.BYTE, (byte) 1);
        compass.setItemMeta(meta);
        inventory.setItem(0, compass);
        new InventoryReconciler().reconcile(player, grave(0, new GraveItem(0, new ItemStack(Material.DIAMOND))), 100);
        assertEquals(Material.DIAMOND, inventory.getItem(0).getType());
        // The diamond takes slot 0 back and the compass moves to the next free slot.
        assertEquals(compass, inventory.getItem(1));
    }

    @Test
    void onlyTheOverflowStaysInTheGraveAndExperienceWaits() {
        // Slots 0 to 34 hold swords and slot 35 holds 60 diamonds, so only 4 more diamonds fit
        // anywhere.
        for (int slot = 0; slot < 35; slot++) {
            inventory.setItem(slot, new ItemStack(Material.DIAMOND_SWORD));
        }
        inventory.setItem(35, new ItemStack(Material.DIAMOND, 60));
        Grave grave = grave(100, new GraveItem(3, new ItemStack(Material.DIAMOND, 10)));
        InventoryReconciler.ReconcileResult result = new InventoryReconciler().reconcile(player, grave, 100);
        assertFalse(result.fullyClaimed());
        // Of 10 diamonds 4 top slot 35 up to 64, and the other 6 stay in the grave under slot 3.
        // The claim is not full, so no experience is given and all 100 stays stored.
        assertEquals(List.of(new GraveItem(3, new ItemStack(Material.DIAMOND, 6))), grave.getItems());
        assertEquals(64, inventory.getItem(35).getAmount());
        assertEquals(0, result.restoredExperience());
        assertEquals(100, grave.getStoredExperience());
    }

    @Test
    void experienceIsGivenByThePercentageOnceEverythingFitsAndThenCleared() {
        Grave grave = grave(100, new GraveItem(0, new ItemStack(Material.DIAMOND)));
        // Everything fits, so 100 stored points at 50 percent gives 50. The grave's experience and
        // items are then cleared.
        assertEquals(50, new InventoryReconciler().reconcile(player, grave, 50).restoredExperience());
        assertEquals(50, ExpUtils.getTotalExperience(player));
        assertEquals(0, grave.getStoredExperience());
        assertTrue(grave.getItems().isEmpty());
    }
}
