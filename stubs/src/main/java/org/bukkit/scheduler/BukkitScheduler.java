// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks by tick. The server calls {@link #tick()} once per tick on its main thread: sync tasks that
 * are due run there, in the order they fall due; async ones that are due start on a thread pool.
 * A task scheduled during a tick runs on a later tick, never the same one.
 */
public class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final List<Task> incoming = new ArrayList<>();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;
    private volatile Thread mainThread = Thread.currentThread();

    private final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.nextRun = currentTick + Math.max(0, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", e);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // CraftBukkit throws IllegalPluginAccessException for a disabled plugin; this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, sync, delay, period);
        synchronized (incoming) {
            incoming.add(t);
        }
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    /** Period 0 or less repeats every tick. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period differs from CraftBukkit, which runs such a task once; Math.max turns
        // it into 1 here, so period -1 repeats every tick, and only 0 becomes 1 in both.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    /** Runs the call on the main thread on a later tick; the future holds its result. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> call) {
        CompletableFuture<T> result = new CompletableFuture<>();
        schedule(plugin, () -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, true, 0, -1);
        return result;
    }

    public void cancelTasks(Plugin plugin) {
        synchronized (incoming) {
            for (Task t : incoming) if (t.owner == plugin) t.cancel();
        }
        for (Task t : queue.toArray(new Task[0])) if (t.owner == plugin) t.cancel();
    }

    /** One server tick; the server's main thread calls it. */
    public void tick() {
        mainThread = Thread.currentThread();
        currentTick++;
        synchronized (incoming) {
            queue.addAll(incoming);
            incoming.clear();
        }
        List<Task> again = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
            Task t = queue.poll();
            if (t.cancelled) continue;
            if (t.sync) t.run(); else pool.execute(t::run);
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = currentTick + t.period;
                again.add(t);
            }
        }
        queue.addAll(again);
    }

    public long getCurrentTick() { return currentTick; }

    /** The thread that runs the ticks (the one that created the scheduler before the first tick). */
    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    /** Stops the async pool, waiting a little for running tasks. */
    public void shutdown() {
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
