// Stand-in for org.bukkit.Server (the server API): what a plug-in asks of the server; standin.StandInServer is the one.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only these calls exist; the real interface declares far more.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    PluginCommand getPluginCommand(String name);
}
