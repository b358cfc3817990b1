// Stand-in for the Paper API (not served by any registry we reach): a player's 41 slots: 0-35
// storage (0-8 the hotbar), 36-39 boots, leggings, chestplate, helmet, and 40 the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(getContents(), 0, 36);
    }

    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < 36; i++) {
            setItem(i, items != null && i < items.length ? items[i] : null);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(36 + i, items != null && i < items.length ? items[i] : null);
        }
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Hotbar slot out of range: " + slot);
        }
        heldItemSlot = slot;
    }
}
