// Stand-in for org.bukkit.configuration.ConfigurationSection (the server API): a view on a map of
// settings, read and written by dotted paths; a Location is kept as its world name, x, y, z, yaw and pitch.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ConfigurationSection {
    protected final Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    /** Sets the value at the path, making the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(keys[keys.length - 1]);
        } else if (value instanceof Location loc) {
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("world", loc.getWorld().getName());
            saved.put("x", loc.getX());
            saved.put("y", loc.getY());
            saved.put("z", loc.getZ());
            saved.put("yaw", (double) loc.getYaw());
            saved.put("pitch", (double) loc.getPitch());
            section.put(keys[keys.length - 1], saved);
        } else {
            section.put(keys[keys.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    /** The keys of this section; with deep, those of the sections below it too, as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : map.keySet()) {
            keys.add(key);
            ConfigurationSection child = deep ? getConfigurationSection(key) : null;
            if (child != null) child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
        }
        return keys;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    /**
     * Only such a map is read here; a real section returns the stored Location object itself.
     */
    public Location getLocation(String path) {
        ConfigurationSection saved = getConfigurationSection(path);
        if (saved == null || !(saved.get("world") instanceof String world)) return null;
        return new Location(Bukkit.getWorld(world), saved.number("x"), saved.number("y"), saved.number("z"),
                (float) saved.number("yaw"), (float) saved.number("pitch"));
    }

    private double number(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0;
    }
}
