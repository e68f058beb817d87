package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in for the server's scheduler: every task runs on the main thread, at the tick it is due. */
final class Scheduler implements BukkitScheduler {

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();

    Scheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;

        Task(Runnable body, long due, long period) {
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /**
     * A period of 0 or less gives a one-shot task here, while Bukkit's runTaskTimer treats a
     * period of 0 as 1 and repeats every tick.
     */
    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, server.gameTime() + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    void tick(long now) {
        for (Task task : List.copyOf(tasks)) {
            if (task.due > now || !tasks.contains(task)) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            try {
                task.body.run();
            } catch (RuntimeException e) {
                server.print("[server] A task failed: " + e);
            }
        }
    }
}
