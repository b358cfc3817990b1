// Stand-in for the Paper API (not served by any registry we reach): a display entity.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;

    public Display(EntityType type, Location location) {
        super(type, location);
    }


    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }
}
