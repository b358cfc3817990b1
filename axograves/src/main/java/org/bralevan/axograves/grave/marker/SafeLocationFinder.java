/*
 * Finds a nearby block where a grave head can stand. That block must be free of fluids, solids and
 * hazards, have solid, non-hazardous ground beneath it, and lie strictly inside the height range
 * from HeightLimitConfig or the world. findSafeLocation first tries the clamped death position. It
 * then checks square rings of columns out to searchRadius, scanning each column alternately up and
 * down. For a death in water it then climbs straight to the surface, and if all else fails it
 * returns the clamped position even when that is unsafe. The static isSolidSafe is also used by
 * GraveMarkerService to decide whether ground needs replacing.
 */
package org.bralevan.axograves.grave.marker;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class SafeLocationFinder {

    private final int searchRadius;
    private final HeightLimitConfig heightLimitConfig;

    public SafeLocationFinder(int searchRadius) {
        this(searchRadius, null);
    }

    public SafeLocationFinder(int searchRadius, HeightLimitConfig heightLimitConfig) {
        // A radius of 0 or below becomes 1, so the search always covers the neighbouring columns.
        this.searchRadius = Math.max(1, searchRadius);
        this.heightLimitConfig = heightLimitConfig;
    }

    public Location findSafeLocation(Location originalLoc) {
        if (originalLoc == null || originalLoc.getWorld() == null) {
            return originalLoc;
        }

        World world = originalLoc.getWorld();
        int minHeight = world.getMinHeight();
        // getMaxHeight is exclusive, so subtracting 1 gives the highest block y.
        int maxHeight = world.getMaxHeight() - 1;

        if (heightLimitConfig != null) {
            HeightLimitConfig.WorldHeightLimit limits = heightLimitConfig.getLimits(world);
            minHeight = limits.min();
            maxHeight = limits.max();
        }

        int origX = originalLoc.getBlockX();
        int origY = originalLoc.getBlockY();
        int origZ = originalLoc.getBlockZ();

        // 1. Clamp initial Y to valid bounds (min + 1 to max - 1)
        int clampedY = Math.max(minHeight + 1, Math.min(maxHeight - 1, origY));
        // With limits (0, 127) and a death at y 200, clampedY is 126, the highest y that
        // isSafeLocation accepts. Yaw and pitch are kept only on this result and the water result,
        // not on search hits.
        Location initial = new Location(world, origX, clampedY, origZ, originalLoc.getYaw(), originalLoc.getPitch());

        if (isSafeLocation(initial, minHeight, maxHeight)) {
            return initial;
        }

        // 2. Search in concentric shells around the death coordinates (X/Z)
        for (int r = 0; r <= searchRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only the edge of each square is visited, so r = 1 checks 8 columns and r = 2
                    // checks 16. At r = 0 it checks the death column alone.
                    if (Math.abs(dx) == r || Math.abs(dz) == r || r == 0) {
                        int x = origX + dx;
                        int z = origZ + dz;

                        // Step up and down from clamped Y
                        // First check exactly at clampedY, then clampedY+1, clampedY-1, clampedY+2, clampedY-2...
                        for (int dy = 0; dy <= searchRadius * 2; dy++) {
                            // Check up
                            int yUp = Math.min(maxHeight - 1, clampedY + dy);
                            // Each column is scanned twice the radius up and down. Near a limit,
                            // yUp or yDown stops at the bound, so the same y is tested again, and
                            // at dy = 0 both checks test clampedY.
                            Location locUp = new Location(world, x, yUp, z);
                            if (isSafeLocation(locUp, minHeight, maxHeight)) {
                                return locUp;
                            }

                            // Check down
                            int yDown = Math.max(minHeight + 1, clampedY - dy);
                            Location locDown = new Location(world, x, yDown, z);
                            if (isSafeLocation(locDown, minHeight, maxHeight)) {
                                return locDown;
                            }
                        }
                    }
                }
            }
        }

        // 3. Special handling for death in water
        Block deathBlock = world.getBlockAt(origX, clampedY, origZ);
        // This is reached only when no spot in the search passed. It triggers when the death block
        // or the block below it is water.
        if (deathBlock.getType() == Material.WATER || world.getBlockAt(origX, clampedY - 1, origZ).getType() == Material.WATER) {
            // Scan directly upward to the surface
            for (int y = clampedY; y < maxHeight - 1; y++) {
                Block b = world.getBlockAt(origX, y, origZ);
                // The climb ends at the first block that is air, or is neither solid, water nor
                // lava, even if nothing solid lies under it. The loop bound keeps the result below
                // maxHeight - 1.
                if (isAir(b.getType()) || (!isSolidSafe(b.getType()) && b.getType() != Material.WATER && b.getType() != Material.LAVA)) {
                    return new Location(world, origX, y, origZ, originalLoc.getYaw(), originalLoc.getPitch());
                }
            }
        }

        // Fall back to the clamped death location if nothing is found
        return initial;
    }

    public boolean isSafeLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        // Uses the world's own height range and ignores any HeightLimitConfig.
        return isSafeLocation(loc, loc.getWorld().getMinHeight(), loc.getWorld().getMaxHeight() - 1);
    }

    public boolean isSafeLocation(Location loc, int minHeight, int maxHeight) {
        if (loc == null || loc.getWorld() == null) return false;

        World world = loc.getWorld();
        int y = loc.getBlockY();

        // Enforce vertical limits! Rejects any spawn coordinate outside [min + 1, max - 1]
        if (y <= minHeight || y >= maxHeight) {
            return false;
        }

        Block headBlock = loc.getBlock(); // spawning head block
        Block groundBlock = world.getBlockAt(loc.getBlockX(), y - 1, loc.getBlockZ());

        // An empty block to breathe (head block)
        if (isDangerousOrSolid(headBlock)) {
            return false;
        }

        // Solid ground block under feet
        if (!isSolidSafe(groundBlock.getType())) {
            return false;
        }

        // Ground must not be hazardous (lava, fire, cactus, magma, etc.)
        if (isHazardous(groundBlock)) {
            return false;
        }

        return true;
    }

    /**
     * Uses Material.isSolid when a server exists. Without a server, or if that call throws,
     * anything other than the three air types, water and lava counts as solid.
     */
    public static boolean isSolidSafe(Material mat) {
        if (mat == null) return false;
        // If Bukkit server is null, fallback to manual check
        if (Bukkit.getServer() == null) {
            return mat != Material.AIR && mat != Material.CAVE_AIR && mat != Material.VOID_AIR && mat != Material.WATER && mat != Material.LAVA;
        }
        try {
            return mat.isSolid();
        } catch (Throwable t) {
            // Fallback to manual check
            return mat != Material.AIR && mat != Material.CAVE_AIR && mat != Material.VOID_AIR && mat != Material.WATER && mat != Material.LAVA;
        }
    }

    public static boolean isAir(Material mat) {
        return mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR;
    }

    private boolean isDangerousOrSolid(Block block) {
        Material mat = block.getType();
        if (mat == Material.WATER || mat == Material.LAVA) return true;
        // A solid block in the head position rules the spot out. Air and other non-solid blocks
        // pass unless they are hazardous.
        if (isSolidSafe(mat) && !isAir(mat)) return true;
        return isHazardous(block);
    }

    /**
     * Applied to both the head block and the ground block, so ground that passes isSolidSafe can
     * still be rejected here.
     */
    private boolean isHazardous(Block block) {
        Material mat = block.getType();
        return mat == Material.LAVA ||
               mat == Material.FIRE ||
               mat == Material.SOUL_FIRE ||
               mat == Material.CAMPFIRE ||
               mat == Material.SOUL_CAMPFIRE ||
               mat == Material.MAGMA_BLOCK ||
               mat == Material.CACTUS ||
               mat == Material.SWEET_BERRY_BUSH ||
               mat == Material.WITHER_ROSE;
    }
}
