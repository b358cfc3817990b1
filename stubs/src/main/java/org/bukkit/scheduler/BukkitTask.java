// Stand-in for the Paper API (not served by any registry we reach): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable work;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable work, long nextRun, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.work = work;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
