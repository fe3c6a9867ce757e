// Stand-in for org.bukkit.scheduler.BukkitScheduler (the server API). The server calls tick() for each
// tick of its main thread; a task runs on that thread once its delay in ticks has passed, and an
// asynchronous task at once on another thread. Unlike a real server's, each tick first waits for the
// asynchronous tasks begun before it, so that a run with the same input always gives the same result.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private record Task(Runnable runnable, long due) implements BukkitTask {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /**
     * The plugin argument is ignored, while Bukkit rejects a null or disabled plug-in.
     */
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay));
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return runTaskLater(plugin, runnable, 1);
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        running.add(async.submit(runnable));
        return new Task(runnable, currentTick);
    }

    /** Waits until no asynchronous task is running, counting those that running ones start. */
    public void awaitAsync() {
        while (true) {
            Future<?> next;
            synchronized (this) {
                if (running.isEmpty()) return;
                next = running.remove(0);
            }
            try {
                next.get();
            } catch (ExecutionException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Asynchronous task failed", e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void tick() {
        awaitAsync();
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.due() <= currentTick && due.add(task));
        }
        for (Task task : due) {
            try {
                task.runnable().run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Task failed", e);
            }
        }
    }
}
