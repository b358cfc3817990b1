/*
 * Round-trips lists of GraveItem through ItemSerializer. The tests check that slots, stacks and an
 * entry built from an empty byte array come back equal and in order, that an empty list maps to
 * and from zero bytes, and that a shortened byte array raises IllegalStateException.
 */
package org.bralevan.axograves.grave.inventory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bralevan.axograves.grave.model.GraveItem;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ItemSerializerTest {

    @Test
    void slotsAndItemsSurviveARoundTripIncludingAnEmptyEntry() {
        // The entry at slot 7 is built from an empty byte array rather than a stack, so it must
        // survive between two real items without shifting their slots.
        List<GraveItem> items = List.of(new GraveItem(3, new ItemStack(Material.DIAMOND, 7)), new GraveItem(7, new byte[0]),
                new GraveItem(40, new ItemStack(Material.SHIELD)));
        List<GraveItem> read = ItemSerializer.deserialize(ItemSerializer.serialize(items));
        assertEquals(items, read);
        assertEquals(new ItemStack(Material.SHIELD), read.get(2).getItemStack());
    }

    @Test
    void noItemsAreStoredAsZeroBytes() {
        assertArrayEquals(new byte[0], ItemSerializer.serialize(List.of()));
        assertTrue(ItemSerializer.deserialize(new byte[0]).isEmpty());
    }

    @Test
    void truncatedDataIsRejected() {
        byte[] bytes = ItemSerializer.serialize(List.of(new GraveItem(1, new ItemStack(Material.DIAMOND))));
        // Cutting off the last two bytes must make the reader fail outright instead of returning a
        // partial list.
        assertThrows(IllegalStateException.class, () -> ItemSerializer.deserialize(Arrays.copyOf(bytes, bytes.length - 2)));
    }
}
