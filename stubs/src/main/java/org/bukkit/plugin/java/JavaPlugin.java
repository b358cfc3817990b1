// Stand-in for the Paper API (not served by any registry we reach): a plug-in loaded from a jar,
// with its config.yml, bundled resources and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import io.papermc.paper.command.brigadier.BasicCommand;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin extends Plugin {
    private FileConfiguration config;

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                getLogger().warning("Cannot read the default config.yml: " + exception.getMessage());
            }
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Unlike Paper, this stub does not reject a null or empty path up front and does not turn
     * backslashes in the path into slashes.
     */
    public void saveResource(String resourcePath, boolean replace) {
        InputStream input = getResource(resourcePath);
        if (input == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File target = new File(getDataFolder(), resourcePath);
        try (input) {
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().severe("Could not save " + target.getName() + " to " + target + ": " + exception.getMessage());
        }
    }

    /** A resource of this plug-in's own jar, not of the server or of other plug-ins. */
    public InputStream getResource(String filename) {
        try {
            URL url = getClassLoader() instanceof URLClassLoader loader ? loader.findResource(filename) : getClassLoader().getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException exception) {
            return null;
        }
    }

    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        getServer().getCommandMap().register(this, label, description, aliases, command);
    }
}
