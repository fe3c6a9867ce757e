// Part of the stand-in server (not the real one): a player online, offline-mode UUID from the name.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer extends Sender implements Player {
    private final UUID id;
    private Location location;
    public boolean op;
    private final InventoryView ownInventory = new InventoryView(this, new Inventory(5, "Crafting"));
    private InventoryView open;

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(server, name);
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds, while Bukkit fires a PlayerTeleportEvent that listeners may cancel.
        this.location = location.clone();
        return true;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayerExact(name) == this;
    }

    /** An operator has every permission; anyone else those that plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        // Operators get every permission here, while Bukkit denies them one whose plugin.yml
        // default is false or not op.
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, unlike Bukkit.
        open = new InventoryView(this, inventory);
        server.print("[" + name + "] opens \"" + ChatColor.stripColor(open.getTitle()) + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            server.print("  " + slot + ": " + item.getType() + " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\""
                    + (meta.getLore() == null ? "" : " " + ChatColor.stripColor(String.join(" / ", meta.getLore()))));
        }
        return open;
    }

    @Override
    public void closeInventory() {
        // No InventoryCloseEvent is fired, unlike Bukkit.
        open = null;
    }

    @Override
    public InventoryView getOpenInventory() {
        return open != null ? open : ownInventory;
    }
}
