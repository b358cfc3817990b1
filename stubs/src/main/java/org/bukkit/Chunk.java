// Stand-in for the Paper API (not served by any registry we reach): a 16 x 16 column of a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.entity.Entity;

/**
 * Paper's Chunk is an interface that a world hands out, while here it is a final class that any
 * code can construct.
 */
public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }


    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk that && world.equals(that.world) && x == that.x && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, z);
    }
}
