// Stand-in for org.bukkit.configuration.file.YamlConfiguration (the server API): settings in a YAML
// file, read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file; one that is missing or empty gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Malformed YAML throws out of this method, whereas the real loader logs it and
            // returns an empty configuration.
            if (new Yaml().load(in) instanceof Map<?, ?> data) config.map.putAll(withStringKeys(data));
        } catch (IOException e) {
            // As on a real server: nothing to read leaves the configuration empty.
        }
        return config;
    }

    private static Map<String, Object> withStringKeys(Map<?, ?> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        data.forEach((key, value) -> result.put(String.valueOf(key),
                value instanceof Map<?, ?> section ? withStringKeys(section) : value));
        return result;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Parent folders are not made here, whereas the real save creates them first.
        Files.writeString(file.toPath(), map.isEmpty() ? "" : new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
