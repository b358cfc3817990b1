// Stand-in for WorldGuard (not served by any registry we reach): the state of flags at a location,
// from the regions that contain it: DENY wins over ALLOW, and no value anywhere gives no state.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) {
        this.regions = regions;
    }

    public StateFlag.State queryState(Location location, LocalPlayer player, StateFlag... flags) {
        StateFlag.State result = null;
        for (ProtectedRegion region : regions) {
            if (!region.contains(location)) {
                continue;
            }
            for (StateFlag flag : flags) {
                StateFlag.State value = region.getFlag(flag);
                if (value == StateFlag.State.DENY) {
                    return StateFlag.State.DENY;
                }
                if (value == StateFlag.State.ALLOW) {
                    result = StateFlag.State.ALLOW;
                }
            }
        }
        return result;
    }
}
