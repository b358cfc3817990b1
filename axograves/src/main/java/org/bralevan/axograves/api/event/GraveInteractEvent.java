package org.bralevan.axograves.api.event;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player right-clicks an existing grave.
 * Cancelling this event prevents the GUI from opening.
 */
public class GraveInteractEvent extends Event implements Cancellable {

    /**
     * Shared by all instances, as Bukkit's handler registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Grave grave;
    /**
     * Computed by whoever fires the event and read-only afterwards. Listeners can veto the
     * interaction but cannot change who counts as owner.
     */
    private final boolean isOwner;
    private boolean cancelled = false;

    /**
     * Creates a new GraveInteractEvent.
     *
     * @param player  The player interacting with the grave.
     * @param grave   The grave being interacted with.
     * @param isOwner Whether the player is the owner of this grave.
     */
    public GraveInteractEvent(@NotNull Player player, @NotNull Grave grave, boolean isOwner) {
        // The async flag comes from the constructing thread, so the event must be fired from that
        // same thread.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.grave = grave;
        this.isOwner = isOwner;
    }

    /**
     * The player interacting with the grave.
     *
     * @return The player.
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * The grave being interacted with.
     *
     * @return The grave.
     */
    @NotNull
    public Grave getGrave() {
        return grave;
    }

    /**
     * Whether the interacting player is the owner of this grave.
     *
     * @return {@code true} if the player is the grave owner.
     */
    public boolean isOwner() {
        return isOwner;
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
