// Stand-in for the Paper API (not served by any registry we reach): a human, the player kind.
package org.bukkit.entity;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    public HumanEntity(EntityType type, Location location) {
        super(type, location);
    }
}
