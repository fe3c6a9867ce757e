// Stand-in for org.bukkit.inventory.InventoryHolder (the server API): who owns an inventory.
package org.bukkit.inventory;

/**
 * Bukkit's interface also declares getInventory().
 */
public interface InventoryHolder {
}
