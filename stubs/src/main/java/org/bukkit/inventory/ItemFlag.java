// Stand-in for the Paper API (not served by any registry we reach): item tooltip flags.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES,
    HIDE_ENCHANTS
}
