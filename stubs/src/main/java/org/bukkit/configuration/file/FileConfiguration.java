// Stand-in for org.bukkit.configuration.file.FileConfiguration (the server API): settings kept in a file.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    /**
     * Has no defaults or options, unlike the real one.
     */
    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }
}
