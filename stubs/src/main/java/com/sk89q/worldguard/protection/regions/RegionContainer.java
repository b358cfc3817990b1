// Stand-in for WorldGuard (not served by any registry we reach): every region, and queries on them.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RegionContainer {
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public void addRegion(ProtectedRegion region) {
        regions.removeIf(existing -> existing.getId().equalsIgnoreCase(region.getId()));
        regions.add(region);
    }

    public RegionQuery createQuery() {
        return new RegionQuery(List.copyOf(regions));
    }
}
