package org.bralevan.axograves.api.event;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once a grave stands in the world, after its marker and hologram are placed.
 * This event cannot be cancelled; use GravePreSpawnEvent to stop or change a grave.
 */
public class GraveSpawnEvent extends Event {

    /**
     * Shared by all instances, as Bukkit's handler registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Grave grave;

    /**
     * Creates a new GraveSpawnEvent.
     *
     * @param player The player whose death created the grave.
     * @param grave  The grave that was spawned.
     */
    public GraveSpawnEvent(@NotNull Player player, @NotNull Grave grave) {
        // The async flag comes from the constructing thread, so the event must be fired from that
        // same thread.
        super(!Bukkit.isPrimaryThread());
        this.player = player;
        this.grave = grave;
    }

    /**
     * The player whose death created the grave.
     *
     * @return The grave owner.
     */
    @NotNull
    public Player getPlayer() {
        return player;
    }

    /**
     * The grave that was spawned.
     *
     * @return The grave.
     */
    @NotNull
    public Grave getGrave() {
        return grave;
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
