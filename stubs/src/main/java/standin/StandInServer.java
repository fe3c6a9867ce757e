// The stand-in server (not a real one): three flat worlds, the players who join, and one plug-in
// loaded from its plugin.yml, with its data in plugins/<name>/ under the server's folder. It runs the
// commands that players and the console type, asks for tab completion, fires inventory clicks and
// ticks the scheduler. The console (Console) and the tests drive it.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private JavaPlugin plugin;
    /** Where players' messages, opened inventories and clicks are echoed; none when null. */
    public PrintStream out;
    public final Sender console = new Sender(this, "console");

    public StandInServer(File folder) {
        this.folder = folder;
        worlds.put("world", new World("world", Material.GRASS_BLOCK));
        worlds.put("world_nether", new World("world_nether", Material.NETHERRACK));
        worlds.put("world_the_end", new World("world_the_end", Material.END_STONE));
        Bukkit.setServer(this);
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, with its commands and permissions, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Aliases are not registered, unlike Bukkit, so a command answers only to its own name.
        declared.forEach((name, properties) -> commands.put(name.toLowerCase(),
                new PluginCommand(name, properties == null ? "" : String.valueOf(properties.getOrDefault("usage", "")))));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, properties) -> {
            // Only a boolean default of true counts, while Bukkit also reads op, not op and false
            // defaults and child permissions.
            if (properties != null && Boolean.TRUE.equals(properties.get("default"))) defaultPermissions.add(name.toLowerCase());
        });
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
        return plugin;
    }

    /** Lets the asynchronous tasks finish, then disables the plug-in. */
    public void disable() {
        scheduler.awaitAsync();
        plugin.onDisable();
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name, new Location(worlds.get("world"), 0.5, 64, 0.5));
        players.put(name.toLowerCase(), player);
        return player;
    }

    /** Runs a command line, as typed after the slash. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The suggestions for the last word of a command line, as typed after the slash; a command alone asks for its first argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[]{""};
        return command == null ? List.of() : command.tabComplete(sender, words[0], args);
    }

    /** Clicks a slot of the inventory open on the player's screen; unless a listener cancels it, the item is taken out. */
    public void click(StandInPlayer player, int slot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, slot, click);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null) {
            // Either click takes the whole item out and holds it nowhere, while on a real server
            // it goes onto the cursor and a right click picks up half a stack.
            view.getTopInventory().setItem(slot, null);
            print("[" + player.getName() + "] takes " + item.getType() + " out of slot " + slot);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission.toLowerCase());
    }

    void print(String line) {
        if (out != null) out.println(line);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is dropped and any size is accepted, while Bukkit requires a multiple of 9.
        return new Inventory(size, title);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        // This is a snapshot, while Bukkit returns a live unmodifiable view of the players online.
        return List.copyOf(players.values());
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
