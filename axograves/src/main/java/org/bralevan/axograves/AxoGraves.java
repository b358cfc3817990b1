/*
 * Plugin entry point that builds every service in dependency order when the plugin is enabled,
 * wires them into event listeners, two commands and two repeating tasks, and tears them down on
 * disable. Configuration is loaded before anything reads it. The SQLite repository is initialised
 * synchronously, and if that fails the plugin disables itself before the grave service exists.
 * Active graves are then restored asynchronously from the repository. reloadPlugin re-reads the
 * configuration and pushes it into the services that support reloading.
 */
package org.bralevan.axograves;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bralevan.axograves.api.AxoGravesAPI;
import org.bralevan.axograves.command.AxoGravesCommand;
import org.bralevan.axograves.command.GravesCommand;
import org.bralevan.axograves.compass.CompassService;
import org.bralevan.axograves.compass.GraveTeleportFinder;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.filter.DeathFilterService;
import org.bralevan.axograves.grave.inventory.InventoryReconciler;
import org.bralevan.axograves.grave.limit.GraveLimitResolver;
import org.bralevan.axograves.grave.marker.GraveMarkerService;
import org.bralevan.axograves.grave.marker.HeightLimitConfig;
import org.bralevan.axograves.grave.marker.SafeLocationFinder;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.grave.service.GraveServiceImpl;
import org.bralevan.axograves.grave.tracking.GraveExpirationTask;
import org.bralevan.axograves.hologram.HologramService;
import org.bralevan.axograves.hologram.HologramServiceImpl;
import org.bralevan.axograves.integration.WorldGuardIntegration;
import org.bralevan.axograves.listener.ChunkLifecycleListener;
import org.bralevan.axograves.listener.CompassInteractListener;
import org.bralevan.axograves.listener.GraveInteractListener;
import org.bralevan.axograves.listener.GraveProtectionListener;
import org.bralevan.axograves.listener.PlayerConnectionListener;
import org.bralevan.axograves.listener.PlayerDeathListener;
import org.bralevan.axograves.listener.PlayerRespawnListener;
import org.bralevan.axograves.listeners.ConnectionEventHandler;
import org.bralevan.axograves.menu.MenuManager;
import org.bralevan.axograves.particle.GraveParticleTask;
import org.bralevan.axograves.particle.ParticleService;
import org.bralevan.axograves.particle.ParticleServiceImpl;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bralevan.axograves.persistence.sqlite.SQLiteGraveRepository;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoGraves extends JavaPlugin {

    /**
     * Name of an older data folder that sits beside this plugin's data folder; it is copied only
     * when the current data folder does not exist yet.
     */
    private static final String LEGACY_PLUGIN_FOLDER = "MaxGraves";
    /**
     * Gradient endpoints for console output: banner lines fade from purple to sky, and the version
     * line fades from green to sky.
     */
    private static final TextColor BRAND_PURPLE = TextColor.color(0xA855F7);
    private static final TextColor BRAND_SKY = TextColor.color(0x38BDF8);
    private static final TextColor BRAND_GREEN = TextColor.color(0x4ADE80);
    /**
     * Backslashes are escaped, so each entry prints as shown; gradientText colours every character
     * of a line separately.
     */
    private static final List<String> STARTUP_BANNER = List.of(
            "    ___                   ______                         ",
            "   /   |_  ______        / ____/________ __   _____  _____",
            "  / /| | |/_/ __ \\______/ / __/ ___/ __ `/ | / / _ \\/ ___/",
            " / ___ |_>  </ /_/ /_____/ /_/ / /  / /_/ /| |/ /  __(__  ) ",
            "/_/  |_/_/|_|\\____/      \\____/_/   \\__,_/ |___/\\___/____/  "
    );

    private TaskScheduler taskScheduler;
    private ConfigManager configManager;
    private MessageService messageService;
    private DeathCauseResolver deathCauseResolver;
    private GraveMarkerService markerService;
    private HologramServiceImpl hologramService;
    private ParticleService particleService;
    private HeightLimitConfig heightLimitConfig;
    private SafeLocationFinder safeLocationFinder;
    private DeathFilterService deathFilterService;
    private GraveLimitResolver graveLimitResolver;
    private InventoryReconciler inventoryReconciler;
    private CompassService compassService;

    private GraveRepository graveRepository;
    private GraveServiceImpl graveService;
    private WorldGuardIntegration worldGuardIntegration;
    private AxoGravesAPI api;

    /**
     * Handles are kept so onDisable can cancel the tasks; they stay null if onEnable returned
     * early after a database failure.
     */
    private TaskScheduler.TaskHandle expirationTask;
    private TaskScheduler.TaskHandle particleTask;

    @Override
    public void onLoad() {
        // Runs in the load phase, ahead of onEnable, so the integration's flags are registered
        // before any world or region logic is enabled.
        WorldGuardIntegration.registerFlags();
    }

    @Override
    public void onEnable() {
        // Runs first so that ConfigManager and the SQLite file path below already see the copied
        // files; it also runs before startTime, so the copy is not counted in the reported load
        // time.
        migrateLegacyDataFolder();
        long startTime = System.currentTimeMillis();
        printStartupBanner();
        getLogger().info("    Iniciando sistema de tumbas...");

        taskScheduler = new TaskScheduler(this);
        configManager = new ConfigManager(this);
        // Must precede every getConfig() read below and the construction of MessageService, which
        // all depend on the loaded files.
        configManager.loadConfigurations();
        messageService = new MessageService(configManager);

        deathCauseResolver = new DeathCauseResolver(configManager.getDeathTranslations());
        heightLimitConfig = new HeightLimitConfig(configManager);
        // Falls back to 6 blocks when the key is missing; the value is fixed into
        // SafeLocationFinder and is not re-read by reloadPlugin.
        int radius = configManager.getConfig().getInt("grave.safe-search-radius", 6);
        safeLocationFinder = new SafeLocationFinder(radius, heightLimitConfig);

        deathFilterService = new DeathFilterService(configManager);
        graveLimitResolver = new GraveLimitResolver(configManager);
        markerService = new GraveMarkerService(this);
        hologramService = new HologramServiceImpl(this);
        boolean holoEnabled = configManager.getConfig().getBoolean("hologram.enabled", true);
        double holoHeight = configManager.getConfig().getDouble("hologram.height-offset", 1.2);
        List<String> holoLines = configManager.getConfig().getStringList("hologram.lines");
        // The same three keys are read again in reloadPlugin, so the defaults (enabled, 1.2
        // blocks) must be kept in step in both places.
        hologramService.configure(holoEnabled, holoHeight, holoLines);
        inventoryReconciler = new InventoryReconciler();
        compassService = new CompassService(this, configManager, messageService);
        particleService = new ParticleServiceImpl(configManager);

        String dbFile = configManager.getConfig().getString("database.sqlite.file", "graves.db");
        int poolSize = configManager.getConfig().getInt("database.sqlite.maximum-pool-size", 5);
        long timeout = configManager.getConfig().getLong("database.sqlite.connection-timeout-ms", 10000L);
        // Defaults are a file named graves.db inside the data folder, a pool of 5 connections and
        // a 10000 ms connection timeout.
        graveRepository = new SQLiteGraveRepository(getDataFolder(), dbFile, poolSize, timeout, getLogger());
        try {
            // join() blocks the server thread until the schema is ready. On failure the plugin
            // disables itself and returns, leaving graveService, api, tasks and listeners unset,
            // which is why onDisable and reloadPlugin check for null.
            graveRepository.init().join();
            getLogger().info("Base de datos SQLite inicializada correctamente.");
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Fallo crítico al inicializar la base de datos", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Created only after the database is ready, because it receives the repository along with
        // every other service built above.
        graveService = new GraveServiceImpl(
                configManager,
                messageService,
                graveRepository,
                markerService,
                hologramService,
                deathCauseResolver,
                safeLocationFinder,
                inventoryReconciler,
                taskScheduler,
                compassService,
                graveLimitResolver,
                getLogger()
        );
        api = new AxoGravesAPI(graveService);

        // Restoration is asynchronous, so the repeating tasks scheduled next may tick before the
        // loaded graves are registered.
        restoreActiveGraves();

        GraveExpirationTask expirationRunnable = new GraveExpirationTask(graveService, hologramService, deathCauseResolver, taskScheduler);
        // A delay and period of 20 ticks make expiration checks run about once per second at the
        // normal 20 ticks per second.
        expirationTask = taskScheduler.runSyncRepeating(expirationRunnable, 20L, 20L);

        // Clamped to at least one tick: a configured 0 or -5 becomes 1, because a non-positive
        // period cannot be used for a repeating task.
        long particleInterval = Math.max(1L, configManager.getConfig().getLong("particles.interval-ticks", 10L));
        GraveParticleTask particleRunnable = new GraveParticleTask(graveService, particleService, taskScheduler);
        particleTask = taskScheduler.runSyncRepeating(particleRunnable, particleInterval, particleInterval);

        PluginManager pm = getServer().getPluginManager();
        // Must be built before PlayerDeathListener, which takes it as a constructor argument.
        worldGuardIntegration = new WorldGuardIntegration(getLogger());
        pm.registerEvents(new PlayerDeathListener(graveService, deathCauseResolver, configManager, deathFilterService, compassService, worldGuardIntegration, taskScheduler, getLogger()), this);
        pm.registerEvents(new PlayerRespawnListener(compassService, graveService, taskScheduler), this);
        // Defaults to 4 blocks; like the safe-search radius, it is read only at enable time.
        int compassTeleportRadius = configManager.getConfig().getInt("compass.teleport-search-radius", 4);
        pm.registerEvents(new CompassInteractListener(compassService, graveService, messageService, new GraveTeleportFinder(compassTeleportRadius), taskScheduler), this);
        pm.registerEvents(new GraveInteractListener(graveService, configManager, messageService, deathCauseResolver), this);
        pm.registerEvents(new GraveProtectionListener(markerService, messageService), this);
        pm.registerEvents(new ChunkLifecycleListener(graveService, hologramService, deathCauseResolver), this);
        pm.registerEvents(new PlayerConnectionListener(), this);
        pm.registerEvents(new ConnectionEventHandler(this), this);
        pm.registerEvents(new MenuManager(), this);

        registerCommands();

        long elapsed = System.currentTimeMillis() - startTime;
        getLogger().info("AxoGraves cargado exitosamente en " + elapsed + "ms!");
    }

    /**
     * Copies the old folder only when it is a directory and the current data folder is absent; an
     * IOException is logged as a warning and enabling continues.
     */
    private void migrateLegacyDataFolder() {
        File dataFolder = getDataFolder();
        File pluginsFolder = dataFolder.getParentFile();
        // getParentFile returns null when the data folder path has no parent component, in which
        // case there is no sibling folder to look for.
        if (pluginsFolder == null) {
            return;
        }

        File legacyFolder = new File(pluginsFolder, LEGACY_PLUGIN_FOLDER);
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

    /**
     * Files.walk lists a directory before its contents, so target directories are created before
     * files are copied into them. Each path is mapped by its relative position, for example
     * source/sub/a.yml becomes target/sub/a.yml. Files already present at the target are never
     * overwritten, and COPY_ATTRIBUTES carries file timestamps across.
     */
    private void copyDirectory(File sourceDirectory, File targetDirectory) throws IOException {
        try (Stream<Path> paths = Files.walk(sourceDirectory.toPath())) {
            // The stream is collected into a list first, and the try-with-resources block closes
            // the walk's directory handles when copying ends.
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

    private void printStartupBanner() {
        for (String line : STARTUP_BANNER) {
            getServer().getConsoleSender().sendMessage(gradientText(line, BRAND_PURPLE, BRAND_SKY));
        }
        getServer().getConsoleSender().sendMessage(gradientText(
                "Versión en uso: AxoGraves v" + getPluginMeta().getVersion(),
                BRAND_GREEN,
                BRAND_SKY
        ));
    }

    /**
     * Builds one text component per character. The divisor is length minus one, so the first
     * character gets the start colour and the last gets the end colour exactly; Math.max keeps it
     * at 1 for one-character strings, which avoids division by zero, and an empty string returns
     * the empty component.
     */
    private Component gradientText(String text, TextColor start, TextColor end) {
        Component result = Component.empty();
        int divisor = Math.max(1, text.length() - 1);
        for (int index = 0; index < text.length(); index++) {
            double progress = (double) index / divisor;
            int red = interpolate(start.red(), end.red(), progress);
            int green = interpolate(start.green(), end.green(), progress);
            int blue = interpolate(start.blue(), end.blue(), progress);
            result = result.append(Component.text(text.charAt(index), TextColor.color(red, green, blue)));
        }
        return result;
    }

    /**
     * Linear blend of one colour channel, rounded to the nearest integer. For example, red from
     * 0xA8 (168) to 0x38 (56) at progress 0.5 gives 168 + (-112 × 0.5) = 112.
     */
    private int interpolate(int start, int end, double progress) {
        return (int) Math.round(start + ((end - start) * progress));
    }

    /**
     * Teardown order matters: tasks are cancelled first so they stop touching holograms and
     * graves, then holograms are removed, and the repository is closed last. The null checks cover
     * an enable that aborted early.
     */
    @Override
    public void onDisable() {
        getLogger().info("Desactivando AxoGraves...");
        if (expirationTask != null && !expirationTask.isCancelled()) {
            expirationTask.cancel();
        }
        if (particleTask != null && !particleTask.isCancelled()) {
            particleTask.cancel();
        }
        if (hologramService != null) {
            hologramService.removeAll();
        }
        if (graveRepository != null) {
            graveRepository.close();
        }
        getLogger().info("AxoGraves desactivado correctamente.");
    }

    /**
     * Loads active graves and sorts each one into quarantined, expired or restored, counting each
     * outcome for the summary log. The callback runs on whichever thread completes the future, so
     * marker and hologram work is handed to runSync, while registration and expiry are called
     * directly. Any failure is logged, and exceptionally returns null so the error is not
     * rethrown.
     */
    private void restoreActiveGraves() {
        graveRepository.findAllActive().thenAccept(graves -> {
            int restored = 0;
            int expired = 0;
            int quarantined = 0;
            for (Grave grave : graves) {
                // A grave left in CLAIMING was interrupted mid-claim. It is neither registered nor
                // expired, so its contents cannot be handed out a second time; it simply stays
                // stored.
                if (grave.getState() == GraveState.CLAIMING) {
                    quarantined++;
                    getLogger().severe("Tumba " + grave.getId() + " quedó en CLAIMING tras un cierre inesperado; se mantiene en cuarentena para evitar duplicaciones.");
                    continue;
                }
                if (grave.isExpired()) {
                    graveService.expireGrave(grave);
                    expired++;
                    continue;
                }
                graveService.registerLoadedGrave(grave);
                taskScheduler.runSync(() -> {
                    markerService.spawnMarker(grave, null);
                    // The hologram is spawned now only when the grave's chunk is already loaded;
                    // otherwise only the marker call is made.
                    if (grave.getLocation().isChunkLoaded()) {
                        hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));
                    }
                });
                restored++;
            }
            getLogger().info("Restauración completada: " + restored + " tumbas activas cargadas, " + expired + " expiradas, " + quarantined + " en cuarentena anti-dupe.");
        }).exceptionally(exception -> {
            getLogger().log(Level.SEVERE, "Error al restaurar tumbas activas", exception);
            return null;
        });
    }

    /**
     * Registers the main command with the alias ag and the graves menu command with the alias
     * muertes, each with its own handler instance.
     */
    private void registerCommands() {
        AxoGravesCommand rootCommand = new AxoGravesCommand(this, configManager, messageService, graveService, graveRepository, deathCauseResolver, particleService);
        registerCommand("axograves", "Comando principal de AxoGraves", List.of("ag"), rootCommand);

        GravesCommand gravesCommand = new GravesCommand(graveService, configManager, messageService, deathCauseResolver);
        registerCommand("graves", "Abre el menú interactivo con tus tumbas activas", List.of("muertes"), gravesCommand);
    }

    /**
     * Reloads configuration files first, so each service below reads the new values. The null
     * checks allow a call after a failed enable. Values captured only at enable time are not
     * refreshed here: the safe-search radius, compass teleport radius, particle interval and
     * database settings.
     */
    public void reloadPlugin() {
        configManager.loadConfigurations();
        if (deathFilterService != null) {
            deathFilterService.reload();
        }
        if (heightLimitConfig != null) {
            heightLimitConfig.reload();
        }
        if (hologramService != null) {
            boolean holoEnabled = configManager.getConfig().getBoolean("hologram.enabled", true);
            double holoHeight = configManager.getConfig().getDouble("hologram.height-offset", 1.2);
            List<String> holoLines = configManager.getConfig().getStringList("hologram.lines");
            hologramService.configure(holoEnabled, holoHeight, holoLines);
        }
        if (graveService != null) {
            graveService.reload();
        }
        if (particleService != null) {
            particleService.reload();
        }
    }

    /**
     * This getter and the ones below return null if called before onEnable finishes or after a
     * database failure aborted it.
     */
    public GraveService getGraveService() {
        return graveService;
    }

    public GraveRepository getGraveRepository() {
        return graveRepository;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public HologramService getHologramService() {
        return hologramService;
    }

    public CompassService getCompassService() {
        return compassService;
    }

    public ParticleService getParticleService() {
        return particleService;
    }

    public DeathFilterService getDeathFilterService() {
        return deathFilterService;
    }

    public HeightLimitConfig getHeightLimitConfig() {
        return heightLimitConfig;
    }

    public GraveLimitResolver getGraveLimitResolver() {
        return graveLimitResolver;
    }

    public AxoGravesAPI getApi() {
        return api;
    }

    public WorldGuardIntegration getWorldGuardIntegration() {
        return worldGuardIntegration;
    }
}
