// Stand-in for the Paper API (not served by any registry we reach): a compass's target.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Location;

public class CompassMeta extends ItemMeta {
    private Location lodestone;
    private boolean lodestoneTracked;

    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    public void setLodestone(Location lodestone) {
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    public boolean isLodestoneTracked() {
        return lodestoneTracked;
    }

    public void setLodestoneTracked(boolean lodestoneTracked) {
        this.lodestoneTracked = lodestoneTracked;
    }

    @Override
    protected ItemMeta blank() {
        return new CompassMeta();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof CompassMeta that
                && Objects.equals(lodestone, that.lodestone) && lodestoneTracked == that.lodestoneTracked;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
