// Stand-in for the AxoHologram plug-in (not served by any registry we reach): whether its API can
// be had, and the API.
package org.bralevan.axohologram.api;

import org.bralevan.axohologram.AxoHologram;
import org.bukkit.Bukkit;

public final class AxoHologramProvider {
    private AxoHologramProvider() {
    }

    public static boolean isAvailable() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled("AxoHologram");
    }

    public static AxoHologramAPI get() {
        return AxoHologram.getAPI();
    }
}
