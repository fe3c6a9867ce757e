// Stand-in for org.bukkit.plugin.Plugin (the server API).
package org.bukkit.plugin;

import org.bukkit.Server;

/**
 * Bukkit's interface declares many more methods.
 */
public interface Plugin {
    Server getServer();
}
