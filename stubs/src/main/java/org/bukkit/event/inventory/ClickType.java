// Stand-in for org.bukkit.event.inventory.ClickType (the server API): the two clicks the stand-in server makes.
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Bukkit also has shift clicks.
     */
    LEFT, RIGHT;

    public boolean isLeftClick() {
        return this == LEFT;
    }

    public boolean isRightClick() {
        return this == RIGHT;
    }
}
