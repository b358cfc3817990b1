/*
 * Checks how DeathCauseResolver turns a player's last damage into a DeathInfo, and how it turns a
 * DeathInfo into readable text. The tests share one server with a victim, a second player and a
 * skeleton. Before each test the victim's killer is cleared so no earlier test leaks in. The die
 * helper builds the damage event and resolves a fresh death event.
 */
package org.bralevan.axograves.death;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeathCauseResolverTest {
    static TestServer test;
    static Player victim;
    static Player alex;
    static LivingEntity skeleton;
    /**
     * Only FALL and UNKNOWN get configured texts; every other cause uses the resolver's built-in
     * wording.
     */
    final DeathCauseResolver resolver = new DeathCauseResolver(Map.of("FALL", "Fell", "UNKNOWN", "Someone"));

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        victim = test.server.join("Victim", false);
        alex = test.server.join("Alex", false);
        skeleton = test.server.mob(EntityType.SKELETON, victim.getLocation());
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    @BeforeEach
    void alive() {
        // The victim is shared, so a killer set by one test would otherwise win in the next.
        victim.setKiller(null);
    }

    /**
     * No damager gives a plain damage event; a damager gives a by-entity event. Both deal 20
     * damage, and the death event carries no drops.
     */
    DeathInfo die(Entity damager, DamageCause cause) {
        victim.setLastDamageCause(damager == null ? new EntityDamageEvent(victim, cause, 20)
                : new EntityDamageByEntityEvent(damager, victim, cause, 20));
        return resolver.resolve(new PlayerDeathEvent(victim, List.of(), 0, false));
    }

    static DeathInfo pvp(DamageCause cause) {
        // A player kill carries the cause, its name, "Alex", Alex's id and true. byName has no id
        // and false.
        return new DeathInfo(cause, cause.name(), "Alex", alex.getUniqueId(), true);
    }

    static DeathInfo byName(DamageCause cause, String killer) {
        return new DeathInfo(cause, cause.name(), killer, null, false);
    }

    @Test
    void theRecordedKillerWinsOverTheLastDamager() {
        // Alex is set as killer while the skeleton dealt the last hit, and Alex is credited.
        victim.setKiller(alex);
        assertEquals(pvp(DamageCause.ENTITY_ATTACK), die(skeleton, DamageCause.ENTITY_ATTACK));
    }

    @Test
    void aPlayerHittingDirectlyIsTheKiller() {
        assertEquals(pvp(DamageCause.ENTITY_ATTACK), die(alex, DamageCause.ENTITY_ATTACK));
    }

    @Test
    void aProjectileCreditsAPlayerShooter() {
        assertEquals(pvp(DamageCause.PROJECTILE), die(new Projectile(alex.getLocation(), alex), DamageCause.PROJECTILE));
    }

    @Test
    void aProjectileFromAMobNamesTheMob() {
        assertEquals(byName(DamageCause.PROJECTILE, "Skeleton"), die(new Projectile(skeleton.getLocation(), skeleton), DamageCause.PROJECTILE));
    }

    @Test
    void aProjectileWithoutALivingShooterNamesTheProjectile() {
        // An anonymous source is not a living entity, so the kill goes to the projectile's own
        // name.
        ProjectileSource dispenser = new ProjectileSource() { };
        assertEquals(byName(DamageCause.PROJECTILE, "Arrow"), die(new Projectile(victim.getLocation(), dispenser), DamageCause.PROJECTILE));
    }

    @Test
    void tntCreditsThePlayerWhoLitItAndOtherwiseNamesTheTnt() {
        assertEquals(pvp(DamageCause.ENTITY_EXPLOSION), die(new TNTPrimed(victim.getLocation(), alex), DamageCause.ENTITY_EXPLOSION));
        // TNT lit by the skeleton names the TNT, not the skeleton. Only a player who lit it is
        // credited.
        assertEquals(byName(DamageCause.ENTITY_EXPLOSION, "Tnt"), die(new TNTPrimed(victim.getLocation(), skeleton), DamageCause.ENTITY_EXPLOSION));
    }

    @Test
    void otherDamagersAreNamedByCustomNameOrReadableType() {
        // TEXT_DISPLAY reads as "Text display": first letter capital, the rest lower case,
        // underscores as spaces.
        assertEquals("Text display", die(new Entity(EntityType.TEXT_DISPLAY, null), DamageCause.CONTACT).killerName());
        Entity named = new Entity(EntityType.TEXT_DISPLAY, null) {
            @Override
            public String getCustomName() {
                return "Spike";
            }
        };
        assertEquals("Spike", die(named, DamageCause.CONTACT).killerName());
    }

    @Test
    void environmentalDeathsHaveNoKillerAndMissingDamageIsUnknown() {
        assertEquals(byName(DamageCause.FALL, null), die(null, DamageCause.FALL));
        // No recorded damage at all resolves to DeathInfo.unknown().
        victim.setLastDamageCause(null);
        assertEquals(DeathInfo.unknown(), resolver.resolve(new PlayerDeathEvent(victim, List.of(), 0, false)));
    }

    @Test
    void configuredTranslationsWinOverBuiltIns() {
        assertEquals("Fell", resolver.getTranslatedCause(byName(DamageCause.FALL, null)));
        // PROJECTILE has no configured text, so the built-in "Proyectil de Alex" is used with the
        // killer's name.
        assertEquals("Proyectil de Alex", resolver.getTranslatedCause(byName(DamageCause.PROJECTILE, "Alex")));
    }

    @Test
    void withoutAKillerTheKillerPhraseIsDroppedOrTheUnknownNameUsed() {
        // A blank killer name drops the "de ..." part. An ENTITY_ATTACK with no killer takes the
        // configured UNKNOWN text.
        assertEquals("Proyectil", resolver.getTranslatedCause(byName(DamageCause.PROJECTILE, " ")));
        assertEquals("Someone", resolver.getTranslatedCause(byName(DamageCause.ENTITY_ATTACK, null)));
    }

    @Test
    void anUnknownCauseReadsAsNaturalDeath() {
        // A cause name the resolver does not know falls back to "Muerte natural".
        assertEquals("Muerte natural", resolver.getTranslatedCause(new DeathInfo(DamageCause.CUSTOM, "NEW_CAUSE", null, null, false)));
    }
}
