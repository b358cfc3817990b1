// Stand-in for the Paper API (not served by any registry we reach): an entity of a stand-in world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    protected Location location;
    private final PersistentDataContainer container = new PersistentDataContainer();
    private boolean removed;
    private boolean persistent = true;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location == null ? null : location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** Not removed, and in a loaded chunk. */
    public boolean isValid() {
        return !removed && location.isChunkLoaded();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** The stand-in's mobs have no names of their own. */
    public String getCustomName() {
        return null;
    }

}
