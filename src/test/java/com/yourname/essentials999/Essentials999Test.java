/*
 * Drives the Essentials999 plug-in end to end. Each test builds a fresh StandInServer over its own
 * temporary folder, joins players, types commands or clicks menu slots, and then checks two
 * things: the chat lines each player received and the block where the player ended up. Every
 * command and click is followed by a few server ticks, so that work the plug-in schedules has run
 * before the messages are taken. restart shuts the server down and builds a new one over the same
 * folder, so the files written by one enable are what the next enable reads. Before that second
 * enable, a config.yml text can be written in to change the settings.
 */
package com.yourname.essentials999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Each job of the plug-in, run through the stand-in server as it loads the plug-in from plugin.yml. */
class Essentials999Test {
    /**
     * JUnit gives each test a new empty folder here and removes it afterwards, so no test sees
     * another test's homes, warps or config.
     */
    @TempDir
    File folder;
    StandInServer server;
    /**
     * The plug-in's data folder; enable is expected to put config.yml, homes.yml and warps.yml in
     * it.
     */
    File data;

    /**
     * Runs before each test and again from restart, so it must always make a new server rather
     * than reuse the old one.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder);
        server.load(getClass().getClassLoader());
        data = new File(folder, "plugins/Essentials999");
    }

    @AfterEach
    void stop() {
        // After a restart this disables the second server; restart has already disabled the first
        // one.
        server.disable();
    }

    /** Disables the plug-in and enables it again on a new server, with this config.yml when it is not null. */
    void restart(String config) throws Exception {
        // The old server is disabled before anything else, so it has stopped before the next one
        // opens the same folder.
        server.disable();
        // Written between disable and start, so only the next enable reads it; null leaves the
        // file that the first enable wrote.
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
        start();
    }

    /** Types a command line and lets the ticks pass that a teleport takes; returns what the player was told. */
    List<String> type(StandInPlayer player, String line) {
        // The leading slash is cut off because dispatchCommand takes the line the way the console
        // types it, e.g. "/home base" becomes "home base".
        server.dispatchCommand(player, line.substring(1));
        server.tick(2);
        // take hands back the lines sent since the previous take. That is why tests call it on its
        // own, to read or drop messages that went to another player.
        return player.take();
    }

    List<String> click(StandInPlayer player, int slot, ClickType click) {
        server.click(player, slot, click);
        // Clicks get one tick more than typed commands before their lines are read.
        server.tick(3);
        return player.take();
    }

    static String screen(StandInPlayer player) {
        // Titles are compared with colour codes stripped, e.g. "§6Warps" reads as "Warps".
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    void walk(StandInPlayer player, String world, double x, double y, double z) {
        player.teleport(new Location(server.getWorld(world), x, y, z));
    }

    static void assertAt(StandInPlayer player, String world, int x, int y, int z) {
        Location loc = player.getLocation();
        // The four values sit in one list, so a failure shows all of them; block coordinates floor
        // the position, e.g. x 10.7 gives 10.
        assertEquals(List.of(world, x, y, z), List.of(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
    }

    @Test
    void enableCreatesTheFilesAndHomeReturnsToTheSavedPlace() {
        // Enable alone must create all three files, before any command is typed.
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "homes.yml").isFile());
        assertTrue(new File(data, "warps.yml").isFile());
        StandInPlayer alice = server.join("alice");
        // The x 10.7 and z 3.2 saved here come back through assertAt as 10 and 3.
        walk(alice, "world", 10.7, 64, 3.2);
        assertEquals(List.of("Home 'base' set successfully!"), type(alice, "/sethome base"));
        walk(alice, "world", 40, 64, 40);
        assertEquals(List.of("Teleported to home 'base'!"), type(alice, "/home base"));
        assertAt(alice, "world", 10, 64, 3);
    }

    @Test
    void homesWarpsAndSpawnsAreLoadedAgainByTheNextEnable() throws Exception {
        StandInPlayer alice = server.join("alice");
        // op gives alice the permissions that /setwarp and /setspawn need; a player without op is
        // refused /setwarp.
        alice.op = true;
        walk(alice, "world", 5, 64, 5);
        type(alice, "/sethome base");
        type(alice, "/setwarp shop");
        type(alice, "/setspawn");
        // null keeps the config.yml from the first enable, so only the reloading of saved homes,
        // warps and spawn is tested.
        restart(null);
        // The old player object belongs to the disabled server, so alice joins the new one again.
        alice = server.join("alice");
        walk(alice, "world", 40, 64, 40);
        assertEquals(List.of("Teleported to home 'base'!"), type(alice, "/home base"));
        // Walking away before each teleport makes its effect visible; all three targets were saved
        // at 5, 64, 5.
        walk(alice, "world", 40, 64, 40);
        assertEquals(List.of("Teleported to warp 'shop'!"), type(alice, "/warp shop"));
        walk(alice, "world", 40, 64, 40);
        assertEquals(List.of("Teleported to spawn!"), type(alice, "/spawn"));
        assertAt(alice, "world", 5, 64, 5);
    }

    @Test
    void homeLimitNamesAndErrors() {
        StandInPlayer alice = server.join("alice");
        // Five homes fill the limit of 5 that the next refusal names.
        for (String name : List.of("a", "b", "c", "d", "e")) type(alice, "/sethome " + name);
        assertEquals(List.of("You've reached your home limit (5). Delete another home first."), type(alice, "/sethome f"));
        walk(alice, "world", 20, 64, 20);
        // 'A' is accepted at the limit although 'a' already exists, so it matches 'a' regardless
        // of case and replaces it rather than adding a sixth; /home a then lands at 20, 64, 20.
        assertEquals(List.of("Home 'A' set successfully!"), type(alice, "/sethome A"));
        walk(alice, "world", 0, 64, 0);
        type(alice, "/home a");
        assertAt(alice, "world", 20, 64, 20);
        assertEquals(List.of("Home 'nowhere' doesn't exist."), type(alice, "/home nowhere"));
        assertEquals(List.of("Usage: /home <name>"), type(alice, "/home"));
        assertEquals(List.of("Usage: /sethome <name>"), type(alice, "/sethome"));
        // /delhome B removes home b, again matched regardless of case, and the reply repeats the
        // name as typed; the freed slot lets /sethome f succeed.
        assertEquals(List.of("Home 'B' deleted successfully!"), type(alice, "/delhome B"));
        assertEquals(List.of("Home 'b' doesn't exist."), type(alice, "/home b"));
        assertEquals(List.of("Home 'f' set successfully!"), type(alice, "/sethome f"));
    }

    @Test
    void homesMenuTeleportsAndAsksBeforeDeleting() {
        StandInPlayer alice = server.join("alice");
        // With no homes, a chat line answers instead of a menu.
        assertEquals(List.of("You don't have any homes."), type(alice, "/homes"));
        type(alice, "/sethome base");
        walk(alice, "world", 30, 64, 30);
        type(alice, "/homes");
        assertEquals("Your Homes", screen(alice));
        // Slot 0 holds the first home: a left click teleports there, and a right click asks before
        // deleting it.
        assertEquals(List.of("Teleported to home 'base'!"), click(alice, 0, ClickType.LEFT));
        // base was saved before alice walked, at the place where players join, 0, 64, 0.
        assertAt(alice, "world", 0, 64, 0);
        type(alice, "/homes");
        click(alice, 0, ClickType.RIGHT);
        assertEquals("Delete home 'base'?", screen(alice));
        // In the confirm screen, slot 3 cancels and slot 5 deletes; the menu is opened again
        // before each choice.
        assertEquals(List.of("Home deletion cancelled."), click(alice, 3, ClickType.LEFT));
        type(alice, "/homes");
        click(alice, 0, ClickType.RIGHT);
        assertEquals(List.of("Home 'base' deleted successfully!"), click(alice, 5, ClickType.LEFT));
        assertEquals(List.of("Home 'base' doesn't exist."), type(alice, "/home base"));
    }

    @Test
    void backReturnsToThePlaceBeforeTheLastTeleportEvenByRequest() {
        StandInPlayer alice = server.join("alice");
        StandInPlayer bob = server.join("bob");
        // Before any teleport there is no place to go back to.
        assertEquals(List.of("No previous location found."), type(alice, "/back"));
        walk(alice, "world", 7, 64, 7);
        walk(bob, "world", 30, 64, 30);
        // The request moves alice to bob, and only once bob accepts; her place just before the
        // move, 7, 64, 7, is what /back returns to.
        type(alice, "/tpask bob");
        type(bob, "/tpaccept");
        // This message reached alice during bob's command, so it is read with her own take.
        assertEquals(List.of("You have been teleported to bob!"), alice.take());
        assertEquals(List.of("Teleported to last location!"), type(alice, "/back"));
        assertAt(alice, "world", 7, 64, 7);
    }

    @Test
    void spawnIsPerWorldAndKeptInConfig() {
        StandInPlayer alice = server.join("alice");
        alice.op = true;
        walk(alice, "world_nether", 5, 64, 5);
        // The reply names the world the player stands in, and the place is kept in config.yml
        // under spawn.world_nether.
        assertEquals(List.of("Spawn point set for world 'world_nether' successfully!"), type(alice, "/setspawn"));
        assertNotNull(YamlConfiguration.loadConfiguration(new File(data, "config.yml")).getLocation("spawn.world_nether"));
        walk(alice, "world", 3, 64, 3);
        // A spawn set in the nether does not apply in the overworld.
        assertEquals(List.of("Spawn point has not been set for this world."), type(alice, "/spawn"));
        walk(alice, "world_nether", 30, 64, 30);
        type(alice, "/spawn");
        assertAt(alice, "world_nether", 5, 64, 5);
    }

    @Test
    void warpsMenuCooldownAndDeletion() {
        StandInPlayer alice = server.join("alice");
        StandInPlayer bob = server.join("bob");
        alice.op = true;
        // bob has no op, yet he can still list warps and use them.
        assertEquals(List.of("No warps have been set."), type(bob, "/warps"));
        walk(alice, "world", 12, 64, 12);
        // The reply keeps the typed case 'Shop', while every later message names it 'shop'.
        assertEquals(List.of("Warp 'Shop' set successfully!"), type(alice, "/setwarp Shop"));
        type(bob, "/warps");
        assertEquals("Warps", screen(bob));
        assertEquals(List.of("Teleported to warp 'shop'!"), click(bob, 0, ClickType.LEFT));
        assertAt(bob, "world", 12, 64, 12);
        // The menu teleport started bob's cooldown, so an immediate /warp is refused. Only the
        // start of the reply is checked, because the seconds left vary.
        assertTrue(type(bob, "/warp shop").get(0).startsWith("You must wait "));
        assertEquals(List.of("Warp 'shop' deleted successfully!"), type(alice, "/delwarp shop"));
        assertEquals(List.of("Warp 'shop' doesn't exist."), type(bob, "/warp shop"));
        // Deleting a missing warp gives the same reply as teleporting to one.
        assertEquals(List.of("Warp 'shop' doesn't exist."), type(alice, "/delwarp shop"));
    }

    @Test
    void teleportRequestsMoveTheRightPlayer() {
        StandInPlayer alice = server.join("alice");
        StandInPlayer bob = server.join("bob");
        walk(bob, "world", 30, 64, 30);
        // The target is told of the request and how to answer it.
        assertEquals(List.of("Teleport request sent to bob."), type(alice, "/tpask bob"));
        assertEquals(List.of("alice has requested to teleport to you. Use /tpaccept or /tpdeny."), bob.take());
        type(bob, "/tpaccept");
        // /tpask moves the sender to the target; /tpahere below moves the target to the sender.
        assertAt(alice, "world", 30, 64, 30);
        walk(alice, "world", 0, 64, 0);
        type(alice, "/tpahere bob");
        assertEquals(List.of("alice has requested to teleport you to them. Use /tpaccept or /tpdeny."), bob.take());
        type(bob, "/tpaccept");
        assertAt(bob, "world", 0, 64, 0);
        assertEquals(List.of("bob has been teleported to you!"), alice.take());
        // An accepted request is used up, and so is a denied one.
        assertEquals(List.of("You have no pending teleport requests."), type(bob, "/tpaccept"));
        type(alice, "/tpask bob");
        bob.take();
        assertEquals(List.of("Teleport request denied."), type(bob, "/tpdeny"));
        assertEquals(List.of("bob has denied your teleport request."), alice.take());
        assertEquals(List.of("You have no pending teleport requests."), type(bob, "/tpaccept"));
        // Requests to oneself and to a player who never joined are refused at once.
        assertEquals(List.of("You cannot send a teleport request to yourself."), type(alice, "/tpask alice"));
        assertEquals(List.of("Player not found."), type(alice, "/tpahere carol"));
    }

    @Test
    void teleportRequestMenuAcceptsDeniesAndExpires() {
        StandInPlayer alice = server.join("alice");
        StandInPlayer bob = server.join("bob");
        walk(alice, "world", 30, 64, 30);
        // With the GUI on, an incoming request opens a menu for bob, where slot 3 denies and slot
        // 5 accepts. A menu denial tells the sender "denied" rather than "has denied".
        assertEquals(List.of("Teleport request GUI enabled."), type(bob, "/tpgui toggle"));
        type(alice, "/tpask bob");
        assertEquals("Teleport Request", screen(bob));
        click(bob, 3, ClickType.LEFT);
        assertEquals(List.of("bob denied your teleport request."), alice.take());
        type(alice, "/tpahere bob");
        click(bob, 5, ClickType.LEFT);
        // Accepting a /tpahere from the menu moves bob to alice at 30, 64, 30.
        assertAt(bob, "world", 30, 64, 30);
        type(alice, "/tpask bob");
        // type already ran 2 ticks, so after 597 more the request is 599 ticks old and its menu is
        // still open; the next tick, the 600th, expires it.
        server.tick(597);
        assertEquals("Teleport Request", screen(bob));
        server.tick(1);
        // The expiry notice goes to bob, the player who was asked.
        assertEquals(List.of("Teleport request expired."), bob.take());
        assertEquals(List.of("You have no pending teleport requests."), type(bob, "/tpaccept"));
        assertEquals(List.of("Teleport request GUI disabled."), type(bob, "/tpgui toggle"));
    }

    @Test
    void randomTeleportLandsOnSafeGroundWithinRange() throws Exception {
        StandInPlayer alice = server.join("alice");
        type(alice, "/rtp");
        assertEquals("Random Teleport", screen(alice));
        // Under the default config slot 4 is empty; after the restart sets allow-nether, a click
        // on it goes to world_nether.
        assertNull(alice.getOpenInventory().getTopInventory().getItem(4));
        // Slot 2 teleports within the overworld.
        assertEquals(List.of("Teleported to Random Teleport!"), click(alice, 2, ClickType.LEFT));
        Location loc = alice.getLocation();
        // Every pick stays within 1000.5 of 0 on x and z. y 64 is the first air block above the
        // flat ground, whose top is at 63.
        assertTrue(Math.abs(loc.getX()) <= 1000.5 && Math.abs(loc.getZ()) <= 1000.5);
        assertEquals(64, loc.getY());
        type(alice, "/rtp");
        // The first teleport started the cooldown, so the second is refused.
        assertTrue(click(alice, 2, ClickType.LEFT).get(0).startsWith("You must wait "));

        // Range 0 pins every pick to x 0, z 0, and cooldown 0 allows repeated tries; world_the_end
        // is turned off on its own.
        restart("rtp:\n  range: 0\n  cooldown-seconds: 0\n  allow-nether: true\n  allow-end: true\n"
                + "  worlds:\n    world_the_end:\n      enabled: false\n");
        alice = server.join("alice");
        // Water at 0, 63, 0 makes the only overworld spot unsafe, so that try must fail.
        server.getWorld("world").getBlockAt(0, 63, 0).setType(Material.WATER);
        type(alice, "/rtp");
        // allow-end puts END_STONE in slot 6, although /rtp is off inside world_the_end itself.
        assertEquals(Material.END_STONE, alice.getOpenInventory().getTopInventory().getItem(6).getType());
        assertEquals(List.of("Failed to find a safe location for RTP. Try again later."), click(alice, 2, ClickType.LEFT));
        type(alice, "/rtp");
        click(alice, 4, ClickType.LEFT);
        assertAt(alice, "world_nether", 0, 64, 0);
        walk(alice, "world_the_end", 0, 64, 0);
        assertEquals(List.of("RTP is disabled in this world."), type(alice, "/rtp"));
    }

    @Test
    void helpMenuKeepsItsItemsAndTheBareCommandShowsUsage() {
        StandInPlayer alice = server.join("alice");
        type(alice, "/essentials999 help");
        assertEquals("Essentials999 Help", screen(alice));
        // Clicking a help item must not take it out of the menu: slot 10 still holds the bed.
        click(alice, 10, ClickType.LEFT);
        assertEquals(Material.RED_BED, alice.getOpenInventory().getTopInventory().getItem(10).getType());
        // With no argument, the only reply is the line "/essentials999 help".
        assertEquals(List.of("/essentials999 help"), type(alice, "/essentials999"));
    }

    @Test
    void tabCompletion() {
        StandInPlayer alice = server.join("alice");
        server.join("bob");
        alice.op = true;
        type(alice, "/sethome base");
        type(alice, "/setwarp shop");
        // Completions keep only names starting with the typed part, e.g. "b" gives base; an empty
        // last word offers every name, here the one warp shop.
        assertEquals(List.of("base"), server.tabComplete(alice, "home b"));
        assertEquals(List.of("shop"), server.tabComplete(alice, "warp "));
        // alice is online too, but only the other player is offered.
        assertEquals(List.of("bob"), server.tabComplete(alice, "tpask "));
        assertEquals(List.of("toggle"), server.tabComplete(alice, "tpgui t"));
    }

    @Test
    void consolePermissionsAndSafeTeleport() {
        // The console is not a player, so the command answers it instead of running.
        server.dispatchCommand(server.console, "home base");
        assertEquals(List.of("Only players can use this command."), server.console.take());
        StandInPlayer bob = server.join("bob");
        assertEquals(List.of("You don't have permission to use this command."), type(bob, "/setwarp shop"));
        // A home at y 60 is inside the stone below the surface at 63, so the teleport is refused
        // and bob does not move.
        walk(bob, "world", 3, 60, 3);
        type(bob, "/sethome cave");
        walk(bob, "world", 0, 64, 0);
        assertEquals(List.of("Cannot teleport to home 'cave' because the location is unsafe."), type(bob, "/home cave"));
        assertAt(bob, "world", 0, 64, 0);
        // sky is saved at y 70, with air from 64 to 69 below it, so nothing solid stands under it.
        walk(bob, "world", 3, 70, 3);
        type(bob, "/sethome sky");
        // Lava fills the feet block of pool, and hot stands on magma at 7, 63, 7.
        server.getWorld("world").getBlockAt(5, 64, 5).setType(Material.LAVA);
        walk(bob, "world", 5, 64, 5);
        type(bob, "/sethome pool");
        server.getWorld("world").getBlockAt(7, 63, 7).setType(Material.MAGMA_BLOCK);
        walk(bob, "world", 7, 64, 7);
        type(bob, "/sethome hot");
        walk(bob, "world", 0, 64, 0);
        assertEquals(List.of("Cannot teleport to home 'sky' because the location is unsafe."), type(bob, "/home sky"));
        assertEquals(List.of("Cannot teleport to home 'pool' because the location is unsafe."), type(bob, "/home pool"));
        assertEquals(List.of("Cannot teleport to home 'hot' because the location is unsafe."), type(bob, "/home hot"));
        assertAt(bob, "world", 0, 64, 0);
    }
}
