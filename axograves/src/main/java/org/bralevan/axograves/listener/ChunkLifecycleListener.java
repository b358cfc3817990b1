/*
 * Keeps grave holograms in step with chunk loading and unloading. On load it first deletes text
 * displays in the chunk that no longer belong to an active grave, then spawns or refreshes a
 * hologram for every active grave whose block lies in that chunk. On unload it removes the
 * holograms of the active graves in that chunk. Both handlers scan the full list of active graves
 * and turn each grave's block coordinates into chunk coordinates, so their cost grows with the
 * number of active graves, not with the chunk. Cleanup runs before spawning, so holograms created
 * in the same call are not checked as orphans.
 */
package org.bralevan.axograves.listener;

import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.hologram.HologramService;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataType;

public class ChunkLifecycleListener implements Listener {

    private final GraveService graveService;
    private final HologramService hologramService;
    private final DeathCauseResolver deathCauseResolver;

    public ChunkLifecycleListener(GraveService graveService, HologramService hologramService, DeathCauseResolver deathCauseResolver) {
        this.graveService = graveService;
        this.hologramService = hologramService;
        this.deathCauseResolver = deathCauseResolver;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();

        // Clean up orphaned holograms in this chunk
        cleanOrphanHolograms(chunk);

        for (Grave grave : graveService.getAllActiveGraves()) {
            Location loc = grave.getLocation();
            // Graves with no world, or in another world, are skipped before comparing chunk
            // coordinates, because the same chunk X and Z exist in every world.
            if (loc.getWorld() == null || !loc.getWorld().equals(chunk.getWorld())) {
                continue;
            }

            // An arithmetic shift by 4 is floor division by 16, so negative coordinates land in
            // the right chunk: block X -1 gives chunk -1, block X 17 gives chunk 1, block X 0
            // gives chunk 0.
            int graveChunkX = loc.getBlockX() >> 4;
            int graveChunkZ = loc.getBlockZ() >> 4;

            if (graveChunkX == chunk.getX() && graveChunkZ == chunk.getZ()) {
                // The death cause text is resolved again from the grave's death info each time the
                // chunk loads.
                hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));
            }
        }
    }

    private void cleanOrphanHolograms(Chunk chunk) {
        // Tagged holograms keep their grave's UUID as a string under this key, which is how an
        // orphan is told apart from a live hologram.
        NamespacedKey hologramKey = new NamespacedKey("axograves", "grave_hologram");

        for (Entity entity : chunk.getEntities()) {
            // Only valid text displays are examined; every other entity in the chunk is left
            // alone.
            if (entity instanceof TextDisplay td && td.isValid()) {
                String graveIdStr = td.getPersistentDataContainer().get(hologramKey, PersistentDataType.STRING);
                
                if (graveIdStr != null) {
                    try {
                        // UUID.fromString throws IllegalArgumentException on malformed text, and
                        // the catch below then deletes the display.
                        UUID graveId = UUID.fromString(graveIdStr);
                        // If this grave ID is not active, it is a headless hologram. Delete it!
                        if (graveService.getActiveGrave(graveId).isEmpty()) {
                            td.remove();
                        }
                    } catch (Exception e) {
                        // The catch takes any exception thrown in the try block, so a malformed id
                        // and a failing grave lookup both lead to removal.
                        td.remove(); // Remove corrupted holograms
                    }
                } else {
                    // Checking if it's one of our untagged holograms by scanning text components
                    if (td.text() != null) {
                        String plain = PlainTextComponentSerializer.plainText().serialize(td.text());
                        if (plain.contains("TUMBA DE") || plain.contains("Murió por:") || plain.contains("Desaparece en:")) {
                            // Check if it has an active grave matching its position in this world
                            boolean hasActiveGraveNearby = false;
                            Location loc = td.getLocation();
                            for (Grave g : graveService.getAllActiveGraves()) {
                                if (g.getLocation().getWorld() != null && g.getLocation().getWorld().equals(loc.getWorld())) {
                                    // The world check first is required because distanceSquared
                                    // throws across worlds. A value under 9.0 means closer than 3
                                    // blocks: an offset of (2, 2, 0) gives 8 and keeps the
                                    // display, while (3, 0, 0) gives exactly 9 and lets it be
                                    // removed.
                                    if (g.getLocation().distanceSquared(loc) < 9.0) {
                                        hasActiveGraveNearby = true;
                                        break;
                                    }
                                }
                            }
                            if (!hasActiveGraveNearby) {
                                td.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();

        for (Grave grave : graveService.getAllActiveGraves()) {
            Location loc = grave.getLocation();
            if (loc.getWorld() == null || !loc.getWorld().equals(chunk.getWorld())) {
                continue;
            }

            int graveChunkX = loc.getBlockX() >> 4;
            int graveChunkZ = loc.getBlockZ() >> 4;

            if (graveChunkX == chunk.getX() && graveChunkZ == chunk.getZ()) {
                // Only the hologram is removed; the grave stays active and gets a new hologram
                // when the chunk loads again.
                hologramService.removeHologram(grave);
            }
        }
    }
}
