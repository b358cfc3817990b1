/*
 * Static bridge to the AxoHologram plugin that creates, updates and deletes one hologram per
 * grave. Every call quietly does nothing, or returns false, when that plugin is not enabled, its
 * API cannot be obtained or a call throws.
 */
package org.bralevan.axograves.hologram;

import java.util.List;
import java.util.UUID;

import org.bralevan.axohologram.AxoHologram;
import org.bralevan.axohologram.api.AxoHologramAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class HologramBridge {

    public static boolean isAvailable() {
        return Bukkit.getPluginManager().isPluginEnabled("AxoHologram");
    }

    private static AxoHologramAPI getAPI() {
        try {
            // The registered service is preferred, with the plugin's static accessor as fallback;
            // catching Throwable also covers the API classes not being loadable.
            RegisteredServiceProvider<AxoHologramAPI> rsp = Bukkit.getServicesManager().getRegistration(AxoHologramAPI.class);
            if (rsp != null && rsp.getProvider() != null) {
                return rsp.getProvider();
            }
            return AxoHologram.getAPI();
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean sync(UUID graveId, Location location, List<String> lines) {
        if (!isAvailable()) return false;

        try {
            AxoHologramAPI api = getAPI();
            if (api == null) return false;

            // Dashes are dropped from the grave UUID, so 1234-abcd gives axograve_1234abcd.
            String holoId = "axograve_" + graveId.toString().replace("-", "");
            
            // Si ya existe, se actualizan las líneas; si no, se crea
            if (api.exists(holoId)) {
                // Only creation uses the location; an existing hologram keeps its position and
                // just gets the new lines.
                api.updateLines(holoId, lines);
            } else {
                api.createTemporaryHologram(holoId, location, lines);
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void destroy(UUID graveId) {
        if (!isAvailable()) return;
        try {
            AxoHologramAPI api = getAPI();
            if (api != null) {
                String holoId = "axograve_" + graveId.toString().replace("-", "");
                if (api.exists(holoId)) {
                    api.deleteHologram(holoId);
                }
            }
        } catch (Throwable ignored) {}
    }
}
