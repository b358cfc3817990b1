package org.bralevan.axograves.api.event;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a player opens a grave's GUI to view or collect items.
 * Cancelling this event prevents the GUI from opening.
 */
public class GraveOpenEvent extends Event implements Cancellable {

    /**
     * Shared by all instances, as Bukkit's handler registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Grave grave;
    private boolean cancelled = false;

    /**
     * Unlike GraveInteractEvent, this event carries no owner flag. It only offers a veto over
     * opening the GUI.
     */
    public GraveOpenEvent(@NotNull Player player, @NotNull Grave grave) {
        // Marked async when built off the main thread. It must be fired on that same thread.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.grave = grave;
    }

    /**
     * The player opening the GUI.
     *
     * @return The player attempting to open the GUI.
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * The grave being opened.
     *
     * @return The grave whose GUI is being opened.
     */
    @NotNull
    public Grave getGrave() {
        return grave;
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
