// Stand-in for the server's scheduler (see shared/HOST.md): tasks run on the main thread at ticks.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run only when tick() is called, which advances the tick count and runs each due task
 * outside the lock, then reschedules or retires it.
 */
final class HostScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Both scheduling methods ignore the plugin argument in this stub, unlike Bukkit, which
     * rejects a null or disabled plugin.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask add(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, delay, period);
        tasks.add(task);
        return task;
    }

    /** One tick: runs every task that is due, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.SEVERE, "A scheduled task failed", e);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
    }
}
