// Stand-in for org.bukkit.inventory.Inventory (the server API): numbered slots of items, with the
// title that a player's screen shows for it.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Puts each item in the first empty slot, and returns those that found none, by their index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int slot = 0;
            while (slot < items.length && items[slot] != null) slot++;
            // Each item takes a whole empty slot, while Bukkit first tops up partial stacks of
            // like items.
            if (slot < items.length) items[slot] = add[i];
            else left.put(i, add[i]);
        }
        return left;
    }
}
