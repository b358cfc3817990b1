// Stand-in for the Paper API (not served by any registry we reach): a player head item's owner.
package org.bukkit.inventory.meta;

import java.util.Objects;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    @Override
    protected ItemMeta blank() {
        return new SkullMeta();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof SkullMeta that && Objects.equals(profile, that.profile);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
