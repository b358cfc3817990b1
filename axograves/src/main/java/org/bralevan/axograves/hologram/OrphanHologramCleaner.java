/*
 * Scans a batch of entities and removes each valid text display tagged as a grave hologram whose
 * grave is no longer active, returning how many it removed.
 */
package org.bralevan.axograves.hologram;

import java.util.UUID;

import org.bralevan.axograves.grave.service.GraveService;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

public final class OrphanHologramCleaner {

    private static final NamespacedKey KEY = new NamespacedKey("axograves", "grave_hologram");

    private OrphanHologramCleaner() {
    }

    public static int clean(Entity[] entities, GraveService graves) {
        int removed = 0;
        for (Entity entity : entities) {
            if (entity instanceof TextDisplay display && display.isValid()) {
                String id = display.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
                // Displays without the tag are not grave holograms and are left alone.
                if (id != null) {
                    boolean orphan;
                    try {
                        orphan = graves.getActiveGrave(UUID.fromString(id)).isEmpty();
                    } catch (IllegalArgumentException malformedId) {
                        // A tag that does not parse as a UUID can never match a grave, so the
                        // display counts as orphaned.
                        orphan = true;
                    }
                    if (orphan) {
                        display.remove();
                        removed++;
                    }
                }
            }
        }
        return removed;
    }
}
