// Stand-in for the Paper API (not served by any registry we reach): an arrow and who shot it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;

    public Projectile(Location location, ProjectileSource shooter) {
        super(EntityType.ARROW, location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
