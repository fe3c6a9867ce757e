// Stand-in for org.bukkit.inventory.ItemStack (the server API): an item with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
        // Always true, while Bukkit may return false for unsuitable meta.
        return true;
    }
}
