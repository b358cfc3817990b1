/*
 * Draws and maintains a text hologram above each grave, preferring the AxoHologram library and
 * falling back to a TextDisplay entity this class spawns itself. Text comes from template lines
 * whose placeholders are filled per grave; configure replaces the template and settings. Spawning
 * tries the library first and drops to the internal path on any runtime failure, while removal
 * clears both paths because either may have drawn the grave. Two concurrent maps link each grave
 * id to its library id or display entity UUID, and the grave also stores the display UUID.
 */
package org.bralevan.axograves.hologram;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.util.ColorUtil;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class HologramServiceImpl implements HologramService {

    /**
     * Library ids are this prefix plus the grave UUID, so an id can be rebuilt from the grave
     * alone when no map entry exists.
     */
    private static final String HOLOGRAM_ID_PREFIX = "axograves-";
    private final JavaPlugin plugin;
    private final NamespacedKey internalHologramKey;
    /**
     * Filled only after a successful library spawn; removeAll deletes exactly the library
     * holograms listed here.
     */
    private final Map<UUID, String> graveToHologramMap = new ConcurrentHashMap<>();

    // Fallback mapping for the internal TextDisplay holograms
    private final Map<UUID, UUID> graveToEntityMap = new ConcurrentHashMap<>();

    private boolean enabled = true;
    /**
     * Height above the grave block; the hologram is also shifted 0.5 on X and Z to sit over the
     * block centre.
     */
    private double heightOffset = 1.2D;
    private List<String> templateLines = List.of(
            "<gradient:#A855F7:#38BDF8><bold>TUMBA DE {player}</bold></gradient>",
            "<#C084FC>Murió por:</#C084FC> <#BAE6FD>{cause}</#BAE6FD>",
            "<#4ADE80>Desaparece en:</#4ADE80> <#BAE6FD>{remaining_time}</#BAE6FD>"
    );

    private AxoHologramBridge axoHologramBridge;
    /**
     * The library is probed once; later calls only check whether the bridge exists, so a library
     * that becomes available afterwards is not used.
     */
    private boolean axoHologramChecked;
    private boolean unavailableWarningLogged;

    public HologramServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        this.internalHologramKey = new NamespacedKey(plugin, "grave_hologram");
    }

    /**
     * A null or empty list keeps the previous template; a given list is copied into an immutable
     * one.
     */
    public void configure(boolean enabled, double heightOffset, List<String> lines) {
        this.enabled = enabled;
        this.heightOffset = heightOffset;
        if (lines != null && !lines.isEmpty()) {
            this.templateLines = List.copyOf(lines);
        }
    }

    @Override
    public void spawnOrUpdateHologram(Grave grave, String translatedCause) {
        if (!enabled || grave == null) {
            return;
        }

        Location graveLocation = grave.getLocation();
        // Nothing is drawn for a grave without a world or in an unloaded chunk; the next periodic
        // sweep calls this again.
        if (graveLocation.getWorld() == null || !graveLocation.isChunkLoaded()) {
            return;
        }

        Location hologramLocation = graveLocation.clone().add(0.5D, heightOffset, 0.5D);
        List<String> lines = buildLines(grave, translatedCause);
        String hologramId = hologramId(grave);

        if (axoHologramAvailable()) {
            try {
                axoHologramBridge.spawnOrUpdate(hologramId, hologramLocation, lines);
                graveToHologramMap.put(grave.getId(), hologramId);
                // Clearing the stored display UUID records that the library, not an internal
                // entity, now shows this grave.
                grave.setTextDisplayUuid(null);
                return; // Successfully handled by AxoHologram
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("AxoHologram falló para la tumba " + grave.getId()
                        + "; se usará el sistema interno: " + exception.getMessage());
            }
        }

        spawnOrUpdateInternal(grave, hologramLocation, lines);
    }

    @Override
    public void removeHologram(Grave grave) {
        if (grave == null) return;

        // When no mapping exists the id is rebuilt from the prefix, so a library hologram can
        // still be deleted after its entry was lost.
        String hologramId = graveToHologramMap.remove(grave.getId());
        if (hologramId == null) {
            hologramId = hologramId(grave);
        }

        if (axoHologramAvailable()) {
            try {
                axoHologramBridge.remove(hologramId);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo eliminar el holograma AxoHologram de la tumba "
                        + grave.getId() + ": " + exception.getMessage());
            }
        }

        // Remove from internal map and internal spawn if it exists
        removeInternal(grave);
        grave.setTextDisplayUuid(null);
    }

    @Override
    public void removeAll() {
        if (axoHologramAvailable()) {
            for (String hologramId : graveToHologramMap.values()) {
                try {
                    axoHologramBridge.remove(hologramId);
                } catch (RuntimeException exception) {
                    plugin.getLogger().warning("No se pudo eliminar el holograma " + hologramId + ": " + exception.getMessage());
                }
            }
        }
        graveToHologramMap.clear();

        // Clean any internal entities loosely associated
        for (UUID entityUuid : graveToEntityMap.values()) {
            // The map does not record a world, so each UUID is looked up in every world.
            for (World world : plugin.getServer().getWorlds()) {
                Entity entity = world.getEntity(entityUuid);
                if (entity != null) {
                    entity.remove();
                }
            }
        }
        graveToEntityMap.clear();
    }

    /**
     * Finds a display to reuse from the internal map, else the UUID stored on the grave, then
     * scans nearby TextDisplays tagged with this grave's id. The first valid match is kept and
     * other tagged displays in the scan box are removed; only when nothing matches is a new one
     * spawned.
     */
    private void spawnOrUpdateInternal(Grave grave, Location spawnLocation, List<String> lines) {
        UUID existingEntityUuid = graveToEntityMap.get(grave.getId());
        if (existingEntityUuid == null && grave.getTextDisplayUuid() != null) {
            existingEntityUuid = grave.getTextDisplayUuid();
        }

        TextDisplay textDisplay = null;
        if (existingEntityUuid != null) {
            var entity = spawnLocation.getWorld().getEntity(existingEntityUuid);
            // A UUID that resolves to nothing, to another entity type or to an invalid entity is
            // ignored, leaving the nearby scan or a fresh spawn to supply the display.
            if (entity instanceof TextDisplay td && entity.isValid()) {
                textDisplay = td;
            }
        }

        // Reuse one tagged display in the area and remove any duplicates
        for (var nearby : spawnLocation.getWorld().getNearbyEntities(spawnLocation, 1.2, 1.5, 1.2)) {
            if (nearby instanceof TextDisplay td && td.isValid()) {
                String id = td.getPersistentDataContainer().get(internalHologramKey, PersistentDataType.STRING);
                // The tag holds the grave UUID as a string; untagged displays yield null and never
                // match.
                if (grave.getId().toString().equals(id)) {
                    if (textDisplay == null) {
                        textDisplay = td;
                    } else if (!td.getUniqueId().equals(textDisplay.getUniqueId())) {
                        td.remove();
                    }
                }
            }
        }

        Component formattedText = buildComponent(lines);
        if (textDisplay == null) {
            // Settings and the grave tag are applied in the spawn callback, before the entity
            // enters the world; being non-persistent, it is not saved with the chunk.
            textDisplay = spawnLocation.getWorld().spawn(spawnLocation, TextDisplay.class, display -> {
                display.text(formattedText);
                display.setBillboard(Display.Billboard.CENTER);
                display.setAlignment(TextDisplay.TextAlignment.CENTER);
                display.setShadowed(true);
                display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                display.setPersistent(false);
                display.getPersistentDataContainer().set(internalHologramKey, PersistentDataType.STRING, grave.getId().toString());
            });
        } else {
            textDisplay.text(formattedText);
        }

        graveToEntityMap.put(grave.getId(), textDisplay.getUniqueId());
        grave.setTextDisplayUuid(textDisplay.getUniqueId());
    }

    /**
     * Removes the display by its remembered UUID, then, if the chunk is loaded, scans a slightly
     * larger box than the spawn path and removes every display tagged with this grave's id.
     */
    private void removeInternal(Grave grave) {
        UUID entityUuid = graveToEntityMap.remove(grave.getId());
        Location location = grave.getLocation();
        if (location.getWorld() == null) return;

        if (entityUuid != null) {
            var entity = location.getWorld().getEntity(entityUuid);
            if (entity != null) {
                entity.remove();
            }
        }

        if (location.isChunkLoaded()) {
            Location searchLocation = location.clone().add(0.5D, heightOffset, 0.5D);
            for (var nearby : location.getWorld().getNearbyEntities(searchLocation, 1.5, 2.0, 1.5)) {
                if (nearby instanceof TextDisplay td) {
                    String id = td.getPersistentDataContainer().get(internalHologramKey, PersistentDataType.STRING);
                    if (grave.getId().toString().equals(id)) {
                        td.remove();
                    }
                }
            }
        }
    }

    private Component buildComponent(List<String> lines) {
        Component root = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                root = root.append(Component.newline());
            }
            root = root.append(ColorUtil.parse(lines.get(i)));
        }
        return root;
    }

    /**
     * Fills placeholders line by line, then converts each line with ColorUtil.toMiniMessage; a
     * null cause becomes "Desconocida". For an owner named "P1" with 3 non-empty items, "{player}
     * ({items_count})" becomes "P1 (3)".
     */
    private List<String> buildLines(Grave grave, String translatedCause) {
        String remainingTime = TimeFormatter.formatRemainingTime(grave.getExpiresAt());
        String cause = translatedCause != null ? translatedCause : "Desconocida";
        return templateLines.stream()
                .map(line -> line
                        .replace("{player}", grave.getOwnerName())
                        .replace("{cause}", cause)
                        .replace("{remaining_time}", remainingTime)
                        .replace("{items_count}", String.valueOf(grave.getNonEmptyItemCount()))
                        .replace("{exp}", String.valueOf(grave.getStoredExperience())))
                .map(ColorUtil::toMiniMessage)
                .toList();
    }

    private String hologramId(Grave grave) {
        return HOLOGRAM_ID_PREFIX + grave.getId();
    }

    /**
     * A LinkageError from absent library classes or the bridge's IllegalStateException makes this
     * return false now and on every later call; the info message is logged only once.
     */
    private boolean axoHologramAvailable() {
        if (axoHologramChecked) {
            return axoHologramBridge != null;
        }
        axoHologramChecked = true;
        try {
            axoHologramBridge = new AxoHologramBridge();
            return true;
        } catch (LinkageError | RuntimeException exception) {
            if (!unavailableWarningLogged) {
                unavailableWarningLogged = true;
                plugin.getLogger().info("AxoHologram no está instalado o no está disponible; se usará el sistema interno de hologramas.");
            }
            return false;
        }
    }
}
