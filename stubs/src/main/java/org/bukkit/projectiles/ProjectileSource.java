// Stand-in for the Paper API (not served by any registry we reach): what can shoot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
