// Stand-in for org.bukkit.entity.Player (the server API): a player online; standin.StandInPlayer is the one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Only these calls exist; the real interface declares far more.
 */
public interface Player extends CommandSender {
    String getName();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean isOnline();

    boolean hasPermission(String permission);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The view on the player's screen: their own inventory's when no other is open, never null. */
    InventoryView getOpenInventory();
}
