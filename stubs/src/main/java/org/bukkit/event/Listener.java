// Stand-in for org.bukkit.event.Listener (the server API).
package org.bukkit.event;

public interface Listener {
}
