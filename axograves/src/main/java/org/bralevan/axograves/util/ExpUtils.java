package org.bralevan.axograves.util;

import org.bukkit.entity.Player;

/**
 * Experience in points, on the game's level curve. The player's own total counter is not read,
 * because it is not lowered when levels are spent; the points come from level and progress.
 */
public final class ExpUtils {

    private ExpUtils() {
    }

    /**
     * Points held by the player: those needed to reach the current level plus the progress
     * towards the next one.
     */
    public static int getTotalExperience(Player player) {
        int level = player.getLevel();
        return getExpAtLevel(level) + Math.round(player.getExp() * getExpToNextLevel(level));
    }

    /**
     * Sets level and progress from a number of points. Negative amounts count as zero.
     */
    public static void setTotalExperience(Player player, int amount) {
        int remaining = Math.max(0, amount);
        int level = 0;
        while (remaining >= getExpToNextLevel(level)) {
            remaining -= getExpToNextLevel(level);
            level++;
        }
        player.setLevel(level);
        player.setExp((float) remaining / getExpToNextLevel(level));
        player.setTotalExperience(Math.max(0, amount));
    }

    public static void addExperience(Player player, int amount) {
        setTotalExperience(player, getTotalExperience(player) + amount);
    }

    /**
     * The share of the stored points given back, rounded down. The percentage is kept to 0..100,
     * so 150 gives everything back and -10 gives nothing.
     */
    public static int calculateRecoveredExp(int storedExp, double percentage) {
        double clamped = Math.max(0.0, Math.min(100.0, percentage));
        return (int) Math.floor(Math.max(0, storedExp) * clamped / 100.0);
    }

    /**
     * Points needed to go from the given level to the next: 2L+7 up to level 15, 5L-38 up to 30,
     * 9L-158 above.
     */
    private static int getExpToNextLevel(int level) {
        if (level <= 15) {
            return 2 * level + 7;
        }
        if (level <= 30) {
            return 5 * level - 38;
        }
        return 9 * level - 158;
    }

    /**
     * Points needed to reach the given level from zero: L^2+6L up to 16, 2.5L^2-40.5L+360 up to
     * 31, 4.5L^2-162.5L+2220 above. The halved terms are exact for every level.
     */
    private static int getExpAtLevel(int level) {
        long l = level;
        if (l <= 16) {
            return (int) (l * l + 6 * l);
        }
        if (l <= 31) {
            return (int) ((5 * l * l - 81 * l) / 2 + 360);
        }
        return (int) ((9 * l * l - 325 * l) / 2 + 2220);
    }
}
