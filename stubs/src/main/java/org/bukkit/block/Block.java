// Stand-in for the Paper API (not served by any registry we reach): a block of a stand-in world.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored and neighbours get no physics update, unlike Bukkit, where true
        // lets nearby blocks such as sand react to the change.
        world.setTypeAt(x, y, z, type);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    public boolean isLiquid() {
        return getType().isLiquid();
    }

    public boolean isEmpty() {
        return getType().isAir();
    }

    /** A snapshot: changes reach the world through {@link BlockState#update(boolean, boolean)}. */
    public BlockState getState() {
        Material type = getType();
        if (type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD) {
            return new Skull(this, world.getTileData(x, y, z));
        }
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block that && world.equals(that.world) && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + " " + y + " " + z + " " + getType();
    }
}
