/*
 * Stores a grave id as a string in a persistent data container under the plugin's key, and still
 * reads ids written under the legacy maxgraves namespace.
 */
package org.bralevan.axograves.grave;

import org.bralevan.axograves.AxoGraves;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public record NamespacedKeySet(NamespacedKey graveIdKey, NamespacedKey legacyGraveIdKey) {

    public NamespacedKeySet(AxoGraves plugin) {
        this(new NamespacedKey(plugin, "grave_id"), new NamespacedKey("maxgraves", "grave_id"));
    }

    public String getGraveId(PersistentDataContainer container) {
        // The current key wins; the legacy key is only a fallback, and null comes back when
        // neither is set.
        String currentId = container.get(graveIdKey, PersistentDataType.STRING);
        if (currentId != null) {
            return currentId;
        }
        return container.get(legacyGraveIdKey, PersistentDataType.STRING);
    }

    public void setGraveId(PersistentDataContainer container, String graveId) {
        container.set(graveIdKey, PersistentDataType.STRING, graveId);
    }

}
