// Stand-in for org.bukkit.plugin.java.JavaPlugin (the server API): a plug-in's base class, with its
// data folder and its config.yml there.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private YamlConfiguration config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        // Bukkit's plug-in logger also prefixes each message with the plug-in's name, which this
        // plain Logger does not.
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, this does not set the jar's config.yml as defaults, so keys missing from
        // the file read as absent.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveConfig() {
        try {
            ((YamlConfiguration) getConfig()).save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }

    /** Copies the config.yml inside the plug-in's jar into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
