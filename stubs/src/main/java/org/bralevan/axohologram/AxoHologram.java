// Stand-in for the AxoHologram plug-in (not served by any registry we reach): keeps holograms by id
// and provides its API as a service while it is enabled.
package org.bralevan.axohologram;

import org.bralevan.axohologram.api.AxoHologramAPI;
import org.bukkit.plugin.java.JavaPlugin;

public class AxoHologram extends JavaPlugin {
    private static AxoHologramAPI api;

    public static AxoHologramAPI getAPI() {
        if (api == null) {
            throw new IllegalStateException("AxoHologram is not enabled");
        }
        return api;
    }

    @Override
    public void onEnable() {
        api = new AxoHologramAPI();
        getServer().getServicesManager().register(AxoHologramAPI.class, api, this);
    }

    @Override
    public void onDisable() {
        api.deleteAll();
        api = null;
    }
}
