// Stand-in for the Paper API (not served by any registry we reach): a YAML configuration, read and
// written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Dumps the section's map as block-style YAML, and loads a document by setting each of its
 * top-level keys.
 */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toMap());
    }

    @Override
    public void loadFromString(String contents) {
        Object loaded = new Yaml().load(contents);
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> set(String.valueOf(key), value));
        } else if (loaded != null) {
            // Bukkit throws the checked InvalidConfigurationException here, but this stub throws
            // IllegalArgumentException.
            throw new IllegalArgumentException("Top level is not a map");
        }
    }

    /** An empty configuration when the file is missing or unreadable, as on a Paper server. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            if (file.exists() && Bukkit.getServer() != null) {
                Bukkit.getServer().print("Cannot load " + file + ": " + exception.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder contents = new StringBuilder();
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                contents.append(buffer, 0, read);
            }
            config.loadFromString(contents.toString());
        } catch (IOException | RuntimeException exception) {
            if (Bukkit.getServer() != null) {
                Bukkit.getServer().print("Cannot load configuration: " + exception.getMessage());
            }
        }
        return config;
    }
}
