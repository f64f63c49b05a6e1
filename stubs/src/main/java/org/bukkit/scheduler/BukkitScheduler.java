// Stand-in for the Bukkit API (not the real one): async tasks run on threads of their own after their delay (a tick is 50 ms);
// sync tasks are queued for the thread that runs the console lines.
package org.bukkit.scheduler;

import java.util.Queue;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Queue<Runnable> syncTasks;

	public BukkitScheduler(Queue<Runnable> syncTasks) {
		this.syncTasks = syncTasks;
	}

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
		syncTasks.add(task);
	}

	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
		scheduleAsyncDelayedTask(plugin, task, 0);
	}

	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(delay * 50);
				task.run();
			} catch (Exception e) {
				Bukkit.getServer().print("A task of " + plugin.getName() + " failed: " + e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
