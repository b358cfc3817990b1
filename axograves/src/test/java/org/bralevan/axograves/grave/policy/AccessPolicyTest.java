/*
 * Tests AccessPolicy.evaluate for a grave owned by one player and killed by another. The cases
 * cover the bypass node and the owner, disabled worlds, looting turned off, the loot permission,
 * the killer skipping the time lock, and the seconds left on a lock. The server and the three
 * players are shared across tests, and each test builds its own policy from the six constructor
 * arguments.
 */
package org.bralevan.axograves.grave.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.policy.AccessPolicy.AccessStatus;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccessPolicyTest {
    static TestServer test;
    static Player owner;
    static Player killer;
    static Player other;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        owner = test.server.join("Owner", false);
        killer = test.server.join("Killer", false);
        other = test.server.join("Other", false);
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Builds a grave owned by Owner at the world spawn, created ageSeconds ago, whose death record
     * names Killer's UUID as the killer and which holds no items.
     */
    static Grave grave(long ageSeconds) {
        DeathInfo death = new DeathInfo(DamageCause.ENTITY_ATTACK, "ENTITY_ATTACK", "Killer", killer.getUniqueId(), true);
        // Subtracting ageSeconds from now sets how much of a time lock has already run.
        return new Grave(UUID.randomUUID(), owner.getUniqueId(), "Owner", test.server.getWorld("world").getSpawnLocation(),
                Instant.now().minusSeconds(ageSeconds), null, death, List.of(), 0, null);
    }

    static AccessStatus status(AccessPolicy policy, Player player, Grave grave) {
        return policy.evaluate(player, grave).status();
    }

    @Test
    void adminBypassAndOwnerAreAllowedEvenInADisabledWorld() {
        AccessPolicy policy = new AccessPolicy(true, false, 300, false, true, List.of("world"));
        Player admin = test.server.join("Admin", false);
        // Only the bypass node is granted here; the owner in the next check is let in by ownership
        // alone.
        admin.setPermission("axograves.admin.bypass", true);
        assertEquals(AccessStatus.ALLOWED, status(policy, admin, grave(0)));
        assertEquals(AccessStatus.ALLOWED, status(policy, owner, grave(0)));
    }

    @Test
    void othersAreDeniedInADisabledWorld() {
        AccessPolicy policy = new AccessPolicy(false, true, 0, true, false, List.of("world"));
        // Even the grave's killer gets DENIED_WORLD_DISABLED when the grave's world is listed.
        assertEquals(AccessStatus.DENIED_WORLD_DISABLED, status(policy, killer, grave(0)));
    }

    @Test
    void disabledLootingDeniesEvenTheKiller() {
        AccessPolicy policy = new AccessPolicy(false, false, 0, true, false, List.of());
        // With looting off, the killer is refused and the status reported is DENIED_PRIVATE.
        assertEquals(AccessStatus.DENIED_PRIVATE, status(policy, killer, grave(0)));
    }

    @Test
    void requiredLootPermissionIsEnforced() {
        AccessPolicy policy = new AccessPolicy(false, true, 0, false, true, List.of());
        Player denied = test.server.join("NoLoot", false);
        // NoLoot has axograves.loot set false and is refused, while Other keeps the server default
        // and is allowed.
        denied.setPermission("axograves.loot", false);
        assertEquals(AccessStatus.DENIED_PRIVATE, status(policy, denied, grave(0)));
        assertEquals(AccessStatus.ALLOWED, status(policy, other, grave(0)));
    }

    @Test
    void killerSkipsTheTimeLock() {
        AccessPolicy policy = new AccessPolicy(true, true, 300, true, true, List.of());
        // The grave is zero seconds old under a 300-second lock, yet the killer is allowed at
        // once.
        assertEquals(AccessStatus.ALLOWED, status(policy, killer, grave(0)));
    }

    @Test
    void withoutOwnerOnlyLootingIsImmediate() {
        AccessPolicy policy = new AccessPolicy(false, true, 300, false, true, List.of());
        // With these flags, a grave zero seconds old is open to a stranger despite the 300-second
        // value.
        assertEquals(AccessStatus.ALLOWED, status(policy, other, grave(0)));
    }

    @Test
    void timeLockDeniesWithTheRemainingSecondsUntilElapsed() {
        AccessPolicy policy = new AccessPolicy(true, true, 300, false, true, List.of());
        // The grave was made 100 seconds ago under a 300-second lock, so 300 - 100 = 200 seconds
        // remain.
        AccessPolicy.AccessDecision locked = policy.evaluate(other, grave(100));
        assertEquals(AccessStatus.DENIED_TIME_LOCKED, locked.status());
        assertEquals(200, locked.secondsUntilLootable());
        // At exactly 300 seconds the lock has ended, so reaching the full time is enough.
        assertEquals(AccessStatus.ALLOWED, status(policy, other, grave(300)));
    }
}
