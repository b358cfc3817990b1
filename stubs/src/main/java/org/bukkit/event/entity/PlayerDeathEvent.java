// Stand-in for the Paper API (not served by any registry we reach): a player died; the drops, kept
// items and what the player keeps after respawn can still be changed.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Extends Event directly with its own handler list, unlike Bukkit, where it extends
 * EntityDeathEvent and inherits that event's members.
 */
public class PlayerDeathEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private final Player player;
    private final List<ItemStack> drops;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    private int droppedExp;
    private boolean keepInventory;
    private boolean keepLevel;
    private int newExp;
    private int newLevel;
    private int newTotalExp;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.droppedExp = droppedExp;
        this.keepInventory = keepInventory;
        this.keepLevel = keepInventory;
    }

    public Player getEntity() {
        return player;
    }

    public Player getPlayer() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }

    public int getDroppedExp() {
        return droppedExp;
    }

    public void setDroppedExp(int droppedExp) {
        this.droppedExp = droppedExp;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }

    public boolean getKeepLevel() {
        return keepLevel;
    }

    public void setKeepLevel(boolean keepLevel) {
        this.keepLevel = keepLevel;
    }

    public int getNewExp() {
        return newExp;
    }

    public void setNewExp(int newExp) {
        this.newExp = newExp;
    }

    public int getNewLevel() {
        return newLevel;
    }

    public void setNewLevel(int newLevel) {
        this.newLevel = newLevel;
    }

    public int getNewTotalExp() {
        return newTotalExp;
    }

    public void setNewTotalExp(int newTotalExp) {
        this.newTotalExp = newTotalExp;
    }
}
