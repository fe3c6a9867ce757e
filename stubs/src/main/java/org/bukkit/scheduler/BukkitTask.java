// Stand-in for org.bukkit.scheduler.BukkitTask (the server API): a task handed to the scheduler.
package org.bukkit.scheduler;

/**
 * Bukkit's task also has getTaskId, cancel and isCancelled.
 */
public interface BukkitTask {
}
