/*
 * Immutable result of a resolved death: its cause, the cause name used as lookup key, an optional
 * killer name and UUID, and a player-kill flag.
 */
package org.bralevan.axograves.death;

import java.util.UUID;

import org.bukkit.event.entity.EntityDamageEvent;

public record DeathInfo(
        EntityDamageEvent.DamageCause cause,
        String rawCauseName,
        String killerName,
        UUID killerUuid,
        boolean isPvP
) {
    public static DeathInfo unknown() {
        return new DeathInfo(EntityDamageEvent.DamageCause.CUSTOM, "UNKNOWN", null, null, false);
    }
}
