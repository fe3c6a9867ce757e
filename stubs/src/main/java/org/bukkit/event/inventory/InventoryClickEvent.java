// Stand-in for org.bukkit.event.inventory.InventoryClickEvent (the server API): a click on a slot of
// the inventory open on a player's screen. Cancelling it leaves the item where it is.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent {
    private final InventoryView view;
    private final int slot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, ClickType click) {
        this.view = view;
        this.slot = slot;
        this.click = click;
    }

    public Player getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public ItemStack getCurrentItem() {
        // Only the top inventory is read here, while Bukkit also returns items clicked in the
        // player's lower inventory.
        return slot >= 0 && slot < getInventory().getSize() ? getInventory().getItem(slot) : null;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
