package org.bralevan.axograves.util;

import java.time.Duration;
import java.time.Instant;

/**
 * Formats durations for holograms, menus, compasses and messages, e.g. "1h 2m 5s", "4m 0s" or "9s".
 */
public final class TimeFormatter {

    /**
     * Shown for a grave that never expires, i.e. one with no expiry instant.
     */
    public static final String NEVER = "Permanente";

    private TimeFormatter() {
    }

    /**
     * Time left until the given instant. A past instant gives "0s", never a negative time.
     */
    public static String formatRemainingTime(Instant expiresAt) {
        if (expiresAt == null) {
            return NEVER;
        }
        long seconds = Duration.between(Instant.now(), expiresAt).getSeconds();
        return formatSeconds(seconds);
    }

    /**
     * Hours appear only from one hour up and minutes only from one minute up; seconds always
     * appear. Negative values count as zero.
     */
    public static String formatSeconds(long totalSeconds) {
        long seconds = Math.max(0L, totalSeconds);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        if (hours > 0) {
            return hours + "h " + minutes + "m " + secs + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }
}
