// Stand-in for the Paper API (not served by any registry we reach): a player head's block state,
// keeping its owner profile and persistent data.
package org.bukkit.block;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Skull extends BlockState {
    private final PersistentDataContainer container;
    private PlayerProfile profile;

    Skull(Block block, World.TileData stored) {
        super(block);
        this.container = stored.container().copy();
        this.profile = stored.profile();
    }

    public PlayerProfile getPlayerProfile() {
        return profile;
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!super.update(force, applyPhysics)) {
            return false;
        }
        block.getWorld().setTileData(block.getX(), block.getY(), block.getZ(), new World.TileData(container.copy(), profile));
        return true;
    }
}
