// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
	/** Runs task on the main thread after delay ticks, then every period ticks. */
	void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
