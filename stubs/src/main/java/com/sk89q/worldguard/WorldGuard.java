// Stand-in for WorldGuard (not served by any registry we reach): the flag registry and the regions.
// Without the WorldGuard plug-in installed there is no instance, as when its classes are missing;
// each server that installs it starts a fresh one.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

import org.bukkit.Bukkit;

public final class WorldGuard {
    private static WorldGuard instance;

    private final FlagRegistry flagRegistry = new FlagRegistry();
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        if (Bukkit.getServer() == null || Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
            throw new IllegalStateException("WorldGuard is not installed");
        }
        return instance;
    }

    /** A fresh WorldGuard, with no flags or regions, as the plug-in loads. */
    public static void start() {
        instance = new WorldGuard();
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
