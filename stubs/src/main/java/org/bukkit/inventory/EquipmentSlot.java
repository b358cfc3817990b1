// Stand-in for the Paper API (not served by any registry we reach): equipment slots and hands.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND,
    OFF_HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
