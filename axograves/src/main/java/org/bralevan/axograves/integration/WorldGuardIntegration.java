/*
 * Registers a create-grave state flag with WorldGuard and checks it at a grave's location. The
 * flag and a registered marker are static, set once by registerFlags and read by every later
 * query. Every failure leans toward allowing: WorldGuard not installed, no flag, or an error
 * during a query all let the grave be created.
 */
package org.bralevan.axograves.integration;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class WorldGuardIntegration {

    private static StateFlag CREATE_GRAVE_FLAG;
    private static boolean flagRegistered = false;

    private final Logger logger;

    public WorldGuardIntegration(Logger logger) {
        this.logger = logger;
    }

    public static void registerFlags() {
        try {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            try {
                // Defaults to allow, so graves are blocked only where a region sets the flag to
                // deny.
                StateFlag flag = new StateFlag("create-grave", true);
                registry.register(flag);
                CREATE_GRAVE_FLAG = flag;
                flagRegistered = true;
            } catch (FlagConflictException e) {
                // The name is already taken; the existing flag is reused only if it is a state
                // flag, otherwise registration stays off.
                Flag<?> existing = registry.get("create-grave");
                if (existing instanceof StateFlag stateFlag) {
                    CREATE_GRAVE_FLAG = stateFlag;
                    flagRegistered = true;
                }
            }
        } catch (Throwable ignored) {
            // Reached when WorldGuard is not installed or refuses the registration, for instance
            // once it has already enabled.
            flagRegistered = false;
        }
    }

    public static boolean isAvailable() {
        return flagRegistered && Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
    }

    public static boolean canCreateGrave(Location location, Player player) {
        if (!isAvailable() || CREATE_GRAVE_FLAG == null || location == null) {
            return true;
        }

        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionQuery query = container.createQuery();
            
            com.sk89q.worldedit.util.Location wgLoc = BukkitAdapter.adapt(location);
            
            // With no player, the query runs without a subject.
            LocalPlayer localPlayer = player != null ? WorldGuardPlugin.inst().wrapPlayer(player) : null;
            
            StateFlag.State state = query.queryState(wgLoc, localPlayer, CREATE_GRAVE_FLAG);
            
            // An unset result (null) counts as allowed; only an explicit deny blocks.
            return state != StateFlag.State.DENY;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
