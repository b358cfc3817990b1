package org.bralevan.axograves.api.event;

import java.util.List;

import org.bralevan.axograves.death.DeathInfo;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a grave is spawned after a player death.
 * Cancelling this event prevents the grave from being created.
 */
public class GravePreSpawnEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Not final, so listeners can move the grave through setLocation.
     */
    private Location location;
    private final DeathInfo deathInfo;
    /**
     * The constructor keeps the caller's list reference, so edits made through getItems() change
     * the list the caller passed in.
     */
    private final List<ItemStack> items;
    /**
     * Final with no setter. Listeners can change the items and the location but not the experience
     * amount.
     */
    private final int experience;
    private boolean cancelled = false;

    public GravePreSpawnEvent(@NotNull Player player, @NotNull Location location,
                              @NotNull DeathInfo deathInfo, @NotNull List<ItemStack> items, int experience) {
        // Async when built off the main thread. Bukkit refuses to fire it from a thread other than
        // the one it was built on.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.location = location;
        this.deathInfo = deathInfo;
        this.items = items;
        this.experience = experience;
    }

    /**
     * The player who died.
     *
     * @return The player whose death triggered this event.
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * The location where the grave will be placed.
     *
     * @return The grave location.
     */
    @NotNull
    public Location getLocation() {
        return location;
    }

    /**
     * Sets the location where the grave will be placed.
     *
     * @param location The new grave location.
     */
    public void setLocation(@NotNull Location location) {
        // Stored as given; the @NotNull contract is the only guard on this value.
        this.location = location;
    }

    /**
     * Informações de contexto sobre a morte (causa + killer + world name).
     *
     * @return Death info with cause and killer details.
     */
    @NotNull
    public DeathInfo getDeathInfo() {
        return deathInfo;
    }

    /**
     * The items that will be stored in the grave.
     * You can modify this list to add/remove items.
     *
     * @return A mutable list of items for the grave.
     */
    @NotNull
    public List<ItemStack> getItems() {
        return items;
    }

    /**
     * The amount of experience that will be stored in the grave.
     *
     * @return The experience points.
     */
    public int getExperience() {
        return experience;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    @NotNull
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
