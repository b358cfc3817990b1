/*
 * Supplies the vertical range that grave placement must stay within for each world. reload reads
 * "spawn-height-limits.<world>.min" and "max" into a map keyed by lowercase world name, so names
 * match regardless of case. getLimits prefers that entry and otherwise derives a range from the
 * world's environment and height. reload runs once in the constructor and must be called again to
 * pick up later config changes.
 */
package org.bralevan.axograves.grave.marker;

import java.util.HashMap;
import java.util.Map;

import org.bralevan.axograves.config.ConfigManager;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

public class HeightLimitConfig {

    public record WorldHeightLimit(int min, int max) {
        /**
         * Keeps y inside [min, max]: with (0, 127), a y of 200 gives 127 and -5 gives 0.
         */
        public int clamp(int y) {
            return Math.max(min, Math.min(max, y));
        }
    }

    private final ConfigManager configManager;
    
    // Map of world name (lowercase) to limits
    private final Map<String, WorldHeightLimit> customLimits = new HashMap<>();

    public HeightLimitConfig(ConfigManager configManager) {
        this.configManager = configManager;
        reload();
    }

    public void reload() {
        // Clearing first means worlds removed from the config fall back to the environment
        // defaults after a reload.
        customLimits.clear();
        ConfigurationSection section = configManager.getConfig().getConfigurationSection("spawn-height-limits");
        if (section == null) return;

        for (String worldKey : section.getKeys(false)) {
            ConfigurationSection worldSec = section.getConfigurationSection(worldKey);
            if (worldSec != null) {
                // A missing min or max falls back separately to -64 or 319. Keys whose value is
                // not a section are skipped.
                int min = worldSec.getInt("min", -64);
                int max = worldSec.getInt("max", 319);
                customLimits.put(worldKey.toLowerCase(), new WorldHeightLimit(min, max));
            }
        }
    }

    public WorldHeightLimit getLimits(World world) {
        if (world == null) {
            // Fallback to reasonable defaults
            return new WorldHeightLimit(-64, 319);
        }

        String worldName = world.getName().toLowerCase();
        if (customLimits.containsKey(worldName)) {
            return customLimits.get(worldName);
        }

        // Use world environment defaults
        return switch (world.getEnvironment()) {
            // The Nether is fixed at 0 to 127 whatever the world's real height. Other environments
            // cap max at 319 and at one below getMaxHeight, so a max height of 320 gives 319.
            case NETHER -> new WorldHeightLimit(0, 127);
            case THE_END -> new WorldHeightLimit(0, Math.min(319, world.getMaxHeight() - 1));
            default -> new WorldHeightLimit(world.getMinHeight(), Math.min(319, world.getMaxHeight() - 1));
        };
    }
}
