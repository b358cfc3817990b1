/*
 * Possible results of a grave teleport request, from done to unavailable.
 */
package org.bralevan.axograves.grave;

public enum TeleportOutcome {
    TELEPORTED,
    WARMUP_STARTED,
    ALREADY_PENDING,
    COOLDOWN_ACTIVE,
    UNAVAILABLE
}
