package org.bralevan.axograves.api;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public API entry point for AxoGraves.
 * <p>
 * It provides read-only access to grave data and exposes methods meant to be
 * used from external code.
 * </p>
 */

public class AxoGravesAPI {

    /**
     * Holds the most recently constructed instance; every construction replaces it.
     */
    private static AxoGravesAPI instance;
    private final GraveService graveService;

    /**
     * Construct a new API instance bound to the provided {@link GraveService}.
     * <p>
     * The constructor also registers this instance as the running API instance
     * available via {@link #get()}.
     * </p>
     *
     * @param graveService the service used to query grave state
     */
    public AxoGravesAPI(@NotNull GraveService graveService) {
        this.graveService = graveService;
        // Publishing here makes get() succeed as soon as any instance exists, and a second
        // construction silently takes over from the first.
        instance = this;
    }

    /**
     * Retrieve the currently running API instance.
     * <p>
     * Calling this method before the plugin has finished initialization will throw
     * an {@link IllegalStateException}.
     * </p>
     *
     * @return the active {@link AxoGravesAPI} instance
     * @throws IllegalStateException if the API instance is not yet initialized
     */
    @NotNull
    public static AxoGravesAPI get() {
        // Stays null until the constructor has run at least once.
        if (instance == null) {
            throw new IllegalStateException("AxoGravesAPI is not initialized yet. Ensure AxoGraves is loaded.");
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // PUBLIC METHODS EXPOSED TO OTHERS PLUGINS
    // -------------------------------------------------------------------------

    /**
     * Retrieve a grave by its identifier if present and active.
     * <p>
     * This method is read-only and delegates to the server's {@link GraveService}.
     * </p>
     *
     * @param graveId the UUID of the grave to look up (nullable)
     * @return an {@link Optional} containing the {@link Grave} if it exists and is active, otherwise empty
     */
    public Optional<Grave> getGrave(@Nullable UUID graveId) {
        // A null id returns empty without reaching the service.
        if (graveId == null) return Optional.empty();
        return graveService.getActiveGrave(graveId);
    }

    /**
     * Retrieve all active graves owned by the specified player.
     *
     * @param playerUuid the UUID of the player (nullable)
     * @return an immutable empty list when {@code playerUuid} is {@code null}, otherwise a list of active graves (possibly empty)
     */
    @NotNull
    public List<Grave> getActiveGraves(@Nullable UUID playerUuid) {
        // A null owner gets the shared immutable empty list, so callers must not add to the
        // result.
        if (playerUuid == null) return Collections.emptyList();
        return graveService.getActiveGravesForPlayer(playerUuid);
    }

    /**
     * Access all active graves on the server.
     * <p>
     * The returned collection should be treated as read-only by callers.
     * </p>
     *
     * @return a collection of all active {@link Grave} objects
     */
    @NotNull
    public Collection<Grave> getAllActiveGraves() {
        return graveService.getAllActiveGraves();
    }

    /**
     * Find a grave located at the provided block, if any.
     *
     * @param block the block to check (nullable)
     * @return an {@link Optional} containing the {@link Grave} at that block if present
     */
    public Optional<Grave> getGraveAt(@Nullable Block block) {
        if (block == null) return Optional.empty();
        return graveService.getActiveGraveAt(block);
    }

    /**
     * Find a grave located at the provided location, if any.
     * <p>
     * The method safely handles null or world-less locations and returns empty when appropriate.
     * </p>
     *
     * @param location the location to check (nullable)
     * @return an {@link Optional} containing the {@link Grave} at that location if present
     */
    public Optional<Grave> getGraveAt(@Nullable Location location) {
        // A location without a world cannot resolve to a block, so it is rejected before
        // getBlock(). Valid locations then use the Block overload and get the same active-grave
        // lookup.
        if (location == null || location.getWorld() == null) return Optional.empty();
        return getGraveAt(location.getBlock());
    }
}
