/*
 * Contract for showing, refreshing and removing the text hologram above a grave.
 */
package org.bralevan.axograves.hologram;

import org.bralevan.axograves.grave.model.Grave;

public interface HologramService {
    void spawnOrUpdateHologram(Grave grave, String translatedCause);

    void removeHologram(Grave grave);

    void removeAll();
}
