// Stand-in for the Bukkit API's BukkitRunnable (Spigot 1.8.8): a task that can cancel itself, only the members this project calls.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private volatile boolean cancelled;
    private volatile Future<?> task;

    public synchronized void runTaskTimer(Plugin plugin, long delayTicks, long periodTicks) {
        if (task != null)
            throw new IllegalStateException("Already scheduled");
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!cancelled)
                run();
        }, delayTicks, periodTicks);
        if (cancelled)
            task.cancel(false);
    }

    // Stops later runs; a run in progress finishes.
    public void cancel() {
        // Allowed before scheduling here, where Bukkit throws IllegalStateException because no
        // task exists yet.
        cancelled = true;
        Future<?> scheduled = task;
        if (scheduled != null)
            scheduled.cancel(false);
    }
}
