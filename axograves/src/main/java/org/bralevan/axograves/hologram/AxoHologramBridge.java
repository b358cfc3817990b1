/*
 * Thin wrapper over the AxoHologram API that creates or moves a hologram by string id, styles and
 * shows it, or deletes it by id. Construction throws when the API is absent, so callers can treat
 * a failed constructor as the library not being available.
 */
package org.bralevan.axograves.hologram;

import java.util.List;

import org.bralevan.axohologram.api.AxoHologramAPI;
import org.bralevan.axohologram.api.AxoHologramProvider;
import org.bralevan.axohologram.api.hologram.Hologram;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

final class AxoHologramBridge {

    private final AxoHologramAPI api;

    AxoHologramBridge() {
        if (!AxoHologramProvider.isAvailable()) {
            throw new IllegalStateException("AxoHologram is not available");
        }
        this.api = AxoHologramProvider.get();
    }

    void spawnOrUpdate(String id, Location location, List<String> lines) {
        Hologram hologram = api.getHologram(id).orElse(null);
        if (hologram == null) {
            hologram = api.createHologram(id, location, lines, false);
        } else {
            hologram.setLocation(location, false);
            api.updateLines(hologram, lines);
        }

        // Styling is reapplied on both the create and the update path, so an existing hologram
        // also ends up non-persistent, centred and with a fully transparent background.
        hologram.setPersistent(false);
        hologram.setBillboard(Display.Billboard.CENTER);
        hologram.setAlignment(TextDisplay.TextAlignment.CENTER);
        hologram.setTextShadow(true);
        hologram.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        api.showHologram(hologram);
    }

    void remove(String id) {
        api.deleteHologram(id);
    }
}
