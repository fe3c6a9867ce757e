// Stand-in for org.bukkit.scheduler.BukkitRunnable (the server API): a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * No check against scheduling twice, unlike Bukkit.
     */
    public BukkitTask runTask(Plugin plugin) {
        return plugin.getServer().getScheduler().runTask(plugin, this);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this);
    }
}
