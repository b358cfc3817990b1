package org.bralevan.axograves.grave.model;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a single item stored in a grave.
 *
 * <p>Stores the item in serialized byte form.
 * Includes the original slot position for restoring inventory layout.</p>
 */
public class GraveItem {

    /**
     * The slot position in the original inventory.
     */
    private final int originalSlot;

    /**
     * Serialized item data (byte array via Bukkit serialization).
     */
    private final byte[] itemData;

    /**
     * Cached deserialized ItemStack (transient, lazy-loaded).
     */
    private transient ItemStack cachedItemStack;

    /**
     * Create a new grave item from serialized data.
     *
     * @param originalSlot the original inventory slot position
     * @param itemData the serialized item data
     */
    public GraveItem(int originalSlot, byte[] itemData) {
        this.originalSlot = originalSlot;
        // Defensive copy so later edits to the caller's array cannot change stored data; null
        // becomes an empty array, so itemData is never null.
        this.itemData = itemData != null ? itemData.clone() : new byte[0];
    }

    /**
     * Create a new grave item from an ItemStack.
     * The item is immediately serialized for storage.
     *
     * @param originalSlot the original inventory slot position
     * @param itemStack the item to store
     */
    public GraveItem(int originalSlot, ItemStack itemStack) {
        this.originalSlot = originalSlot;

        // Null and air are stored as zero bytes, which makes isEmpty() true and getItemStack()
        // return null.
        if (itemStack == null || itemStack.getType().isAir()) {
            this.cachedItemStack = null;
            this.itemData = new byte[0];
        } else {
            // Clone prevents external modification after serialization
            this.cachedItemStack = itemStack.clone();
            this.itemData = itemStack.serializeAsBytes();
        }
    }

    /**
     * Get the original inventory slot position.
     *
     * @return the slot
     */
    public int getOriginalSlot() {
        return originalSlot;
    }

    /**
     * Get the serialized item data.
     *
     * @return a copy of the serialized data
     */
    public byte[] getItemData() {
        return itemData != null ? itemData.clone() : new byte[0];
    }

    /**
     * Get the deserialized ItemStack.
     * Lazy-loads and caches the ItemStack on first access.
     *
     * @return the item stack, or null if empty or deserialization fails
     */
    public ItemStack getItemStack() {
        // A failed decode leaves the cache null, so every later call tries to deserialize again.
        if (cachedItemStack == null && itemData != null && itemData.length > 0) {
            try {
                cachedItemStack = ItemStack.deserializeBytes(itemData);
            } catch (Exception e) {
                // Item deserialization failed
                cachedItemStack = null;
            }
        }
        // Returns a copy so callers cannot mutate the cached stack shared by later calls.
        return cachedItemStack != null ? cachedItemStack.clone() : null;
    }

    /**
     * Check if this grave item is empty (air or null).
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        if (itemData == null || itemData.length == 0) {
            return true;
        }

        // Bytes that fail to deserialize also count as empty.
        ItemStack stack = getItemStack();
        return stack == null || stack.getType().isAir();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GraveItem graveItem = (GraveItem) o;
        // Equality uses only slot and byte content and ignores the cache, so a freshly decoded
        // item equals its encoded twin.
        return originalSlot == graveItem.originalSlot &&
                Arrays.equals(itemData, graveItem.itemData);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals() compares, keeping the two consistent.
        int result = Objects.hash(originalSlot);
        result = 31 * result + Arrays.hashCode(itemData);
        return result;
    }
}
