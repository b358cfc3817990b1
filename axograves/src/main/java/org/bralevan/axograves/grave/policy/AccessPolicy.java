package org.bralevan.axograves.grave.policy;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.entity.Player;

/**
 * Evaluates access permissions for grave looting.
 *
 * <p>Determines whether a player can interact with a grave based on:</p>
 * <ul>
 *   <li>Ownership (owner always has access)</li>
 *   <li>Temporal restrictions (time lock)</li>
 *   <li>Killer priority (optional killer access)</li>
 *   <li>World restrictions (disabled worlds)</li>
 *   <li>Permission bypass (admin access)</li>
 * </ul>
 */
public class AccessPolicy {

    private final boolean ownerOnly;
    private final boolean lootingEnabled;
    private final long lootingAllowAfterSeconds;
    private final boolean killerCanLoot;
    private final boolean requirePermission;
    private final List<String> disabledWorlds;

    /**
     * Result of an access evaluation.
     */
    public record AccessDecision(AccessStatus status, long secondsUntilLootable) {
        /**
         * @return true if access is allowed
         */
        public boolean isAllowed() {
            return status == AccessStatus.ALLOWED;
        }
    }

    /**
     * Access status enumeration.
     */
    public enum AccessStatus {
        /** Player can access grave immediately */
        ALLOWED,
        /** Access denied: player does not own grave and may not loot it */
        DENIED_PRIVATE,
        /** Access denied: time lock is active */
        DENIED_TIME_LOCKED,
        /** Access denied: grave is in disabled world */
        DENIED_WORLD_DISABLED
    }

    /**
     * Creates a new access policy.
     *
     * @param ownerOnly whether non-owners must wait for the time lock
     * @param lootingEnabled whether others can loot
     * @param lootingAllowAfterSeconds seconds until grave becomes public
     * @param killerCanLoot whether the killer has priority access
     * @param requirePermission whether looting requires permission
     * @param disabledWorlds world names where grave interaction is disabled
     */
    public AccessPolicy(boolean ownerOnly, boolean lootingEnabled, long lootingAllowAfterSeconds,
                        boolean killerCanLoot, boolean requirePermission, List<String> disabledWorlds) {
        this.ownerOnly = ownerOnly;
        this.lootingEnabled = lootingEnabled;
        // Negative configured delays are clamped to zero, meaning no wait once the time lock
        // applies.
        this.lootingAllowAfterSeconds = Math.max(0, lootingAllowAfterSeconds);
        this.killerCanLoot = killerCanLoot;
        this.requirePermission = requirePermission;
        // A null list means no world is disabled.
        this.disabledWorlds = disabledWorlds != null ? disabledWorlds : List.of();
    }

    /**
     * Evaluates whether a player can access a grave.
     *
     * @param player the player attempting access
     * @param grave the grave they want to access
     * @return the access decision with reason and timing info
     */
    public AccessDecision evaluate(Player player, Grave grave) {
        if (player == null || grave == null) {
            // Missing inputs are denied rather than throwing.
            return new AccessDecision(AccessStatus.DENIED_PRIVATE, 0);
        }

        // Admin bypass - always allow
        if (PermissionUtil.hasAdminBypass(player)) {
            // Checked before the world rule, so admins keep access even in disabled worlds.
            return new AccessDecision(AccessStatus.ALLOWED, 0);
        }

        // Owner always has access
        if (grave.isOwner(player.getUniqueId())) {
            // Owners are also checked before the world rule and never hit the time lock.
            return new AccessDecision(AccessStatus.ALLOWED, 0);
        }

        // Check world restrictions
        String worldName = grave.getLocation().getWorld() != null ?
            grave.getLocation().getWorld().getName() : "";
        // An unloaded world yields an empty name, which only matches if the list contains an empty
        // entry.
        if (disabledWorlds.contains(worldName)) {
            return new AccessDecision(AccessStatus.DENIED_WORLD_DISABLED, 0);
        }

        // Looting not allowed at all for non-owners
        if (!lootingEnabled) {
            // This denies every non-owner, the killer included, because it runs before the killer
            // check.
            return new AccessDecision(AccessStatus.DENIED_PRIVATE, 0);
        }

        // Permission check for looting
        if (requirePermission && !PermissionUtil.canLoot(player)) {
            return new AccessDecision(AccessStatus.DENIED_PRIVATE, 0);
        }

        // Killer priority - if killer can loot and this player is the killer
        if (killerCanLoot && grave.getDeathInfo().killerUuid() != null) {
            if (Objects.equals(grave.getDeathInfo().killerUuid(), player.getUniqueId())) {
                // The killer must still pass the permission check above but skips the time lock
                // below.
                return new AccessDecision(AccessStatus.ALLOWED, 0);
            }
        }

        // Without owner-only mode, looting is open immediately
        if (!ownerOnly) {
            // With owner-only off, the time lock is never consulted.
            return new AccessDecision(AccessStatus.ALLOWED, 0);
        }

        // Check time lock
        long secondsElapsed = Duration.between(grave.getCreatedAt(), Instant.now()).getSeconds();
        // Access opens once elapsed equals the lock, not only after it.
        if (secondsElapsed < lootingAllowAfterSeconds) {
            long timeRemaining = lootingAllowAfterSeconds - secondsElapsed;
            return new AccessDecision(AccessStatus.DENIED_TIME_LOCKED, timeRemaining);
        }

        // All checks passed - time lock elapsed
        return new AccessDecision(AccessStatus.ALLOWED, 0);
    }
}
