package org.bralevan.axograves.platform;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugin work on the server's main thread through the server's scheduler. The location and
 * player variants name where the work belongs; on this server all of them run on the main thread.
 */
public class TaskScheduler {

    private final JavaPlugin plugin;

    public TaskScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the task on the main thread on the next tick. Safe to call from any thread.
     */
    public void runSync(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    /**
     * Runs the task on the thread that owns the given location.
     */
    public void runAt(Location location, Runnable task) {
        runSync(task);
    }

    /**
     * Runs the task on the thread that owns the given player.
     */
    public void runFor(Player player, Runnable task) {
        runSync(task);
    }

    /**
     * Runs the task for the given player after the given delay in ticks.
     */
    public void runForLater(Player player, Runnable task, long delayTicks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    /**
     * Runs the task on the main thread after the delay and then every period, both in ticks.
     */
    public TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return new TaskHandle(plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /**
     * Handle to a scheduled repeating task, so its owner can cancel it.
     */
    public static final class TaskHandle {

        private final BukkitTask task;

        private TaskHandle(BukkitTask task) {
            this.task = task;
        }

        public void cancel() {
            task.cancel();
        }

        public boolean isCancelled() {
            return task.isCancelled();
        }
    }
}
