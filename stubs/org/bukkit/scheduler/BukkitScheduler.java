// Stand-in for the Bukkit API's BukkitScheduler (Spigot 1.8.8): one main thread ("Server thread") at 20 ticks a second, only the members this project and the stand-ins call.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public void runTask(Plugin plugin, Runnable task) {
        // The plugin is ignored; Bukkit refuses to schedule tasks for a disabled plugin.
        main.execute(printingErrors(task));
    }

    // Runs the task on the main thread; its result or exception comes through the Future.
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        return main.submit(task);
    }

    public Future<?> runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // A negative period repeats every tick here, while in Bukkit a period below zero runs the
        // task only once.
        return main.scheduleAtFixedRate(printingErrors(task), delayTicks * MILLIS_PER_TICK,
                Math.max(1, periodTicks) * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
    }

    // The executor would keep a task's exception to itself (and stop a repeating task), so it is printed here.
    private static Runnable printingErrors(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
    }
}
