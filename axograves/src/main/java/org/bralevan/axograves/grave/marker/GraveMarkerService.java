/*
 * Places and removes the player-head block that marks a grave, and maps block positions back to
 * grave ids. spawnMarker records any non-air block it replaces, and any weak ground it swaps for
 * cobblestone, keyed by grave id, so that removeMarker can put them back. Those records live only
 * in memory. The grave id is also written into the skull's persistent data, so isGraveBlock and
 * getGraveIdAt can still recognise a head that the position map lacks, and getGraveIdAt refills
 * the map from it. registerTracking and unregisterTracking change the position map without
 * touching any block.
 */
package org.bralevan.axograves.grave.marker;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Skull;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class GraveMarkerService {
    private final JavaPlugin plugin;
    private final NamespacedKey graveIdKey;
    
    /**
     * Maps a position key built by getBlockKey to its grave id. It is filled by spawnMarker, by
     * registerTracking, and by getGraveIdAt when it reads an id back from a skull.
     */
    private final Map<String, UUID> blockToGraveMap = new ConcurrentHashMap<>();
    
    /**
     * These two maps hold the block types a grave displaced, keyed by grave id. removeMarker takes
     * each entry out as it restores it.
     */
    private final Map<UUID, Material> originalGroundMaterials = new ConcurrentHashMap<>();
    private final Map<UUID, Material> originalHeadMaterials = new ConcurrentHashMap<>();

    public GraveMarkerService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.graveIdKey = new NamespacedKey(plugin, "grave_id");
    }

    public void spawnMarker(Grave grave, Player player) {
        Location loc = grave.getLocation();
        if (loc.getWorld() == null) return;

        Block block = loc.getBlock();
        
        // Air and an existing head are not recorded, so removal leaves air in that spot.
        if (block.getType() != Material.AIR && block.getType() != Material.PLAYER_HEAD) {
            originalHeadMaterials.put(grave.getId(), block.getType());
        }

        Block ground = block.getRelative(BlockFace.DOWN);
        // Water and any non-solid ground, air included, get a cobblestone support under the head.
        // The old type is saved first so it can be restored.
        if (ground.getType() == Material.WATER || !SafeLocationFinder.isSolidSafe(ground.getType())) {
            originalGroundMaterials.put(grave.getId(), ground.getType());
            ground.setType(Material.COBBLESTONE, false);
        }

        block.setType(Material.PLAYER_HEAD, false);
        if (block.getState() instanceof Skull skull) {
            PlayerProfile profile = null;
            // An online player's profile is used as it is; otherwise the owner's stored profile is
            // taken.
            if (player != null && player.isOnline()) {
                profile = player.getPlayerProfile();
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(grave.getOwnerUuid());
                profile = offlinePlayer.getPlayerProfile();
                // The skin is looked up off the main thread and put on the head once it arrives,
                // if the head still stands for this grave.
                if (!profile.hasTextures()) {
                    profile.update().thenAccept(completed -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (block.getState() instanceof Skull head && grave.getId().equals(getGraveIdAt(block))) {
                            head.setPlayerProfile(completed);
                            head.update(true, false);
                        }
                    }));
                }
            }

            if (profile != null) {
                skull.setPlayerProfile(profile);
            }

            // The id stored here is what the lookups fall back to when the position map misses.
            // update(true, false) forces the state onto the block without physics.
            PersistentDataContainer pdc = skull.getPersistentDataContainer();
            pdc.set(graveIdKey, PersistentDataType.STRING, grave.getId().toString());
            skull.update(true, false);
        }

        // The position is mapped even when the block state did not turn out to be a skull.
        blockToGraveMap.put(getBlockKey(block), grave.getId());
    }

    public void removeMarker(Grave grave) {
        Location loc = grave.getLocation();
        if (loc.getWorld() == null) return;

        Block block = loc.getBlock();
        
        // The map entry is dropped first, so lookups stop matching this block even if the later
        // steps change nothing.
        blockToGraveMap.remove(getBlockKey(block));

        // The saved head material is removed whether or not it gets used. If the block is no
        // longer a head, it is left alone and that material is lost.
        Material restoreHeadMat = originalHeadMaterials.remove(grave.getId());
        if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
            block.setType(restoreHeadMat != null ? restoreHeadMat : Material.AIR, false);
        }

        // When a record exists, the ground is set back regardless of what stands there now.
        Material prevGroundMat = originalGroundMaterials.remove(grave.getId());
        if (prevGroundMat != null) {
            Block ground = block.getRelative(BlockFace.DOWN);
            ground.setType(prevGroundMat, false);
        }
    }

    public boolean isGraveBlock(Block block) {
        if (block == null) return false;
        if (blockToGraveMap.containsKey(getBlockKey(block))) {
            return true;
        }
        // When the map misses, a head counts as a grave only if its persistent data carries the
        // grave id key.
        if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
            if (block.getState() instanceof Skull skull) {
                return skull.getPersistentDataContainer().has(graveIdKey, PersistentDataType.STRING);
            }
        }
        return false;
    }

    public UUID getGraveIdAt(Block block) {
        if (block == null) return null;
        
        UUID id = blockToGraveMap.get(getBlockKey(block));
        if (id != null) {
            return id;
        }

        if (block.getType() == Material.PLAYER_HEAD || block.getType() == Material.PLAYER_WALL_HEAD) {
            if (block.getState() instanceof Skull skull) {
                String raw = skull.getPersistentDataContainer().get(graveIdKey, PersistentDataType.STRING);
                if (raw != null) {
                    try {
                        UUID parsed = UUID.fromString(raw);
                        // The parsed id is cached under this position. A malformed stored string
                        // is ignored and the method returns null.
                        blockToGraveMap.put(getBlockKey(block), parsed);
                        return parsed;
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        return null;
    }

    public void registerTracking(Grave grave) {
        if (grave != null && grave.getLocation().getWorld() != null) {
            blockToGraveMap.put(getBlockKey(grave.getLocation().getBlock()), grave.getId());
        }
    }

    public void unregisterTracking(Grave grave) {
        if (grave != null && grave.getLocation().getWorld() != null) {
            blockToGraveMap.remove(getBlockKey(grave.getLocation().getBlock()));
        }
    }

    /**
     * A block at 10, 64, -3 gives "<world uid>:10:64:-3", so equal positions in different worlds
     * never collide.
     */
    private String getBlockKey(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }
}
