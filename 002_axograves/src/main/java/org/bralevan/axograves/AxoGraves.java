/*
 * Sets up the grave plugin: flag registration runs at load; enable copies a legacy data folder if
 * one is present, builds the settings, grave and menu controllers, then registers the main command
 * with its aliases, the death and connection listeners, and a console banner. Commands and
 * listeners reach the controllers through the getters, which return null until onEnable has set
 * them. Disable clears the grave controller and prints the closing banner.
 */
package org.bralevan.axograves;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.bralevan.axograves.commands.CommandRouter;
import org.bralevan.axograves.config.PluginSettingsProvider;
import org.bralevan.axograves.grave.GraveSiteController;
import org.bralevan.axograves.integration.WorldGuardBridge;
import org.bralevan.axograves.listeners.ConnectionEventHandler;
import org.bralevan.axograves.listeners.DeathEventHandler;
import org.bralevan.axograves.menu.MenuController;
import org.bralevan.axograves.utils.TextColorParser;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoGraves extends JavaPlugin {
    private static final String LEGACY_PLUGIN_FOLDER = "MaxGraves";
    private static final List<String> COMMAND_ALIASES = List.of("axograve", "ag", "graves", "maxgraves", "maxgrave", "mg");

    private PluginSettingsProvider settingsProvider;
    private GraveSiteController graveController;
    private MenuController menuController;

    @Override
    public void onLoad() {
        // Flag registration belongs in onLoad because WorldGuard accepts new flags only before it
        // enables.
        WorldGuardBridge.registerFlags();
    }

    @Override
    public void onEnable() {
        // Must come before anything that could write the data folder, because migration is skipped
        // once that folder exists.
        migrateLegacyDataFolder();
        this.settingsProvider = new PluginSettingsProvider(this);
        this.graveController = new GraveSiteController(this);
        this.menuController = new MenuController(this);

        CommandRouter mainCommand = new CommandRouter(this);
        registerCommand("axograves", "Main AxoGraves command", COMMAND_ALIASES, mainCommand);

        getServer().getPluginManager().registerEvents(new DeathEventHandler(this), this);
        getServer().getPluginManager().registerEvents(new ConnectionEventHandler(this), this);

        logBanner(true);
    }

    @Override
    public void onDisable() {
        // The controller is still null if onEnable stopped before building it, so disable has to
        // tolerate that.
        if (this.graveController != null) {
            this.graveController.clearAll();
        }

        logBanner(false);
    }

    public PluginSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public GraveSiteController getGraveController() {
        return graveController;
    }

    public MenuController getMenuController() {
        return menuController;
    }

    public void reloadPluginState() {
        // Settings are reloaded first, then the grave controller refreshes; the reload subcommand
        // calls this.
        getSettingsProvider().reloadConfig();
        getGraveController().reloadSettings();
    }

    private void migrateLegacyDataFolder() {
        File dataFolder = getDataFolder();
        File pluginsFolder = dataFolder.getParentFile();
        if (pluginsFolder == null) {
            return;
        }

        File legacyFolder = new File(pluginsFolder, LEGACY_PLUGIN_FOLDER);
        // Copies only when a legacy folder exists and no current data folder does, so existing
        // data is never overwritten.
        if (!legacyFolder.isDirectory() || dataFolder.exists()) {
            return;
        }

        try {
            copyDirectory(legacyFolder, dataFolder);
            getLogger().info("Migrated legacy MaxGraves data folder to AxoGraves.");
        } catch (IOException exception) {
            getLogger().warning("Could not migrate legacy MaxGraves data folder: " + exception.getMessage());
        }
    }

    private void copyDirectory(File sourceDirectory, File targetDirectory) throws IOException {
        try (Stream<Path> paths = Files.walk(sourceDirectory.toPath())) {
            // Files.walk visits a directory before its contents, and toList reads every path while
            // the stream is still open.
            for (Path source : paths.toList()) {
                Path target = targetDirectory.toPath().resolve(sourceDirectory.toPath().relativize(source));
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private void logBanner(boolean enabled) {
        String state = enabled ? "enabled" : "disabled";
        // The version is escaped so any markup-like text in it prints literally instead of being
        // parsed as colors.
        Bukkit.getConsoleSender().sendMessage(TextColorParser.parseColor(
                consolePrefix() + "<white>The plugin has been " + state + "! Version: <gray>" +
                        TextColorParser.escapeTags(getPluginMeta().getVersion()) + "</gray>"
        ));
    }

    private String consolePrefix() {
        return "<#4FD1C5><bold>AxoGraves</bold> <dark_gray>| <reset>";
    }
}
