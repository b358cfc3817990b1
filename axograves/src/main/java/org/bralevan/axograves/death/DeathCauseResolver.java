/*
 * Turns a player's death event into a DeathInfo and later renders that info as readable cause
 * text. resolve reads the victim's last damage event and keeps its cause. It then looks for who is
 * behind the death, preferring a recorded player killer, then the direct damager, a projectile's
 * shooter or a primed TNT's source. getTranslatedCause looks the cause name up in the translation
 * map given at construction, falls back to built-in Spanish texts, and fills or strips the
 * {killer} placeholder. The same map also supplies the UNKNOWN text used for missing killers and
 * entities.
 */
package org.bralevan.axograves.death;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.projectiles.ProjectileSource;

public class DeathCauseResolver {

    /**
     * Keys are damage cause enum names, plus UNKNOWN, and values are texts that may hold a
     * {killer} placeholder; this class only reads the map.
     */
    private final Map<String, String> translations;

    public DeathCauseResolver(Map<String, String> translations) {
        this.translations = translations;
    }

    /**
     * Returns DeathInfo.unknown() when the event, the victim or the last damage cause is missing.
     * Only player killers set a UUID and isPvP. Mobs, mob projectiles and other entities only
     * yield a display name, and causes with no entity damager, such as a fall, leave the killer
     * null.
     */
    public DeathInfo resolve(PlayerDeathEvent event) {
        if (event == null || event.getEntity() == null) {
            return DeathInfo.unknown();
        }

        Player victim = event.getEntity();
        EntityDamageEvent lastDamage = victim.getLastDamageCause();
        
        if (lastDamage == null) {
            return DeathInfo.unknown();
        }

        EntityDamageEvent.DamageCause cause = lastDamage.getCause();
        String killerName = null;
        UUID killerUuid = null;
        boolean isPvP = false;

        // Prefer the killer recorded on the victim
        if (victim.getKiller() != null) {
            Player killer = victim.getKiller();
            killerName = killer.getName();
            killerUuid = killer.getUniqueId();
            isPvP = true;
        } else if (lastDamage instanceof EntityDamageByEntityEvent damageByEntity) {
            Entity damager = damageByEntity.getDamager();

            if (damager instanceof Player killerPlayer) {
                killerName = killerPlayer.getName();
                killerUuid = killerPlayer.getUniqueId();
                isPvP = true;
            } else if (damager instanceof Projectile projectile) {
                // The shooter decides the credit: a player makes it PvP and a living mob gives its
                // own name. Anything else, such as a null shooter or a block source, falls back to
                // naming the projectile itself.
                ProjectileSource source = projectile.getShooter();
                if (source instanceof Player projectileKiller) {
                    killerName = projectileKiller.getName();
                    killerUuid = projectileKiller.getUniqueId();
                    isPvP = true;
                } else if (source instanceof LivingEntity livingEntity) {
                    killerName = resolveEntityName(livingEntity);
                } else {
                    killerName = resolveEntityName(damager); // shooter is not a living entity
                }
            } else if (damager instanceof TNTPrimed tnt) {
                // Primed TNT is credited to the player recorded as its source; otherwise the TNT
                // entity itself is named.
                if (tnt.getSource() instanceof Player tntKiller) {
                    killerName = tntKiller.getName();
                    killerUuid = tntKiller.getUniqueId();
                    isPvP = true;
                } else {
                    killerName = resolveEntityName(damager);
                }
            } else {
                killerName = resolveEntityName(damager);
            }
        }

        // The raw cause name is the enum constant's name, e.g. PROJECTILE, and is the key
        // getTranslatedCause later looks up.
        return new DeathInfo(cause, cause.name(), killerName, killerUuid, isPvP);
    }

    /**
     * Example: a PROJECTILE death caused by a mob named Skeleton, with no configured text, uses
     * the fallback "Proyectil de {killer}" and gives "Proyectil de Skeleton". With no killer the
     * phrase " de {killer}" is removed, giving "Proyectil". A null info yields the UNKNOWN text.
     */
    public String getTranslatedCause(DeathInfo deathInfo) {
        if (deathInfo == null) {
            return getRawTranslation("UNKNOWN", "Desconocida");
        }

        String causeKey = deathInfo.rawCauseName();
        String translation = translations.get(causeKey);

        if (translation == null) {
            // Default builtins fallback if config misses them
            translation = getFallbackTranslation(causeKey);
        }

        // A blank killer name is handled the same as no killer.
        if (deathInfo.killerName() != null && !deathInfo.killerName().isBlank()) {
            return translation.replace("{killer}", deathInfo.killerName());
        } else {
            // No killer: drop the killer phrase, or fall back to the unknown name
            return translation.replace(" de {killer}", "")
                    .replace(" from {killer}", "")
                    .replace("{killer}", getRawTranslation("UNKNOWN", "Desconocido"));
        }
    }

    private String getRawTranslation(String key, String defaultValue) {
        return translations.getOrDefault(key, defaultValue);
    }

    /**
     * Prefers a non-blank custom name; otherwise it turns the entity type name into words, e.g.
     * CAVE_SPIDER becomes "cave spider" and then "Cave spider".
     */
    private String resolveEntityName(Entity entity) {
        if (entity == null) {
            return getRawTranslation("UNKNOWN", "Desconocido");
        }
        if (entity.getCustomName() != null && !entity.getCustomName().isBlank()) {
            return entity.getCustomName();
        }
        String typeName = entity.getType().name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
    }

    /**
     * Used only when the map lacks the cause. Entries with {killer} rely on getTranslatedCause to
     * fill or strip it, and any unlisted cause, including UNKNOWN, gets the default text.
     */
    private String getFallbackTranslation(String causeKey) {
        return switch (causeKey) {
            case "FALL" -> "Caída";
            case "FIRE", "FIRE_TICK" -> "Fuego";
            case "LAVA" -> "Lava";
            case "DROWNING" -> "Ahogamiento";
            case "SUFFOCATION" -> "Sofocación";
            case "ENTITY_ATTACK" -> "{killer}"; // translate to exactly the killer's name/mob
            case "ENTITY_SWEEP_ATTACK" -> "{killer}";
            case "PROJECTILE" -> "Proyectil de {killer}";
            case "BLOCK_EXPLOSION" -> "Explosión";
            case "ENTITY_EXPLOSION" -> "Explosión";
            case "VOID" -> "Vacío";
            case "LIGHTNING" -> "Rayo";
            case "MAGIC" -> "Magia";
            case "STARVATION" -> "Hambre";
            case "POISON" -> "Veneno";
            case "WITHER" -> "Efecto Wither";
            case "THORNS" -> "Espinas de {killer}";
            case "DRAGON_BREATH" -> "Aliento de Dragón";
            case "FLY_INTO_WALL" -> "Impacto contra una pared";
            case "HOT_FLOOR" -> "Suelo caliente";
            case "CRAMMING" -> "Aplastamiento";
            case "FREEZE" -> "Congelamiento";
            case "SONIC_BOOM" -> "Onda sónica";
            case "CONTACT" -> "Espinas de Cactus";
            case "KILL" -> "Comando";
            default -> "Muerte natural";
        };
    }
}
