// Stand-in for the Bukkit API's BukkitScheduler: tasks run when the stand-in server ticks. A task
// due in this tick runs in it, as do the tasks that it schedules for now.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        return schedule(new Task(runnable, currentTick, 0));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(new Task(runnable, currentTick + delay, Math.max(period, 1)));
    }

    private Task schedule(Task task) {
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs every task then due; timers come due again a period later. */
    public void tick() {
        currentTick++;
        List<Task> due;
        while (!(due = tasks.stream().filter(task -> task.due <= currentTick).toList()).isEmpty()) {
            for (Task task : due) {
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                task.runnable.run();
            }
        }
    }
}
