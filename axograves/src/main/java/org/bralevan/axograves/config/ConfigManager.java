/*
 * Loads config.yml, one language file and two menu files from the data folder, first copying
 * bundled files that are missing. The "language" key picks the language file, and the bundled copy
 * of that same file becomes its defaults, so keys missing on disk still resolve. Death-cause
 * entries from the language file are copied into a map. Getters return null until
 * loadConfigurations runs; each run replaces the config objects, so references taken earlier keep
 * the old values.
 */
package org.bralevan.axograves.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gestiona la carga y recarga de los archivos de configuración.
 * Mantiene referencia a los contenedores principales (config.yml, menús y traducciones).
 */
public class ConfigManager {

    private final JavaPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration langConfig;
    private FileConfiguration gravesMenuConfig;
    private FileConfiguration graveDetailsMenuConfig;

    /**
     * Final map that is cleared and refilled on each load and returned as is, so callers always
     * see the latest entries.
     */
    private final Map<String, String> deathTranslations = new HashMap<>();

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Carga todos los recursos de configuración en memoria.
     */
    public void loadConfigurations() {
        // Cargar config.yml principal
        plugin.saveDefaultConfig();
        // Rereads config.yml from disk so a repeated load picks up edits instead of the cached
        // copy.
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        // Guardar los archivos de idioma incluidos si aún no existen.
        saveDefaultResource("lang/es_ES.yml");
        saveDefaultResource("lang/en_US.yml");

        // "en_US" maps to lang/en_US.yml; a name without a file on disk, e.g. "fr_FR", falls back
        // to es_ES, and the resource path changes with it so the defaults match the file actually
        // loaded.
        String langName = config.getString("language", "es_ES");
        String langResourcePath = "lang/" + langName + ".yml";
        File langFile = new File(plugin.getDataFolder(), "lang/" + langName + ".yml");

        // Idioma desconocido: usar es_ES
        if (!langFile.exists()) {
            langFile = new File(plugin.getDataFolder(), "lang/es_ES.yml");
            langResourcePath = "lang/es_ES.yml";
        }
        this.langConfig = YamlConfiguration.loadConfiguration(langFile);
        // Must come after loading, since the defaults are attached to this configuration object.
        applyResourceDefaults(langConfig, langResourcePath);

        // Cargar menús
        saveDefaultResource("menus/graves.yml");
        saveDefaultResource("menus/grave-details.yml");

        this.gravesMenuConfig = YamlConfiguration.loadConfiguration(
            new File(plugin.getDataFolder(), "menus/graves.yml")
        );
        this.graveDetailsMenuConfig = YamlConfiguration.loadConfiguration(
            new File(plugin.getDataFolder(), "menus/grave-details.yml")
        );

        // Cargar mapeo de causas de muerte en memoria
        deathTranslations.clear();
        // Only direct children of "death-causes" are read; a key without a string value maps to
        // itself.
        if (langConfig.isConfigurationSection("death-causes")) {
            for (String key : langConfig.getConfigurationSection("death-causes").getKeys(false)) {
                deathTranslations.put(key, langConfig.getString("death-causes." + key, key));
            }
        }
    }

    /**
     * Copies a bundled file only when absent, so user edits are never overwritten; mkdirs creates
     * the lang or menus folder first.
     */
    private void saveDefaultResource(String resourcePath) {
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            plugin.saveResource(resourcePath, false);
        }
    }

    /**
     * A missing bundled resource silently skips defaults; read errors are logged as warnings and
     * loading goes on without defaults.
     */
    private void applyResourceDefaults(FileConfiguration target, String resourcePath) {
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) return;
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                target.setDefaults(YamlConfiguration.loadConfiguration(reader));
            }
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudieron cargar valores predeterminados de " + resourcePath, exception);
        }
    }

    /**
     * Null before the first loadConfigurations call.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getLangConfig() {
        return langConfig;
    }

    public FileConfiguration getGravesMenuConfig() {
        return gravesMenuConfig;
    }

    public FileConfiguration getGraveDetailsMenuConfig() {
        return graveDetailsMenuConfig;
    }

    public Map<String, String> getDeathTranslations() {
        return deathTranslations;
    }
}
