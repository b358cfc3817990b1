/*
 * Marker kinds for a grave, each bound to a block material; only HEAD supports effects.
 */
package org.bralevan.axograves.grave;

import java.util.Locale;

import org.bukkit.Material;

public enum MarkerVariant {
    HEAD(Material.PLAYER_HEAD),
    CHEST(Material.CHEST);

    private final Material material;

    MarkerVariant(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public boolean supportsEffects() {
        return this == HEAD;
    }

    /**
     * Null, blank or unknown names fall back to HEAD; names are trimmed and case-insensitive, so "
     * chest " gives CHEST.
     */
    public static MarkerVariant parse(String configuredType) {
        if (configuredType == null || configuredType.isBlank()) {
            return HEAD;
        }

        try {
            return MarkerVariant.valueOf(configuredType.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return HEAD;
        }
    }
}
