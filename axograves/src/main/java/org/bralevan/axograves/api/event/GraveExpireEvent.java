package org.bralevan.axograves.api.event;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired before a grave expires or is forcefully removed.
 * Cancelling this event prevents the grave from expiring.
 */
public class GraveExpireEvent extends Event implements Cancellable {

    /**
     * Shared by all instances, as Bukkit's handler registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Reasons a grave can expire.
     */
    public enum ExpireReason {
        /** Grave expired due to timeout. */
        TIMEOUT,
        /** Grave removed due to exceeding per-player limit. */
        LIMIT_EXCEEDED,
        /** Grave forcefully removed by an admin command. */
        ADMIN_FORCE,
        /** Grave removed by a purge operation. */
        PURGE
    }

    private final Grave grave;
    private final ExpireReason reason;
    /**
     * The only mutable setting besides cancellation. Listeners can switch between dropping items
     * on the ground and deleting them, but cannot change the grave or the reason.
     */
    private boolean dropItems;
    private boolean cancelled = false;

    /**
     * Creates a new GraveExpireEvent.
     *
     * @param grave     The grave that is expiring.
     * @param reason    The reason for expiration.
     * @param dropItems Whether items should drop or be cleared.
     */
    public GraveExpireEvent(@NotNull Grave grave, @NotNull ExpireReason reason, boolean dropItems) {
        // The async flag comes from the constructing thread. Create and fire the event on the same
        // thread, or Bukkit refuses to dispatch it.
        super(!Bukkit.isPrimaryThread());
        this.grave = grave;
        this.reason = reason;
        this.dropItems = dropItems;
    }

    /**
     * The grave expiring.
     *
     * @return The grave.
     */
    @NotNull
    public Grave getGrave() {
        return grave;
    }

    /**
     * The reason for expiring.
     *
     * @return The expiration reason.
     */
    @NotNull
    public ExpireReason getReason() {
        return reason;
    }

    /**
     * Whether items will be dropped on the ground.
     * If {@code false}, items will be silently deleted.
     *
     * @return {@code true} if items will drop.
     */
    public boolean shouldDropItems() {
        return dropItems;
    }

    /**
     * Sets whether items should be dropped on the ground.
     *
     * @param dropItems {@code true} to drop items on ground, {@code false} to delete.
     */
    public void setDropItems(boolean dropItems) {
        this.dropItems = dropItems;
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
