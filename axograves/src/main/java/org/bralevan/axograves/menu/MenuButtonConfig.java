/*
 * Holds one menu button's settings; a disabled instance uses slot -1, air and empty text, and
 * MenuController's enabled and slot checks skip such a button.
 */
package org.bralevan.axograves.menu;

import java.util.List;

import org.bukkit.Material;

/**
 * Immutable configuration for a configurable menu button.
 */
public record MenuButtonConfig(boolean enabled, int slot, Material material, String name, List<String> lore) {

    public static MenuButtonConfig disabled() {
        return new MenuButtonConfig(false, -1, Material.AIR, "", List.of());
    }
}
