// Stand-in for WorldGuard (not served by any registry we reach): the WorldGuard plug-in. Once it is
// enabled, new flags are refused.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    public static WorldGuardPlugin inst() {
        return (WorldGuardPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard");
    }

    @Override
    public void onLoad() {
        WorldGuard.start();
    }

    @Override
    public void onEnable() {
        WorldGuard.getInstance().getFlagRegistry().setInitialized(true);
    }

    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer(player);
    }
}
