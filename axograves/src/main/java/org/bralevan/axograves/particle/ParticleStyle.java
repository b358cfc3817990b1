/*
 * Lists the base particle styles. fromString maps a config name to one, ignoring case and outer
 * spaces, and falls back to SOUL_AURA for null or unknown names.
 */
package org.bralevan.axograves.particle;

public enum ParticleStyle {
    SOUL_AURA,
    SPIRAL,
    HALO,
    BEACON_PILLAR,
    TOTEM_PULSE,
    CUSTOM_DUST,
    AMBIENT;

    public static ParticleStyle fromString(String name) {
        if (name == null) return SOUL_AURA;
        try {
            return ParticleStyle.valueOf(name.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return SOUL_AURA;
        }
    }
}
