// Stand-in for org.bukkit.plugin.PluginManager (the server API): registers listeners by their
// @EventHandler methods and hands each event to those that take it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and priority and ignoreCancelled go unread, while Bukkit
        // also registers private handlers and runs them by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    public void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (!handler.getValue().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getValue().invoke(handler.getKey(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // As on a real server, a failing handler is logged and the others still run.
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event to " + handler.getValue(), e);
            }
        }
    }
}
