// Stand-in for WorldGuard (not served by any registry we reach): a cuboid region of a world with
// its flag values.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.flags.Flag;

public class ProtectedRegion {
    private final String id;
    private final String worldName;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;
    private final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

    public ProtectedRegion(String id, String worldName, int x1, int y1, int z1, int x2, int y2, int z2) {
        this.id = id;
        this.worldName = worldName;
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public String getId() {
        return id;
    }

    /**
     * A null value throws here, since ConcurrentHashMap holds no nulls, whereas WorldGuard's
     * setFlag with null clears the flag.
     */
    public <V> void setFlag(Flag<V> flag, V value) {
        flags.put(flag, value);
    }

    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    public boolean contains(Location location) {
        int x = (int) Math.floor(location.x());
        int y = (int) Math.floor(location.y());
        int z = (int) Math.floor(location.z());
        return worldName.equals(location.worldName()) && x >= minX && x <= maxX && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }
}
