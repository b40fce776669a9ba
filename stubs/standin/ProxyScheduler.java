/*
 * Runs plugin tasks on a pool of four daemon threads, once after a delay or at a fixed rate,
 * keeping each task in an id map until it ends or is cancelled. If a task leaves that map before
 * scheduling returns its future, start cancels the future at once.
 */
package standin;

// Stands in for the proxy's task scheduler: plugin tasks run on a few daemon threads, once, after a
// delay or repeating. A task that throws is logged, and a repeating one keeps running.

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

final class ProxyScheduler implements TaskScheduler {

  private final Logger logger;
  private final AtomicInteger ids = new AtomicInteger();
  private final AtomicInteger threads = new AtomicInteger();
  private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
  private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
    Thread thread = new Thread(runnable, "Proxy Scheduler #" + threads.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  });

  ProxyScheduler(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void cancel(int id) {
    // An unknown id is ignored here, whereas BungeeCord's scheduler rejects it with an
    // IllegalArgumentException.
    Task task = tasks.get(id);
    if (task != null) task.cancel();
  }

  @Override
  public void cancel(ScheduledTask task) {
    task.cancel();
  }

  @Override
  public int cancel(Plugin plugin) {
    int count = 0;
    for (Task task : tasks.values()) {
      if (task.owner == plugin) {
        task.cancel();
        count++;
      }
    }
    return count;
  }

  @Override
  public ScheduledTask runAsync(Plugin owner, Runnable task) {
    return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
  }

  @Override
  public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
    return start(new Task(owner, task, false), delay, 0, unit);
  }

  @Override
  public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
    return start(new Task(owner, task, true), delay, period, unit);
  }

  @Override
  public Unsafe unsafe() {
    throw new UnsupportedOperationException("TaskScheduler.unsafe");
  }

  private Task start(Task task, long delay, long period, TimeUnit unit) {
    tasks.put(task.id, task);
    task.future = task.repeating
        ? executor.scheduleAtFixedRate(task, delay, period, unit)
        : executor.schedule(task, delay, unit);
    // cancelled (or done) before the future was known
    if (!tasks.containsKey(task.id)) task.future.cancel(false);
    return task;
  }

  private final class Task implements ScheduledTask, Runnable {

    private final int id = ids.incrementAndGet();
    private final Plugin owner;
    private final Runnable task;
    private final boolean repeating;
    private volatile Future<?> future;

    Task(Plugin owner, Runnable task, boolean repeating) {
      this.owner = owner;
      this.task = task;
      this.repeating = repeating;
    }

    @Override
    public void run() {
      if (!tasks.containsKey(id)) return;
      try {
        task.run();
      } catch (Throwable t) {
        String name = owner == null || owner.getDescription() == null ? "?" : owner.getDescription().getName();
        logger.log(Level.SEVERE, "Task #" + id + " of plugin " + name + " threw", t);
      } finally {
        if (!repeating) tasks.remove(id);
      }
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public Plugin getOwner() {
      return owner;
    }

    @Override
    public Runnable getTask() {
      return task;
    }

    @Override
    public void cancel() {
      tasks.remove(id);
      Future<?> known = future;
      if (known != null) known.cancel(false);
    }
  }
}
