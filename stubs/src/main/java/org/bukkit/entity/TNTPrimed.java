// Stand-in for the Paper API (not served by any registry we reach): lit TNT and who lit it.
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(Location location, Entity source) {
        super(EntityType.TNT, location);
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
