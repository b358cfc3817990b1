package org.bralevan.axograves.api.event;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player claims items or fully collects a grave.
 */
public class GraveClaimEvent extends Event implements Cancellable {

    /**
     * One handler list shared by all instances. getHandlers() and the static getHandlerList() must
     * return the same object for Bukkit to register and dispatch listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Grave grave;
    /**
     * Fixed at construction. A listener can cancel the claim but cannot turn a partial claim into
     * a full one.
     */
    private final boolean fullyClaimed;
    private boolean cancelled = false;

    /**
     * Creates a new GraveClaimEvent.
     *
     * @param player       The player claiming items from the grave.
     * @param grave        The grave being looted.
     * @param fullyClaimed Whether this claim will empty the entire grave.
     */
    public GraveClaimEvent(@NotNull Player player, @NotNull Grave grave, boolean fullyClaimed) {
        // Bukkit requires an event's async flag to match the thread that fires it, so build the
        // event on the thread that will call it.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.grave = grave;
        this.fullyClaimed = fullyClaimed;
    }

    /**
     * The player claiming items.
     *
     * @return The player.
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * The grave being claimed.
     *
     * @return The grave.
     */
    @NotNull
    public Grave getGrave() {
        return grave;
    }

    /**
     * Whether this claim will fully collect the grave (break the block).
     *
     * @return {@code true} if the grave will be fully claimed.
     */
    public boolean isFullyClaimed() {
        return fullyClaimed;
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
