// Stand-in for the Paper API (not served by any registry we reach): runs tasks on the main thread,
// from the next tick on. Tasks may be scheduled from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, -1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // In Paper a negative period makes the task run once, and only a period of zero becomes 1;
        // this stub turns every period below 1 into 1, so the task repeats.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.stream().filter(task -> task.getOwner() == plugin).forEach(BukkitTask::cancel);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        synchronized (tasks) {
            BukkitTask task = new BukkitTask(ids.incrementAndGet(), plugin, work, currentTick + Math.max(1L, delay), period);
            tasks.add(task);
            return task;
        }
    }

    /** Whether a task is waiting to run. */
    public boolean hasPendingTasks() {
        synchronized (tasks) {
            return tasks.stream().anyMatch(task -> !task.isCancelled() && task.period < 0);
        }
    }

    /** One server tick: runs every task that is due, in the order they were scheduled. */
    public void mainThreadHeartbeat() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            try {
                task.work.run();
            } catch (RuntimeException exception) {
                task.getOwner().getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " generated an exception", exception);
            }
            synchronized (tasks) {
                if (task.period < 0) {
                    task.cancel();
                } else {
                    task.nextRun = currentTick + task.period;
                }
            }
        }
    }
}
