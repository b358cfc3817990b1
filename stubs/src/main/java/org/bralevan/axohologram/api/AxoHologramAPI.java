// Stand-in for the AxoHologram plug-in (not served by any registry we reach): holograms kept by id
// and shown as text displays in the world.
package org.bralevan.axohologram.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axohologram.api.hologram.Hologram;
import org.bukkit.Location;

public class AxoHologramAPI {
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();

    public Optional<Hologram> getHologram(String id) {
        return Optional.ofNullable(holograms.get(id));
    }

    public boolean exists(String id) {
        return holograms.containsKey(id);
    }

    public Hologram createHologram(String id, Location location, List<String> lines, boolean persistent) {
        if (holograms.containsKey(id)) {
            throw new IllegalArgumentException("A hologram with id " + id + " already exists");
        }
        Hologram hologram = new Hologram(id, location, lines);
        hologram.setPersistent(persistent);
        holograms.put(id, hologram);
        return hologram;
    }

    public Hologram createTemporaryHologram(String id, Location location, List<String> lines) {
        Hologram hologram = createHologram(id, location, lines, false);
        showHologram(hologram);
        return hologram;
    }

    public void updateLines(Hologram hologram, List<String> lines) {
        hologram.setLines(lines);
        hologram.render(false);
    }

    public void updateLines(String id, List<String> lines) {
        getHologram(id).ifPresent(hologram -> updateLines(hologram, lines));
    }

    public void showHologram(Hologram hologram) {
        hologram.render(true);
    }

    public void deleteHologram(String id) {
        Hologram hologram = holograms.remove(id);
        if (hologram != null) {
            hologram.hide();
        }
    }

    /** Removes every hologram, as the plug-in does when it is disabled. */
    public void deleteAll() {
        holograms.keySet().forEach(this::deleteHologram);
    }
}
