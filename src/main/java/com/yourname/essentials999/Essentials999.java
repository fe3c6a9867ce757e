/*
 * Gives players named homes, server warps, a spawn per world, /back, player-to-player teleport
 * requests and random teleport, with inventory menus for homes, warps, help, requests and RTP.
 * onEnable loads config.yml, homes.yml and warps.yml into in-memory maps. onCommand then routes
 * each command by name to a handler that checks a permission and reads or changes those maps.
 * Teleports to stored places go through teleportPlayerSafe, which runs on the main thread a tick
 * later, checks the blocks at the target and records the old position for /back. Menu clicks are
 * recognised only by inventory title in two event handlers, so a title used when a menu is built
 * must match the title tested there.
 */
package com.yourname.essentials999;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance serves as the plugin, the executor and tab completer for every command named in
 * registerCommands, and the event listener registered in onEnable, so all state lives in the
 * fields below.
 */
public class Essentials999 extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Home sets keyed by player UUID, filled from homes.yml at enable or created on a player's
     * first /sethome. It is concurrent because saveHomes walks it on an async thread while
     * commands change it.
     */
    private final Map<UUID, PlayerHomes> playerHomes = new ConcurrentHashMap<>();
    /**
     * The position each player had just before their latest teleport, read by /back. Only one is
     * kept per player and each teleport overwrites it. It lives in memory only and is lost on
     * restart.
     */
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last /warp that passed the cooldown. A missing entry
     * reads as 0, which puts the player outside any cooldown.
     */
    private final Map<UUID, Long> warpCooldowns = new ConcurrentHashMap<>();
    /**
     * Pending request keyed by the player who must answer it, with the sender's UUID as the value.
     * Each target has at most one request, so a newer request replaces an older one.
     */
    private final Map<UUID, UUID> tpRequests = new ConcurrentHashMap<>();
    /**
     * Target to requester recorded by /tpdeny. A new request to the same target clears the entry.
     */
    private final Map<UUID, UUID> tpDenied = new ConcurrentHashMap<>();
    // Keyed like tpRequests: true when the pending request came from /tpahere.
    private final Map<UUID, Boolean> tpHereRequests = new ConcurrentHashMap<>();
    /**
     * Spawn location per world, keyed by the lower-cased world name so /setspawn and /spawn match
     * regardless of case. It is also persisted under spawn.<world> in config.yml.
     */
    private final Map<String, Location> spawnPoints = new ConcurrentHashMap<>();

    /**
     * Created, if missing, in setupConfigs, which must run before loadHomes and any save.
     */
    private File homesFile;
    /**
     * The parsed form of homesFile that saveHomes rebuilds from playerHomes on every save.
     */
    private YamlConfiguration homesConfig;

    /**
     * Built in onEnable before registerCommands, so no command or tab completion can reach it
     * while it is null.
     */
    private WarpsManager warpsManager;

    /**
     * Upper limit that PlayerHomes.setHome checks on each call. Changing it affects only later
     * /sethome calls and leaves existing homes in place.
     */
    int maxHomes;
    /**
     * When true, teleportPlayerSafe refuses any destination that isSafeLocation rejects.
     */
    private boolean teleportSafety;
    /**
     * Cooldown between /warp uses; 0 or less means no cooldown, because elapsed time is never
     * below it.
     */
    private int warpCooldownSeconds;

    // RTP configs per world
    private final Map<String, Map<String, Object>> rtpWorldConfigs = new HashMap<>();

    /**
     * Global RTP settings, used directly for worlds with no entry under rtp.worlds and as the
     * default for each key missing from a world's own entry.
     */
    private boolean globalRtpEnabled;
    private int globalRtpRange;
    private int globalRtpMaxAttempts;
    private int globalRtpCooldownSeconds;
    private int globalRtpMinYLevel;
    private boolean globalRtpCheckCaves;
    private boolean globalRtpAllowNether;
    private boolean globalRtpAllowEnd;

    /**
     * Ground blocks that isSafeLocation rejects. They apply to every safety check, including
     * homes, warps, spawn and /back, not only to RTP.
     */
    private final Set<Material> rtpUnsafeBlocks = new HashSet<>();
    /**
     * Ground blocks that random teleport may land on. A column whose top block is not in this set
     * is skipped, even if it would pass isSafeLocation.
     */
    private final Set<Material> rtpSolidBlocks = new HashSet<>();

    /**
     * Epoch milliseconds of each player's last RTP attempt. One timestamp is shared by all worlds
     * and dimensions.
     */
    private final Map<UUID, Long> rtpCooldowns = new ConcurrentHashMap<>();

    /**
     * The home name that the open delete-confirmation menu refers to. The click handler reads it
     * here instead of parsing the menu title.
     */
    private final Map<UUID, String> pendingDeleteHome = new HashMap<>();
    /**
     * Expiry task of the latest request menu opened for each target; a newer one replaces the
     * stored entry.
     */
    private final Map<UUID, BukkitTask> teleportRequestExpireTasks = new HashMap<>();
    /**
     * Players who chose to answer requests through a menu instead of chat. Membership starts empty
     * on each enable and is not saved.
     */
    private final Set<UUID> tpGuiEnabledPlayers = new HashSet<>();

    /**
     * Startup order matters. setupConfigs creates the data folder and homes.yml before loadHomes
     * reads it. loadConfigValues sets maxHomes before any home can be set. WarpsManager reads
     * warps.yml only after the folder exists. Commands and events are wired last, once all state
     * is ready.
     */
    @Override
    public void onEnable() {
        setupConfigs();
        loadConfigValues();
        loadHomes();
        warpsManager = new WarpsManager();
        warpsManager.loadWarps();
        loadRTPConfig();
        registerCommands();
        // Registering this same object as the listener is what makes both @EventHandler methods
        // below receive inventory clicks.
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info(ChatColor.GREEN + "Essentials999 v1.0.4 enabled!");
    }

    @Override
    public void onDisable() {
        // The scheduler rejects tasks from a disabled plugin, so save directly
        saveHomes();
        // Calls the private synchronous save directly; the inner class shares this file, so the
        // private method can be reached from here.
        warpsManager.saveWarps();
        getLogger().info(ChatColor.RED + "Essentials999 v1.0.4 disabled!");
    }

    /**
     * Prepares the data folder, config.yml and homes.yml. saveDefaultConfig copies the bundled
     * config.yml only when no file exists yet, so edits made by the server owner are kept.
     */
    private void setupConfigs() {
        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        saveDefaultConfig();
        homesFile = new File(getDataFolder(), "homes.yml");
        if (!homesFile.exists()) {
            try {
                homesFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Failed to create homes.yml: " + e.getMessage());
            }
        }
        // An empty or newly created homes.yml loads as an empty configuration, which makes
        // loadHomes return at its first check.
        homesConfig = YamlConfiguration.loadConfiguration(homesFile);
    }

    /**
     * Reads the plain settings, falling back to 5 homes, safety checks on and a 10-second warp
     * cooldown when a key is absent.
     */
    private void loadConfigValues() {
        maxHomes = getConfig().getInt("max-homes", 5);
        teleportSafety = getConfig().getBoolean("safe-teleport", true);
        warpCooldownSeconds = getConfig().getInt("warp-cooldown", 10);

        // Each key under spawn is a world name. Entries that do not read back as a Location are
        // skipped, and names are lower-cased to match how /spawn looks them up.
        if (getConfig().isConfigurationSection("spawn")) {
            for (String worldName : getConfig().getConfigurationSection("spawn").getKeys(false)) {
                Location loc = getConfig().getLocation("spawn." + worldName);
                if (loc != null) spawnPoints.put(worldName.toLowerCase(), loc);
            }
        }
    }

    /**
     * Each key under players should be a UUID string. A key that is not a UUID is logged and
     * skipped, and the rest still load. Each PlayerHomes reads its own players.<uuid>.homes
     * subtree.
     */
    private void loadHomes() {
        if (!homesConfig.contains("players")) return;

        for (String uuidStr : homesConfig.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                PlayerHomes homes = new PlayerHomes(uuid);
                homes.loadFromConfig(homesConfig);
                playerHomes.put(uuid, homes);
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid UUID in homes.yml: " + uuidStr);
            }
        }
    }

    /**
     * Moves file writing off the main thread so a slow disk does not stall the server tick. Two
     * saves can overlap in time, and the synchronized saveHomes makes them run one after the
     * other.
     */
    public void saveHomesAsync() {
        new BukkitRunnable() {
            @Override
            public void run() {
                saveHomes();
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Synchronized on the plugin instance, so concurrent async saves cannot interleave their
     * writes to homesConfig.
     */
    private synchronized void saveHomes() {
        // Dropping the whole players section first means the file ends up holding exactly what
        // playerHomes holds. A player whose last home was deleted writes nothing and disappears
        // from the file.
        homesConfig.set("players", null);
        playerHomes.forEach((uuid, homes) -> homes.saveToConfig(homesConfig));
        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save homes.yml: " + e.getMessage());
        }
    }

    /**
     * Each world entry is resolved against the global values at load time, so every map in
     * rtpWorldConfigs holds all eight keys. Example: with rtp.range 1000 and a world entry that
     * sets only max-attempts, that world's range is stored as 1000.
     */
    private void loadRTPConfig() {
        FileConfiguration config = getConfig();

        globalRtpEnabled = config.getBoolean("rtp.enabled", true);
        globalRtpRange = config.getInt("rtp.range", 1000);
        globalRtpMaxAttempts = config.getInt("rtp.max-attempts", 15);
        globalRtpCooldownSeconds = config.getInt("rtp.cooldown-seconds", 60);
        globalRtpMinYLevel = config.getInt("rtp.min-y-level", 80);
        globalRtpCheckCaves = config.getBoolean("rtp.check-caves", true);
        globalRtpAllowNether = config.getBoolean("rtp.allow-nether", false);
        globalRtpAllowEnd = config.getBoolean("rtp.allow-end", false);

        // Cleared first so that calling this method again rebuilds the per-world settings instead
        // of merging them into old ones.
        rtpWorldConfigs.clear();
        // World names here are used as written and compared case-sensitively in rtpCommand, unlike
        // the lower-cased spawn keys.
        ConfigurationSection worldsSec = config.getConfigurationSection("rtp.worlds");
        if (worldsSec != null) {
            for (String worldName : worldsSec.getKeys(false)) {
                ConfigurationSection w = worldsSec.getConfigurationSection(worldName);
                if (w == null) continue;
                Map<String, Object> worldConfig = new HashMap<>();
                worldConfig.put("enabled", w.getBoolean("enabled", true));
                // The stored values are boxed Integer and Boolean, which is what the casts in
                // rtpCommand and onInventoryClickAdditional expect.
                worldConfig.put("range", w.getInt("range", globalRtpRange));
                worldConfig.put("max-attempts", w.getInt("max-attempts", globalRtpMaxAttempts));
                worldConfig.put("cooldown-seconds", w.getInt("cooldown-seconds", globalRtpCooldownSeconds));
                worldConfig.put("min-y-level", w.getInt("min-y-level", globalRtpMinYLevel));
                worldConfig.put("check-caves", w.getBoolean("check-caves", globalRtpCheckCaves));
                worldConfig.put("allow-nether", w.getBoolean("allow-nether", globalRtpAllowNether));
                worldConfig.put("allow-end", w.getBoolean("allow-end", globalRtpAllowEnd));
                rtpWorldConfigs.put(worldName, worldConfig);
            }
        }

        // The unsafe set is rebuilt on every call, so the list here is the only source; nothing is
        // read from config for it.
        rtpUnsafeBlocks.clear();
        Collections.addAll(rtpUnsafeBlocks,
                Material.LAVA, Material.CACTUS, Material.FIRE, Material.SOUL_FIRE, Material.MAGMA_BLOCK,
                Material.SWEET_BERRY_BUSH, Material.COBWEB, Material.POWDER_SNOW, Material.WATER,
                Material.WHITE_CARPET, Material.OAK_LEAVES, Material.SPRUCE_LEAVES, Material.BIRCH_LEAVES,
                Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES);

        // RTP accepts only these exact materials as ground. Any other block type, such as other
        // plank or stone variants, causes that attempt to be skipped.
        rtpSolidBlocks.clear();
        Collections.addAll(rtpSolidBlocks,
                Material.GRASS_BLOCK, Material.DIRT, Material.STONE, Material.SAND, Material.GRAVEL,
                Material.COBBLESTONE, Material.OAK_PLANKS, Material.BEDROCK, Material.NETHERRACK,
                Material.END_STONE, Material.TERRACOTTA, Material.CLAY, Material.DEEPSLATE,
                Material.SANDSTONE, Material.MYCELIUM, Material.PODZOL, Material.SOUL_SAND, Material.SOUL_SOIL,
                Material.BASALT, Material.BLACKSTONE, Material.POLISHED_BLACKSTONE, Material.QUARTZ_BLOCK,
                Material.OBSIDIAN, Material.COPPER_BLOCK, Material.ENCHANTING_TABLE, Material.BOOKSHELF);
    }

    /**
     * Every name must also be declared in plugin.yml. getCommand returns null for an undeclared
     * name, and requireNonNull then throws, which stops the plugin from enabling.
     */
    private void registerCommands() {
        String[] commands = {
                "sethome", "rtp", "delhome", "home", "homes",
                "back",
                "setspawn", "spawn",
                "setwarp", "delwarp", "warp", "warps",
                "tpask", "tpahere", "tpaccept", "tpdeny", "tpgui",
                "essentials999"
        };
        for (String cmd : commands) {
            // Both the executor and the completer are this object, so onCommand and onTabComplete
            // must each handle every name listed above.
            Objects.requireNonNull(getCommand(cmd)).setExecutor(this);
            Objects.requireNonNull(getCommand(cmd)).setTabCompleter(this);
        }
    }

    /**
     * Handlers send their own feedback and return true. Only /essentials999 without help and
     * unknown names return false, which makes Bukkit print the usage text from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Rejects console and command blocks for every command, including help, before any
        // dispatch.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        // The switch uses the registered command name rather than the typed label, so an alias
        // reaches the same case as its main name.
        String cmdName = cmd.getName().toLowerCase();

        switch (cmdName) {
            case "sethome":
                return setHomeCommand(player, args);
            case "delhome":
                return deleteHomeCommand(player, args);
            case "home":
                return homeCommand(player, args);
            case "homes":
                return openHomesGUI(player);
            case "back":
                return backCommand(player);
            case "setspawn":
                return setSpawnCommand(player);
            case "spawn":
                return spawnCommand(player);
            case "setwarp":
                return setWarpCommand(player, args);
            case "delwarp":
                return deleteWarpCommand(player, args);
            case "warp":
                return warpCommand(player, args);
            case "warps":
                return openWarpsGUI(player);
            case "tpask":
                return tpAskCommand(player, args);
            case "tpahere":
                return tpHereCommand(player, args);
            case "tpaccept":
                return tpAcceptCommand(player);
            case "tpdeny":
                return tpDenyCommand(player);
            case "tpgui":
                return toggleTpGui(player, args);
            case "essentials999":
                if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
                    return openHelpGUI(player);
                }
                // Returning false here makes Bukkit show the plugin.yml usage for /essentials999.
                return false;
            case "rtp":
                return rtpCommand(player);
            default:
                return false;
        }
    }

    /**
     * Completes only the first argument. Homes and warps come back in lower case because they are
     * stored that way. Sender-only lists such as online players exclude the sender.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        if (!(sender instanceof Player player)) return Collections.emptyList();

        String cmdName = cmd.getName().toLowerCase();

        switch (cmdName) {
            case "home":
            case "delhome":
                // A player with no homes yet has no map entry, so the null check falls through to
                // an empty list.
                if (args.length == 1) {
                    PlayerHomes homes = playerHomes.get(player.getUniqueId());
                    if (homes != null) {
                        return filterStartingWith(homes.getHomeNames(), args[0]);
                    }
                }
                break;
            case "warp":
            case "delwarp":
                if (args.length == 1) {
                    return filterStartingWith(warpsManager.getWarpNames(), args[0]);
                }
                break;
            case "tpask":
            case "tpahere":
                if (args.length == 1) {
                    List<String> onlineNames = new ArrayList<>();
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (!p.equals(player)) onlineNames.add(p.getName());
                    }
                    return filterStartingWith(onlineNames, args[0]);
                }
                break;
            case "tpgui":
                if (args.length == 1) {
                    return filterStartingWith(Collections.singletonList("toggle"), args[0]);
                }
                break;
        }
        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that keeps each option's original case. An empty prefix
     * matches every option. Example: options Base, barn and mine with prefix "BA" give Base and
     * barn.
     */
    private List<String> filterStartingWith(Collection<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        String lowerPrefix = prefix.toLowerCase();
        for (String option : options) {
            if (option.toLowerCase().startsWith(lowerPrefix)) {
                result.add(option);
            }
        }
        return result;
    }

    // --- Homes Commands ---

    private boolean setHomeCommand(Player player, String[] args) {
        // /sethome takes only the first argument as the name and ignores any further words. The
        // name is stored lower-cased, so "Base" and "base" are the same home.
        if (!player.hasPermission("essentials999.sethome")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /sethome <name>");
            return true;
        }
        String homeName = args[0];
        // Creates the player's entry on their first home. Later calls reuse the same object.
        PlayerHomes homes = playerHomes.computeIfAbsent(player.getUniqueId(), k -> new PlayerHomes(player.getUniqueId()));

        // setHome fails only when the player is at the limit and the name is new. Example with
        // max-homes 5 and five homes: setting an existing "base" again moves it, while a sixth
        // name is refused.
        if (!homes.setHome(homeName, player.getLocation())) {
            player.sendMessage(ChatColor.RED + "You've reached your home limit (" + maxHomes + "). Delete another home first.");
            return true;
        }
        player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' set successfully!");
        // Saved only after the change succeeds. A refused set writes nothing.
        saveHomesAsync();
        return true;
    }

    /**
     * The lookup is case-insensitive, so /delhome BASE removes a home set as base.
     */
    private boolean deleteHomeCommand(Player player, String[] args) {
        if (!player.hasPermission("essentials999.delhome")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /delhome <name>");
            return true;
        }
        String homeName = args[0];
        PlayerHomes homes = playerHomes.get(player.getUniqueId());
        // A player with no entry and a missing name both end in the same "doesn't exist" reply.
        if (homes != null && homes.deleteHome(homeName)) {
            player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' deleted successfully!");
            saveHomesAsync();
            return true;
        }
        player.sendMessage(ChatColor.RED + "Home '" + homeName + "' doesn't exist.");
        return true;
    }

    /**
     * /home name matching is case-insensitive, through PlayerHomes.getHome.
     */
    private boolean homeCommand(Player player, String[] args) {
        if (!player.hasPermission("essentials999.home")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /home <name>");
            return true;
        }
        String homeName = args[0];
        PlayerHomes homes = playerHomes.get(player.getUniqueId());
        Location homeLoc = homes != null ? homes.getHome(homeName) : null;
        if (homeLoc == null) {
            player.sendMessage(ChatColor.RED + "Home '" + homeName + "' doesn't exist.");
            return true;
        }
        // The teleport runs in a later tick, so success or refusal is reported to the player only
        // then, after this method has already returned.
        teleportPlayerSafe(player, homeLoc, "home '" + homeName + "'");
        return true;
    }

    // --- Back Command ---

    private boolean backCommand(Player player) {
        // Only the single most recent position is kept. Because /back itself goes through
        // teleportPlayerSafe, using it twice moves the player back and forth between two places.
        if (!player.hasPermission("essentials999.back")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        Location lastLocation = lastLocations.get(player.getUniqueId());
        if (lastLocation == null) {
            player.sendMessage(ChatColor.RED + "No previous location found.");
            return true;
        }
        // A /back destination is checked for safety like any other target. A refused destination
        // leaves lastLocations unchanged.
        teleportPlayerSafe(player, lastLocation, "last location");
        return true;
    }

    // --- Spawn Commands ---

    private boolean setSpawnCommand(Player player) {
        // Replaces the spawn of the world the player is in with their exact position, including
        // facing. The change takes effect in memory at once and is written to config.yml on the
        // main thread.
        if (!player.hasPermission("essentials999.setspawn")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        Location loc = player.getLocation();
        String worldName = loc.getWorld().getName().toLowerCase();
        spawnPoints.put(worldName, loc);
        // Bukkit serialises the Location into the config, and getLocation in loadConfigValues
        // reads it back on the next enable.
        getConfig().set("spawn." + worldName, loc);
        saveConfig();
        player.sendMessage(ChatColor.GREEN + "Spawn point set for world '" + worldName + "' successfully!");
        return true;
    }

    /**
     * Only the spawn of the world the player is currently in is used. There is no fallback to
     * another world's spawn.
     */
    private boolean spawnCommand(Player player) {
        if (!player.hasPermission("essentials999.spawn")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        // Lower-cased to match the keys written by setSpawnCommand and loadConfigValues.
        String worldName = player.getWorld().getName().toLowerCase();
        Location spawnLoc = spawnPoints.get(worldName);
        if (spawnLoc == null) {
            player.sendMessage(ChatColor.RED + "Spawn point has not been set for this world.");
            return true;
        }
        teleportPlayerSafe(player, spawnLoc, "spawn");
        return true;
    }

    // --- Warps Commands ---

    private boolean setWarpCommand(Player player, String[] args) {
        // An existing warp with the same name, in any case, is overwritten without a warning.
        // Writing to disk happens inside setWarp.
        if (!player.hasPermission("essentials999.setwarp")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /setwarp <name>");
            return true;
        }
        String warpName = args[0];
        // The player's Location object is passed as is, and teleportPlayerSafe later builds a new
        // Location from it rather than using it directly.
        warpsManager.setWarp(warpName, player.getLocation());
        player.sendMessage(ChatColor.GREEN + "Warp '" + warpName + "' set successfully!");
        return true;
    }

    /**
     * Deletion is case-insensitive, and the file is saved only when something was actually
     * removed.
     */
    private boolean deleteWarpCommand(Player player, String[] args) {
        if (!player.hasPermission("essentials999.delwarp")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /delwarp <name>");
            return true;
        }
        String warpName = args[0];
        if (!warpsManager.deleteWarp(warpName)) {
            player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' doesn't exist.");
            return true;
        }
        player.sendMessage(ChatColor.GREEN + "Warp '" + warpName + "' deleted successfully!");
        return true;
    }

    /**
     * The warp must exist before the cooldown is checked, so a mistyped name never starts a
     * cooldown. Menu clicks on warps come through here as well.
     */
    private boolean warpCommand(Player player, String[] args) {
        if (!player.hasPermission("essentials999.warp")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /warp <name>");
            return true;
        }
        String warpName = args[0];
        Location warpLoc = warpsManager.getWarp(warpName);
        if (warpLoc == null) {
            player.sendMessage(ChatColor.RED + "Warp '" + warpName + "' doesn't exist.");
            return true;
        }
        // Cooldown check
        long lastWarpTime = warpCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Integer division truncates the remaining wait. Example: 10 s cooldown and 3400 ms
        // elapsed leaves 6600 ms, shown as 6 seconds. During the last 999 ms the message reads 0
        // seconds.
        long now = System.currentTimeMillis();
        long elapsed = now - lastWarpTime;
        long cooldownMillis = warpCooldownSeconds * 1000L;

        if (elapsed < cooldownMillis) {
            long timeLeft = (cooldownMillis - elapsed) / 1000;
            player.sendMessage(ChatColor.RED + "You must wait " + timeLeft + " seconds before warping again.");
            return true;
        }
        // The cooldown starts before the deferred teleport runs, so a destination refused as
        // unsafe still uses it up.
        warpCooldowns.put(player.getUniqueId(), now);

        // Teleport safety and the /back record are handled inside teleportPlayerSafe.
        teleportPlayerSafe(player, warpLoc, "warp '" + warpName + "'");
        return true;
    }

    /**
     * Builds a read-only overview; the warp is chosen by clicking, and onInventoryClick passes the
     * stripped item name to warpCommand.
     */
    private boolean openWarpsGUI(Player player) {
        if (!player.hasPermission("essentials999.warps")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        Set<String> warps = warpsManager.getWarpNames();
        if (warps.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No warps have been set.");
            return true;
        }
        // Rounds the count up to whole rows of 9, which chest inventories require. Example: 1 to 9
        // warps give 9 slots, and 10 warps give (9 / 9 + 1) * 9 = 18.
        int size = ((warps.size() - 1) / 9 + 1) * 9;
        Inventory inv = getServer().createInventory(null, size, ChatColor.DARK_AQUA + "Warps");

        long now = System.currentTimeMillis();
        long cooldownMillis = warpCooldownSeconds * 1000L;
        long lastWarpTime = warpCooldowns.getOrDefault(player.getUniqueId(), 0L);
        long elapsed = now - lastWarpTime;
        // Computed once, so all items show the same remaining time, frozen at the moment the menu
        // was opened. Math.max keeps it from going negative once the cooldown has passed.
        long timeLeft = Math.max(0, (cooldownMillis - elapsed) / 1000);

        // Items follow HashSet iteration order, so their order in the menu is unspecified and can
        // change between openings.
        for (String warpName : warps) {
            Location loc = warpsManager.getWarp(warpName);
            if (loc == null) continue;
            ItemStack item = new ItemStack(Material.COMPASS);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + warpName);
            List<String> lore = new ArrayList<>();
            if (timeLeft > 0) {
                lore.add(ChatColor.RED + "Cooldown: " + timeLeft + " seconds");
            } else {
                lore.add(ChatColor.YELLOW + "Left-click to warp");
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        player.openInventory(inv);
        return true;
    }

    // --- TPASK/TPAHERE Commands ---

    private boolean tpAskCommand(Player player, String[] args) {
        // /tpask asks the target to let the sender come to them. The request is stored under the
        // target, because the target is the one who answers it.
        if (!player.hasPermission("essentials999.tpask")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /tpask <playername>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }
        if (target.equals(player)) {
            player.sendMessage(ChatColor.RED + "You cannot send a teleport request to yourself.");
            return true;
        }

        // The three maps are updated together under the target's UUID. Any earlier pending request
        // to the same target is replaced, and a stored denial for that target is cleared.
        tpRequests.put(target.getUniqueId(), player.getUniqueId());
        tpDenied.remove(target.getUniqueId());
        tpHereRequests.put(target.getUniqueId(), false);

        // true makes the chat prompt read "to you". Whether the prompt comes as a menu or in chat
        // depends on the target's /tpgui setting.
        openTeleportRequestGUI(target, player, true);
        player.sendMessage(ChatColor.GREEN + "Teleport request sent to " + target.getName() + ".");
        return true;
    }

    /**
     * Same flow as tpAskCommand, but flagged so that accepting moves the target to the sender.
     */
    private boolean tpHereCommand(Player player, String[] args) {
        if (!player.hasPermission("essentials999.tpahere")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length < 1) {
            player.sendMessage(ChatColor.RED + "Usage: /tpahere <playername>");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            player.sendMessage(ChatColor.RED + "Player not found.");
            return true;
        }
        if (target.equals(player)) {
            player.sendMessage(ChatColor.RED + "You cannot send a teleport request to yourself.");
            return true;
        }

        tpRequests.put(target.getUniqueId(), player.getUniqueId());
        tpDenied.remove(target.getUniqueId());
        // teleportOnAccept reads this flag to decide which of the two players moves.
        tpHereRequests.put(target.getUniqueId(), true);

        // false makes the chat prompt read "you to them".
        openTeleportRequestGUI(target, player, false);
        player.sendMessage(ChatColor.GREEN + "Teleport request sent to " + target.getName() + ".");
        return true;
    }

    /**
     * Remove returns and clears the request in one step, so the request is consumed whichever
     * branch follows.
     */
    private boolean tpAcceptCommand(Player player) {
        if (!player.hasPermission("essentials999.tpaccept")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        // Only a request stored under this player as target can be accepted. Requests the player
        // sent are stored under the other player.
        UUID requesterId = tpRequests.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(ChatColor.RED + "You have no pending teleport requests.");
            return true;
        }
        // Runs only when the stored denial names this same requester, and that denial is then
        // cleared.
        if (tpDenied.containsKey(player.getUniqueId()) && tpDenied.get(player.getUniqueId()).equals(requesterId)) {
            player.sendMessage(ChatColor.RED + "You have denied this teleport request.");
            tpDenied.remove(player.getUniqueId());
            return true;
        }
        // Looked up by UUID, so a requester who went offline after asking gets null here.
        Player requester = Bukkit.getPlayer(requesterId);
        if (requester == null || !requester.isOnline()) {
            player.sendMessage(ChatColor.RED + "The player who requested to teleport is no longer online.");
            return true;
        }

        teleportOnAccept(player, requester);
        player.sendMessage(ChatColor.GREEN + "You have accepted the teleport request from " + requester.getName() + "!");

        return true;
    }

    private void teleportOnAccept(Player player, Player requester) {
        // The player who accepts a /tpahere request goes to the requester; otherwise the requester
        // comes to them. The move is made directly, at the other player's current position, without
        // teleportPlayerSafe's safety check, and recorded for /back like every other teleport.
        boolean here = tpHereRequests.getOrDefault(player.getUniqueId(), false);
        // Example: B sends /tpahere A, so the flag under A is true. When A accepts, A is the mover
        // and goes to B's current position.
        Player mover = here ? player : requester;
        Player destination = here ? requester : player;
        // Saved before the move, so the mover's /back returns them to where they stood when the
        // request was accepted.
        lastLocations.put(mover.getUniqueId(), mover.getLocation());
        mover.teleport(destination.getLocation());
        mover.sendMessage(ChatColor.GREEN + "You have been teleported to " + destination.getName() + "!");
        if (here) requester.sendMessage(ChatColor.GREEN + player.getName() + " has been teleported to you!");
    }

    /**
     * The pending request is removed, and the requester is recorded in tpDenied under this player.
     */
    private boolean tpDenyCommand(Player player) {
        if (!player.hasPermission("essentials999.tpdeny")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        UUID requesterId = tpRequests.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(ChatColor.RED + "You have no pending teleport requests.");
            return true;
        }
        // The denial stays recorded until a new request to this player arrives.
        tpDenied.put(player.getUniqueId(), requesterId);
        Player requester = Bukkit.getPlayer(requesterId);
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(ChatColor.RED + player.getName() + " has denied your teleport request.");
        }
        player.sendMessage(ChatColor.GREEN + "Teleport request denied.");
        return true;
    }

    // --- Safe teleport, run on the main thread ---
    private void teleportPlayerSafe(Player player, Location targetLoc, String destinationName) {
        // The actual teleport runs in a task on the main thread in a later tick, not inside the
        // caller, and the messages below reach the player only once that task runs.
        new BukkitRunnable() {
            @Override
            public void run() {
                // A location with no world attached cannot be teleported to, so the player is told
                // and nothing else happens.
                World world = targetLoc.getWorld();
                if (world == null) {
                    player.sendMessage(ChatColor.RED + "Invalid world for teleport.");
                    return;
                }
                // Shifting right by 4 floor-divides block coordinates by 16, which also works for
                // negative values. Example: x = 37 gives chunk 2, and x = -1 gives chunk -1.
                int chunkX = targetLoc.getBlockX() >> 4;
                int chunkZ = targetLoc.getBlockZ() >> 4;
                // Loading the chunk first means the block checks below read the real terrain at
                // the target.
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    world.loadChunk(chunkX, chunkZ);
                }

                // A new Location keeps the stored home, warp or spawn from being changed. It puts
                // the player in the middle of the saved block, keeping y, yaw and pitch.
                Location safeLoc = new Location(world, targetLoc.getBlockX() + 0.5, targetLoc.getY(),
                        targetLoc.getBlockZ() + 0.5, targetLoc.getYaw(), targetLoc.getPitch());

                // With safe-teleport off, the check is skipped and any destination is used.
                if (teleportSafety && !isSafeLocation(safeLoc)) {
                    player.sendMessage(ChatColor.RED + "Cannot teleport to " + destinationName + " because the location is unsafe.");
                    return;
                }

                // The /back position is recorded only after the safety check passes, so a refused
                // teleport keeps the previous record.
                lastLocations.put(player.getUniqueId(), player.getLocation());
                player.teleport(safeLoc);
                player.sendMessage(ChatColor.GREEN + "Teleported to " + destinationName + "!");
            }
        }.runTask(this);
    }

    /**
     * Returns false for a missing location or world. Otherwise it passes only when the two blocks
     * the player occupies let them stand and the block beneath is solid and not in
     * rtpUnsafeBlocks.
     */
    private boolean isSafeLocation(Location loc) {
        if (loc == null) return false;
        World world = loc.getWorld();
        if (world == null) return false;

        // Neither the feet nor the head block may be solid, the feet may not be in lava, and the
        // block below must be solid ground that is not one of the unsafe blocks, so there is no drop.
        Location feet = loc.clone();
        Location head = loc.clone().add(0, 1, 0);
        Material ground = loc.clone().add(0, -1, 0).getBlock().getType();
        // Example: feet and head in air over grass passes. The same spot over oak leaves fails,
        // because the leaves are unsafe, and a spot over air fails, because the ground is not
        // solid.
        return !feet.getBlock().getType().isSolid() && !head.getBlock().getType().isSolid()
                && feet.getBlock().getType() != Material.LAVA && ground.isSolid() && !rtpUnsafeBlocks.contains(ground);
    }

    // --- Homes GUI ---

    private boolean openHomesGUI(Player player) {
        // Lists the player's own homes. Items are identified on click only by their display name,
        // so the name is the link between the menu and the home.
        if (!player.hasPermission("essentials999.homes")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        PlayerHomes homes = playerHomes.get(player.getUniqueId());
        if (homes == null || homes.getHomeNames().isEmpty()) {
            player.sendMessage(ChatColor.RED + "You don't have any homes.");
            return true;
        }

        Set<String> homeNames = homes.getHomeNames();
        // Same rounding to whole rows of 9 as the warps menu.
        int size = ((homeNames.size() - 1) / 9 + 1) * 9;
        Inventory inv = Bukkit.createInventory(null, size, ChatColor.DARK_GREEN + "Your Homes");

        // Names are already lower-case, and getHome lower-cases again, so the stripped display
        // name finds the same home.
        for (String homeName : homeNames) {
            Location loc = homes.getHome(homeName);
            if (loc == null) continue;
            ItemStack item = new ItemStack(Material.RED_BED);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + homeName);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.YELLOW + "Left-click to teleport");
            lore.add(ChatColor.RED + "Right-click to delete");
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        player.openInventory(inv);
        return true;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // The colour code is part of the title, so only a title built with the same colour and
        // text matches.
        if (title.startsWith(ChatColor.DARK_GREEN + "Your Homes")) {
            event.setCancelled(true);
            // A click on an empty slot has no item name to act on, but it was still cancelled
            // above.
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
            if (event.getClick().isLeftClick()) {
                // The home is read again at click time, so one deleted while the menu was open
                // gets a "no longer exists" reply instead of a teleport.
                String homeName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                PlayerHomes homes = playerHomes.get(player.getUniqueId());
                if (homes == null) return;
                Location loc = homes.getHome(homeName);
                if (loc == null) {
                    player.sendMessage(ChatColor.RED + "Home '" + homeName + "' no longer exists.");
                    player.closeInventory();
                    return;
                }
                // The menu is closed first, and the teleport itself happens a tick later inside
                // teleportPlayerSafe.
                player.closeInventory();
                teleportPlayerSafe(player, loc, "home '" + homeName + "'");
            } else if (event.getClick().isRightClick()) {
                // Open confirmation GUI for deleting home
                String homeName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                // The current menu is closed before the confirmation menu opens, which records the
                // chosen name in pendingDeleteHome.
                player.closeInventory();
                openDeleteConfirmGUI(player, homeName);
            }
        } else if (title.startsWith(ChatColor.RED + "Delete home")) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
            // The name comes from pendingDeleteHome, not from the title. Without an entry, the
            // menu simply closes.
            String homeName = pendingDeleteHome.get(player.getUniqueId());
            if (homeName == null) {
                player.closeInventory();
                return;
            }
            // Only the green and red panes act. Clicks on the black filler panes do nothing and
            // leave the pending name in place.
            Material clicked = event.getCurrentItem().getType();
            if (clicked == Material.GREEN_STAINED_GLASS_PANE) {
                PlayerHomes homes = playerHomes.get(player.getUniqueId());
                if (homes != null && homes.deleteHome(homeName)) {
                    player.sendMessage(ChatColor.GREEN + "Home '" + homeName + "' deleted successfully!");
                    saveHomesAsync();
                } else {
                    player.sendMessage(ChatColor.RED + "Home '" + homeName + "' no longer exists.");
                }
                pendingDeleteHome.remove(player.getUniqueId());
                player.closeInventory();
            } else if (clicked == Material.RED_STAINED_GLASS_PANE) {
                player.sendMessage(ChatColor.YELLOW + "Home deletion cancelled.");
                pendingDeleteHome.remove(player.getUniqueId());
                player.closeInventory();
            }
        } else if (title.startsWith(ChatColor.DARK_AQUA + "Warps")) {
            // Only left clicks act. The click goes through warpCommand, so the warp permission,
            // existence check and cooldown all apply exactly as for the typed command.
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;
            if (event.getClick().isLeftClick()) {
                String warpName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                player.closeInventory();
                // The stripped display name matches the stored lower-case warp name.
                warpCommand(player, new String[]{warpName});
            }
        } else if (title.startsWith(ChatColor.BLUE + "Essentials999 Help")) {
            // The help menu is display-only, so clicks are cancelled and nothing else happens.
            event.setCancelled(true);
        }
    }

    /**
     * One row with No in slot 3, Yes in slot 5 and filler panes elsewhere. The title starts with
     * the red "Delete home" prefix that onInventoryClick tests, and the home name in it is for
     * display only.
     */
    private void openDeleteConfirmGUI(Player player, String homeName) {
        Inventory inv = Bukkit.createInventory(null, 9, ChatColor.RED + "Delete home '" + homeName + "'?");
        ItemStack yes = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
        ItemMeta yesMeta = yes.getItemMeta();
        yesMeta.setDisplayName(ChatColor.GREEN + "Yes");
        yes.setItemMeta(yesMeta);
        ItemStack no = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta noMeta = no.getItemMeta();
        noMeta.setDisplayName(ChatColor.RED + "No");
        no.setItemMeta(noMeta);
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // Slots 3 and 5 must stay green and red panes, because the click handler acts on material,
        // not on position.
        for (int i = 0; i < 9; i++) {
            if (i == 3) {
                inv.setItem(i, no);
            } else if (i == 5) {
                inv.setItem(i, yes);
            } else {
                inv.setItem(i, filler);
            }
        }
        // Recorded before the menu opens, so the name is in place before any click in the menu can
        // be handled.
        pendingDeleteHome.put(player.getUniqueId(), homeName);
        player.openInventory(inv);
    }

    /**
     * A 27-slot, three-row menu that only shows text. The category items sit in slots 10, 12, 14
     * and 16 of the middle row. Its title is caught by onInventoryClick, which cancels every
     * click.
     */
    private boolean openHelpGUI(Player player) {
        if (!player.hasPermission("essentials999.help")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.BLUE + "Essentials999 Help");

        ItemStack homesCat = new ItemStack(Material.RED_BED);
        ItemMeta homesMeta = homesCat.getItemMeta();
        homesMeta.setDisplayName(ChatColor.GREEN + "Homes Commands");
        homesMeta.setLore(Arrays.asList(
                ChatColor.YELLOW + "/sethome <name> - Set a home",
                ChatColor.YELLOW + "/home <name> - Teleport home",
                ChatColor.YELLOW + "/delhome <name> - Delete home",
                ChatColor.YELLOW + "/homes - List homes (GUI)"
        ));
        homesCat.setItemMeta(homesMeta);
        // Slot 10 is the second slot of the middle row. The other categories follow at every
        // second slot.
        inv.setItem(10, homesCat);

        ItemStack warpsCat = new ItemStack(Material.COMPASS);
        ItemMeta warpsMeta = warpsCat.getItemMeta();
        warpsMeta.setDisplayName(ChatColor.GREEN + "Warps Commands");
        warpsMeta.setLore(Arrays.asList(
                ChatColor.YELLOW + "/warp <name> - Warp to location",
                ChatColor.YELLOW + "/warps - List warps (GUI)"
        ));
        warpsCat.setItemMeta(warpsMeta);
        inv.setItem(12, warpsCat);

        ItemStack tpCat = new ItemStack(Material.ENDER_PEARL);
        ItemMeta tpMeta = tpCat.getItemMeta();
        tpMeta.setDisplayName(ChatColor.GREEN + "Teleport Commands");
        tpMeta.setLore(Arrays.asList(
                ChatColor.YELLOW + "/tpask <player> - Request teleport",
                ChatColor.YELLOW + "/tpahere <player> - Request player teleport",
                ChatColor.YELLOW + "/tpaccept - Accept teleport",
                ChatColor.YELLOW + "/tpdeny - Deny teleport",
                ChatColor.YELLOW + "/back - Return to last location",
                ChatColor.YELLOW + "/spawn - Teleport to spawn",
                ChatColor.YELLOW + "/setspawn - Set spawn"
        ));
        tpCat.setItemMeta(tpMeta);
        inv.setItem(14, tpCat);

        ItemStack adminCat = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta adminMeta = adminCat.getItemMeta();
        adminMeta.setDisplayName(ChatColor.GREEN + "Admin Commands");
        adminMeta.setLore(Arrays.asList(
                ChatColor.YELLOW + "/setwarp <name> - Set warp",
                ChatColor.YELLOW + "/delwarp <name> - Delete warp",
                ChatColor.YELLOW + "/tpgui toggle - Toggle teleport request GUI"
        ));
        adminCat.setItemMeta(adminMeta);
        inv.setItem(16, adminCat);

        player.openInventory(inv);
        return true;
    }

    // --- TP GUI Toggle ---

    private boolean toggleTpGui(Player player, String[] args) {
        // Only the argument "toggle", in any case, flips the setting. Anything else, or no
        // argument, prints the usage.
        if (!player.hasPermission("essentials999.tpgui")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("toggle")) {
            UUID uuid = player.getUniqueId();
            if (tpGuiEnabledPlayers.contains(uuid)) {
                tpGuiEnabledPlayers.remove(uuid);
                player.sendMessage(ChatColor.YELLOW + "Teleport request GUI disabled.");
            } else {
                tpGuiEnabledPlayers.add(uuid);
                player.sendMessage(ChatColor.GREEN + "Teleport request GUI enabled.");
            }
            return true;
        }
        player.sendMessage(ChatColor.YELLOW + "Usage: /tpgui toggle");
        return true;
    }

    /**
     * Players not in the set get chat prompts, which is the default for everyone.
     */
    private boolean isTpGuiEnabled(Player player) {
        return tpGuiEnabledPlayers.contains(player.getUniqueId());
    }

    /**
     * Asks the target either in chat or, if they enabled it with /tpgui, through a one-row menu
     * with Deny in slot 3 and Accept in slot 5. requesterToTarget is true for /tpask and false for
     * /tpahere, and it changes only the chat wording.
     */
    private void openTeleportRequestGUI(Player target, Player requester, boolean requesterToTarget) {
        if (!isTpGuiEnabled(target)) {
            target.sendMessage(ChatColor.YELLOW + requester.getName() + " has requested to teleport " +
                    (requesterToTarget ? "to you" : "you to them") + ". Use /tpaccept or /tpdeny.");
            return;
        }
        Inventory inv = Bukkit.createInventory(null, 9, ChatColor.GOLD + "Teleport Request");
        ItemStack accept = new ItemStack(Material.GREEN_WOOL);
        ItemMeta acceptMeta = accept.getItemMeta();
        acceptMeta.setDisplayName(ChatColor.GREEN + "Accept");
        accept.setItemMeta(acceptMeta);

        ItemStack deny = new ItemStack(Material.RED_WOOL);
        ItemMeta denyMeta = deny.getItemMeta();
        denyMeta.setDisplayName(ChatColor.RED + "Deny");
        deny.setItemMeta(denyMeta);

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);

        // onInventoryClickAdditional tells the buttons apart by wool colour, so slot positions can
        // change freely but the materials cannot.
        for (int i = 0; i < 9; i++) {
            if (i == 3) {
                inv.setItem(i, deny);
            } else if (i == 5) {
                inv.setItem(i, accept);
            } else {
                inv.setItem(i, filler);
            }
        }
        target.openInventory(inv);

        // 20 * 30 is 600 ticks, 30 seconds at the normal 20 ticks per second.
        BukkitTask task = getServer().getScheduler().runTaskLater(this, () -> {
            // The request expires only if this same menu is still open after 30 seconds. If the
            // target closed it earlier, the request stays pending for /tpaccept or /tpdeny.
            if (target.getOpenInventory().getTopInventory().equals(inv)) {
                target.closeInventory();
                target.sendMessage(ChatColor.RED + "Teleport request expired.");
                tpRequests.remove(target.getUniqueId());
            }
        }, 20 * 30);
        // Replaces any expiry task stored for this target by an earlier request.
        teleportRequestExpireTasks.put(target.getUniqueId(), task);
    }

    // --- RTP Command and GUI ---

    private boolean rtpCommand(Player player) {
        // Opens a menu of dimension buttons plus a cooldown clock. The actual search and teleport
        // start from a click handled in onInventoryClickAdditional.
        if (!player.hasPermission("essentials999.rtp")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }
        String worldName = player.getWorld().getName();
        Map<String, Object> config = rtpWorldConfigs.get(worldName);
        // The casts hold because loadRTPConfig stores only Boolean and Integer values under these
        // keys.
        boolean enabled = config != null ? (boolean) config.getOrDefault("enabled", globalRtpEnabled) : globalRtpEnabled;
        if (!enabled) {
            player.sendMessage(ChatColor.RED + "RTP is disabled in this world.");
            return true;
        }

        int cooldownSeconds = config != null ? (int) config.getOrDefault("cooldown-seconds", globalRtpCooldownSeconds) : globalRtpCooldownSeconds;
        boolean allowNether = config != null ? (boolean) config.getOrDefault("allow-nether", globalRtpAllowNether) : globalRtpAllowNether;
        boolean allowEnd = config != null ? (boolean) config.getOrDefault("allow-end", globalRtpAllowEnd) : globalRtpAllowEnd;

        Inventory inv = Bukkit.createInventory(null, 9, ChatColor.DARK_PURPLE + "Random Teleport");

        // The overworld button appears when the player is in the world named "world" or when the
        // current world allows Nether or End.
        if (worldName.equalsIgnoreCase("world") || allowNether || allowEnd) {
            ItemStack overworldBtn = new ItemStack(Material.GRASS_BLOCK);
            ItemMeta meta = overworldBtn.getItemMeta();
            meta.setDisplayName(ChatColor.GREEN + "RTP in Overworld");
            meta.setLore(Collections.singletonList(ChatColor.YELLOW + "Click to teleport randomly in Overworld"));
            overworldBtn.setItemMeta(meta);
            inv.setItem(2, overworldBtn);
        }
        // Each dimension button appears only if the current world allows it and a world with that
        // fixed name is loaded.
        if (allowNether && getServer().getWorld("world_nether") != null) {
            ItemStack netherBtn = new ItemStack(Material.NETHERRACK);
            ItemMeta meta = netherBtn.getItemMeta();
            meta.setDisplayName(ChatColor.RED + "RTP in Nether");
            meta.setLore(Collections.singletonList(ChatColor.YELLOW + "Click to teleport randomly in Nether"));
            netherBtn.setItemMeta(meta);
            inv.setItem(4, netherBtn);
        }
        if (allowEnd && getServer().getWorld("world_the_end") != null) {
            ItemStack endBtn = new ItemStack(Material.END_STONE);
            ItemMeta meta = endBtn.getItemMeta();
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "RTP in End");
            meta.setLore(Collections.singletonList(ChatColor.YELLOW + "Click to teleport randomly in End"));
            endBtn.setItemMeta(meta);
            inv.setItem(6, endBtn);
        }

        long now = System.currentTimeMillis();
        long lastRtp = rtpCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The clock item shows the remaining cooldown as it stands when the menu opens, truncated
        // to whole seconds, or "Ready" once it has passed.
        long cooldownMillis = cooldownSeconds * 1000L;
        long elapsed = now - lastRtp;
        long timeLeft = Math.max(0, (cooldownMillis - elapsed) / 1000);

        ItemStack cooldownItem = new ItemStack(Material.CLOCK);
        ItemMeta cooldownMeta = cooldownItem.getItemMeta();
        cooldownMeta.setDisplayName(ChatColor.GOLD + "Cooldown");
        cooldownMeta.setLore(Collections.singletonList(ChatColor.YELLOW + (timeLeft > 0 ? timeLeft + " seconds left" : "Ready")));
        cooldownItem.setItemMeta(cooldownMeta);
        inv.setItem(8, cooldownItem);

        player.openInventory(inv);
        return true;
    }

    @EventHandler
    public void onInventoryClickAdditional(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();

        // Clicks in this menu are cancelled first, so none of its items can be taken, whatever
        // happens below.
        if (title.equals(ChatColor.GOLD + "Teleport Request")) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

            Material clicked = event.getCurrentItem().getType();
            UUID playerId = player.getUniqueId();
            // The request is only read here and removed after a choice. Without a pending request
            // the menu just closes.
            UUID requesterId = tpRequests.get(playerId);
            if (requesterId == null) {
                player.closeInventory();
                return;
            }
            Player requester = Bukkit.getPlayer(requesterId);

            if (clicked == Material.GREEN_WOOL) {
                if (requester != null && requester.isOnline()) {
                    // Goes through the same path as /tpaccept, so the /tpahere flag decides which
                    // player moves.
                    teleportOnAccept(player, requester);
                    player.sendMessage(ChatColor.GREEN + "You accepted the teleport request from " + requester.getName() + "!");
                } else {
                    player.sendMessage(ChatColor.RED + "Requester is no longer online.");
                }
                tpRequests.remove(playerId);
                player.closeInventory();
            } else if (clicked == Material.RED_WOOL) {
                if (requester != null && requester.isOnline()) {
                    requester.sendMessage(ChatColor.RED + player.getName() + " denied your teleport request.");
                }
                tpRequests.remove(playerId);
                player.closeInventory();
            }
        } else if (title.equals(ChatColor.DARK_PURPLE + "Random Teleport")) {
            event.setCancelled(true);
            if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

            Material clicked = event.getCurrentItem().getType();
            String worldName = player.getWorld().getName();
            Map<String, Object> config = rtpWorldConfigs.get(worldName);
            // Range, attempts and cooldown come from the world the player is in, not the dimension
            // clicked. Example: a player in a world with range 500 who clicks the overworld button
            // searches within 500 blocks.
            int range = config != null ? (int) config.getOrDefault("range", globalRtpRange) : globalRtpRange;
            int maxAttempts = config != null ? (int) config.getOrDefault("max-attempts", globalRtpMaxAttempts) : globalRtpMaxAttempts;
            int cooldownSeconds = config != null ? (int) config.getOrDefault("cooldown-seconds", globalRtpCooldownSeconds) : globalRtpCooldownSeconds;

            long now = System.currentTimeMillis();
            long lastRtp = rtpCooldowns.getOrDefault(player.getUniqueId(), 0L);
            long cooldownMillis = cooldownSeconds * 1000L;
            long elapsed = now - lastRtp;
            // Rechecked at click time, because the menu's clock can be out of date by the time the
            // player clicks.
            if (elapsed < cooldownMillis) {
                long timeLeft = (cooldownMillis - elapsed) / 1000;
                player.sendMessage(ChatColor.RED + "You must wait " + timeLeft + " seconds before using RTP again.");
                player.closeInventory();
                return;
            }

            World targetWorld = null;
            // The button is identified by its material. Each maps to a world with a fixed name,
            // and a name that is not loaded leads to the "not available" message.
            if (clicked == Material.GRASS_BLOCK) {
                targetWorld = getServer().getWorld("world");
            } else if (clicked == Material.NETHERRACK) {
                targetWorld = getServer().getWorld("world_nether");
            } else if (clicked == Material.END_STONE) {
                targetWorld = getServer().getWorld("world_the_end");
            }
            if (targetWorld == null) {
                player.sendMessage(ChatColor.RED + "This dimension is not available for RTP.");
                player.closeInventory();
                return;
            }
            player.closeInventory();
            // The cooldown starts before the search, so a search that finds no spot still uses it
            // up.
            rtpCooldowns.put(player.getUniqueId(), now);
            performRTP(player, targetWorld, range, maxAttempts);
        }
    }

    /**
     * Searches in a main-thread task, because reading blocks is allowed only there. Each attempt
     * picks x and z in [-range, range], both ends included and centred on 0,0 rather than on the
     * player. Example: range 1000 calls nextInt(-1000, 1001). The first spot that passes is handed
     * to teleportPlayerSafe in another task.
     */
    private void performRTP(Player player, World world, int range, int maxAttempts) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Location loc = null;
                for (int i = 0; i < maxAttempts; i++) {
                    // The bounds of nextInt are lower inclusive and upper exclusive, hence range +
                    // 1. A range of 0 always gives 0.
                    int x = ThreadLocalRandom.current().nextInt(-range, range + 1);
                    int z = ThreadLocalRandom.current().nextInt(-range, range + 1);
                    // The player stands on the highest block, which must be one of the solid
                    // blocks; isSafeLocation keeps out the unsafe ones, such as leaves.
                    int y = world.getHighestBlockYAt(x, z);
                    Material ground = world.getBlockAt(x, y, z).getType();
                    // The candidate stands one block above the top block, centred on it.
                    Location candidate = new Location(world, x + 0.5, y + 1, z + 0.5);
                    // The ground must be in the solid whitelist, and isSafeLocation then checks
                    // the two blocks above and the unsafe set.
                    if (rtpSolidBlocks.contains(ground) && isSafeLocation(candidate)) {
                        loc = candidate;
                        break;
                    }
                }
                if (loc == null) {
                    player.sendMessage(ChatColor.RED + "Failed to find a safe location for RTP. Try again later.");
                    return;
                }
                // The inner runnable needs an effectively final copy of loc.
                Location finalLoc = loc;
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        teleportPlayerSafe(player, finalLoc, "Random Teleport");
                    }
                }.runTask(Essentials999.this);
            }
            // The search reads the world, which is only allowed on the main thread.
        }.runTask(this);
    }

    // --- PlayerHomes class ---

    public class PlayerHomes {
        /**
         * Homes of one player, keyed by lower-cased name. The UUID builds the players.<uuid>.homes
         * path this object reads and writes.
         */
        private final UUID playerUUID;
        // Concurrent, because an async save iterates over it while homes change.
        private final Map<String, Location> homes = new ConcurrentHashMap<>();

        public PlayerHomes(UUID playerUUID) {
            this.playerUUID = playerUUID;
        }

        /**
         * Names are lower-cased both when stored and when looked up. An existing name may always
         * be overwritten. Example: with maxHomes 3 and homes a, b and c, setHome("B") succeeds but
         * setHome("d") returns false.
         */
        public boolean setHome(String name, Location loc) {
            if (homes.size() >= maxHomes && !homes.containsKey(name.toLowerCase())) {
                return false;
            }
            // The Location is stored as given; teleportPlayerSafe later builds its own new
            // Location from it.
            homes.put(name.toLowerCase(), loc);
            return true;
        }

        /**
         * Returns true only if a home with that name, in any case, was present and removed.
         */
        public boolean deleteHome(String name) {
            return homes.remove(name.toLowerCase()) != null;
        }

        public Location getHome(String name) {
            return homes.get(name.toLowerCase());
        }

        /**
         * Returns a copy, so callers can iterate it while homes are being added or deleted.
         */
        public Set<String> getHomeNames() {
            return new HashSet<>(homes.keySet());
        }

        /**
         * Reads only this player's subtree. A missing path or a section that is not a section
         * leaves the map empty.
         */
        public void loadFromConfig(YamlConfiguration config) {
            String path = "players." + playerUUID.toString() + ".homes";
            if (!config.contains(path)) return;
            ConfigurationSection sec = config.getConfigurationSection(path);
            if (sec == null) return;
            for (String homeName : sec.getKeys(false)) {
                Location loc = sec.getLocation(homeName);
                // Keys are lower-cased on load, so a mixed-case name edited into the file still
                // matches lookups. Entries that do not read as a Location are skipped.
                if (loc != null) homes.put(homeName.toLowerCase(), loc);
            }
        }

        /**
         * Writes each home as players.<uuid>.homes.<name>. saveHomes already cleared the players
         * section before calling this.
         */
        public void saveToConfig(YamlConfiguration config) {
            String path = "players." + playerUUID.toString() + ".homes";
            // Clearing the subtree first removes deleted homes from the file even when this method
            // is called on its own.
            config.set(path, null);
            for (Map.Entry<String, Location> entry : homes.entrySet()) {
                config.set(path + "." + entry.getKey(), entry.getValue());
            }
        }
    }

    // --- WarpsManager class ---

    public class WarpsManager {
        // Concurrent, because an async save iterates over it while warps change.
        private final Map<String, Location> warps = new ConcurrentHashMap<>();
        /**
         * warps.yml in the plugin's data folder. setupConfigs has already created that folder,
         * because onEnable builds this object after it.
         */
        private File warpsFile;
        private YamlConfiguration warpsConfig;

        /**
         * Opens or creates warps.yml at construction. The warps themselves are loaded only by a
         * separate loadWarps call.
         */
        public WarpsManager() {
            setup();
        }

        private void setup() {
            warpsFile = new File(getDataFolder(), "warps.yml");
            if (!warpsFile.exists()) {
                try {
                    warpsFile.createNewFile();
                } catch (IOException e) {
                    getLogger().severe("Failed to create warps.yml: " + e.getMessage());
                }
            }
            // A newly created or empty file loads as an empty configuration, which makes loadWarps
            // return at its first check.
            warpsConfig = YamlConfiguration.loadConfiguration(warpsFile);
        }

        /**
         * Replaces the in-memory warps with the file's contents, lower-casing names and skipping
         * entries that are not Locations.
         */
        public void loadWarps() {
            warps.clear();
            if (!warpsConfig.contains("warps")) return;
            ConfigurationSection sec = warpsConfig.getConfigurationSection("warps");
            if (sec == null) return;
            for (String warpName : sec.getKeys(false)) {
                Location loc = sec.getLocation(warpName);
                if (loc != null) warps.put(warpName.toLowerCase(), loc);
            }
        }

        /**
         * Runs the write on an async thread. Overlapping saves are serialised by the synchronized
         * saveWarps.
         */
        public void saveWarpsAsync() {
            new BukkitRunnable() {
                @Override
                public void run() {
                    saveWarps();
                }
            }.runTaskAsynchronously(Essentials999.this);
        }

        /**
         * Synchronized on this WarpsManager, a different lock from saveHomes, so a warp save and a
         * home save can run at the same time.
         */
        private synchronized void saveWarps() {
            // Clearing the section first makes the file hold exactly the current map, so deleted
            // warps disappear from it.
            warpsConfig.set("warps", null);
            for (Map.Entry<String, Location> entry : warps.entrySet()) {
                warpsConfig.set("warps." + entry.getKey(), entry.getValue());
            }
            try {
                warpsConfig.save(warpsFile);
            } catch (IOException e) {
                getLogger().severe("Failed to save warps.yml: " + e.getMessage());
            }
        }

        /**
         * The name is lower-cased, so warps differing only in case replace one another. Every set
         * starts an async save.
         */
        public void setWarp(String name, Location loc) {
            warps.put(name.toLowerCase(), loc);
            saveWarpsAsync();
        }

        /**
         * Saves only when something was removed, and reports whether it was.
         */
        public boolean deleteWarp(String name) {
            if (warps.remove(name.toLowerCase()) != null) {
                saveWarpsAsync();
                return true;
            }
            return false;
        }

        /**
         * Case-insensitive lookup; returns null for an unknown name, which callers treat as
         * "doesn't exist".
         */
        public Location getWarp(String name) {
            return warps.get(name.toLowerCase());
        }

        /**
         * Returns a copy of the lower-case names for the menu and tab completion, safe to iterate
         * while warps change.
         */
        public Set<String> getWarpNames() {
            return new HashSet<>(warps.keySet());
        }
    }
}
