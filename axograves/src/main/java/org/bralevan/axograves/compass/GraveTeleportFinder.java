/*
 * Looks around a grave for a spot where a player can stand: feet and head blocks passable, not
 * liquid and not hazardous, above a solid, non-hazardous block. Square rings of growing horizontal
 * radius are tested, and for each radius layers alternate above and below the grave's Y. The first
 * match comes back centred in its block with the grave's yaw and pitch; none gives an empty
 * Optional.
 */
package org.bralevan.axograves.compass;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class GraveTeleportFinder {
    private final int searchRadius;

    public GraveTeleportFinder(int searchRadius) {
        // Radius is at least 1; 0 or -5 both become 1.
        this.searchRadius = Math.max(1, searchRadius);
    }

    public Optional<Location> findDestination(Location graveLocation) {
        if (graveLocation == null || graveLocation.getWorld() == null) return Optional.empty();

        World world = graveLocation.getWorld();
        int baseX = graveLocation.getBlockX();
        int baseY = graveLocation.getBlockY();
        int baseZ = graveLocation.getBlockZ();

        // Order for radius 1: grave level, +1, -1, +2, -2 … up to ±searchRadius, then radius 2.
        // The grave's own column is never tested because radius starts at 1.
        for (int radius = 1; radius <= searchRadius; radius++) {
            for (int dy = 0; dy <= searchRadius; dy++) {
                Optional<Location> above = findOnRing(world, baseX, baseY + dy, baseZ, radius, graveLocation);
                if (above.isPresent()) return above;
                if (dy > 0) {
                    Optional<Location> below = findOnRing(world, baseX, baseY - dy, baseZ, radius, graveLocation);
                    if (below.isPresent()) return below;
                }
            }
        }

        return Optional.empty();
    }

    private Optional<Location> findOnRing(World world, int centerX, int y, int centerZ, int radius, Location graveLocation) {
        // Needs room for the ground block below and the head block above inside the world's height
        // limits.
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) return Optional.empty();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps only border cells: radius 1 tests 8 of 9 cells, radius 2 tests 16 of 25.
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                if (!isSafe(world, x, y, z)) continue;

                // Adding 0.5 places the player in the centre of the block, not on its corner.
                Location destination = new Location(world, x + 0.5D, y, z + 0.5D, graveLocation.getYaw(), graveLocation.getPitch());
                return Optional.of(destination);
            }
        }
        return Optional.empty();
    }

    private boolean isSafe(World world, int x, int y, int z) {
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);
        return isOpen(feet) && isOpen(head) && ground.getType().isSolid() && !isHazardous(ground.getType());
    }

    private boolean isOpen(Block block) {
        return block.isPassable() && !block.isLiquid() && !isHazardous(block.getType());
    }

    private boolean isHazardous(Material material) {
        return material == Material.LAVA
            || material == Material.FIRE
            || material == Material.SOUL_FIRE
            || material == Material.CAMPFIRE
            || material == Material.SOUL_CAMPFIRE
            || material == Material.MAGMA_BLOCK
            || material == Material.CACTUS
            || material == Material.SWEET_BERRY_BUSH
            || material == Material.WITHER_ROSE
            || material == Material.POWDER_SNOW;
    }
}
