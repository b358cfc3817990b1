// Stand-in for the Paper API (not served by any registry we reach): a mob or a player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private EntityDamageEvent lastDamageCause;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }
}
