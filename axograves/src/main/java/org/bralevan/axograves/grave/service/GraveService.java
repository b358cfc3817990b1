package org.bralevan.axograves.grave.service;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axograves.api.event.GraveExpireEvent;
import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.grave.inventory.InventoryReconciler;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Central coordination port for the AxoGraves grave lifecycle.
 *
 * <p>Covers creation, claim, loot, removal, expiration, and query operations.</p>
 */
public interface GraveService {

    // Grave Lifecycle

    /**
     * Creates a new grave at the specified location.
     *
     * @param player        the player who died
     * @param location      the death location
     * @param deathInfo     death information
     * @param items         items to store in grave
     * @param experienceLevels experience to store
     * @return CompletableFuture with the created Grave
     */
    CompletableFuture<Grave> createGrave(
            Player player,
            Location location,
            DeathInfo deathInfo,
            List<ItemStack> items,
            int experienceLevels
    );

    // Claim Flow

    /**
     * Claims a grave, returning items to the player.
     *
     * @param player       the claiming player
     * @param grave        the grave to claim
     * @return CompletableFuture with reconciliation result
     */
    CompletableFuture<InventoryReconciler.ReconcileResult> claimGrave(Player player, Grave grave);

    /**
     * Picks up a single item from the grave for the player.
     *
     * @param player the looting player
     * @param grave  the grave the item belongs to
     * @param item   the specific grave item to pick up
     * @return CompletableFuture that resolves to {@code true} if the pickup succeeded
     */
    CompletableFuture<Boolean> lootItem(Player player, Grave grave, GraveItem item);

    /**
     * Picks up the stored experience from the grave and grants it to the player.
     *
     * @param player the looting player
     * @param grave  the grave holding the experience
     * @return CompletableFuture resolving to the amount of experience picked up
     */
    CompletableFuture<Integer> lootExperience(Player player, Grave grave);

    // Removal and Expiration

    /**
     * Removes a grave.
     *
     * @param grave the grave to remove
     * @return CompletableFuture that completes when removal finishes
     */
    CompletableFuture<Void> removeGrave(Grave grave);

    /**
     * Expires a grave.
     *
     * @param grave the grave to expire
     * @return CompletableFuture that completes when expiration finishes
     */
    CompletableFuture<Void> expireGrave(Grave grave);

    /**
     * Expires a grave with a specific reason.
     *
     * @param grave  the grave to expire
     * @param reason the expiration reason
     * @return CompletableFuture that completes when expiration finishes
     */
    CompletableFuture<Void> expireGrave(Grave grave, GraveExpireEvent.ExpireReason reason);

    // Queries

    /**
     * Gets the active grave for a player.
     *
     * @param playerId the player UUID
     * @return Optional containing the active Grave, or empty if none
     */
    Optional<Grave> getActiveGrave(UUID playerId);

    /**
     * Gets a grave whose physical structure occupies the given block, if any.
     *
     * @param block the block to check
     * @return Optional containing the matching grave, or empty if none
     */
    Optional<Grave> getActiveGraveAt(Block block);

    /**
     * Gets all active graves for a player.
     *
     * @param playerId the player UUID
     * @return list of active graves (may be empty)
     */
    List<Grave> getActiveGravesForPlayer(UUID playerId);

    /**
     * Gets all currently active graves in all worlds.
     *
     * @return collection of active graves
     */
    Collection<Grave> getAllActiveGraves();

    // Cache Management

    /**
     * Registers a grave that has been loaded from storage.
     *
     * @param grave the loaded grave
     */
    void registerLoadedGrave(Grave grave);

    /**
     * Reloads configuration-sensitive data.
     */
    void reload();
}
