package com.yourname.essentials999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Each job of the plug-in, run through the stand-in server as it loads the plug-in from plugin.yml. */
class Essentials999Test {
    @TempDir
    File folder;
    StandInServer server;
    File data;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder);
        server.load(getClass().getClassLoader());
        data = new File(folder, "plugins/Essentials999");
    }

    @AfterEach
    void stop() {
        server.disable();
    }

    /** Types a command line and lets the ticks pass that its teleport takes; returns what the player was told. */
    List<String> type(StandInPlayer player, String line) {
        server.dispatchCommand(player, line.substring(1));
        server.tick(1);
        return player.take();
    }

    static void assertAt(StandInPlayer player, String world, int x, int y, int z) {
        Location loc = player.getLocation();
        assertEquals(List.of(world, x, y, z), List.of(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
    }

    @Test
    void enableCreatesTheFilesAndHomeReturnsToTheSavedPlace() {
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "homes.yml").isFile());
        assertTrue(new File(data, "warps.yml").isFile());
        StandInPlayer alice = server.join("alice");
        alice.teleport(new Location(server.getWorld("world"), 10.2, 64, 3.2));
        assertEquals(List.of("Home 'base' set successfully!"), type(alice, "/sethome base"));
        alice.teleport(new Location(server.getWorld("world"), 40, 64, 40));
        assertEquals(List.of("Teleported to home 'base'!"), type(alice, "/home base"));
        assertAt(alice, "world", 10, 64, 3);
    }
}
