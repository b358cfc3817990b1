/*
 * Decides on each player death whether to build a grave, then takes a 41-slot snapshot of the
 * inventory (36 main, 4 armor, off-hand) and passes the filtered items and total experience to the
 * grave service. The HIGHEST-priority handler runs a chain of early exits: combat NPCs,
 * keep-inventory unless config ignores it, disabled worlds, permission, blacklisted death cause
 * and WorldGuard. It then fires a cancellable GravePreSpawnEvent and empties the event's drops,
 * its experience and the inventory itself. The player's UUID goes into a shared pending set, so
 * the MONITOR handler for the same event can clear drops that other listeners added in between. If
 * grave creation fails, the items and experience are dropped at the grave location through the
 * scheduler.
 */
package org.bralevan.axograves.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bralevan.axograves.api.event.GravePreSpawnEvent;
import org.bralevan.axograves.compass.CompassService;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.filter.DeathFilterService;
import org.bralevan.axograves.grave.inventory.DeathInventoryCollector;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.integration.CombatIntegration;
import org.bralevan.axograves.integration.WorldGuardIntegration;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bralevan.axograves.util.ExpUtils;
import org.bralevan.axograves.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class PlayerDeathListener implements Listener {

    private final GraveService graveService;
    private final DeathCauseResolver deathCauseResolver;
    private final ConfigManager configManager;
    private final DeathFilterService deathFilterService;
    private final CompassService compassService;
    private final WorldGuardIntegration worldGuardIntegration;
    private final TaskScheduler scheduler;
    private final Logger logger;
    /**
     * UUIDs of players whose death led to a grave request in the HIGHEST handler; the MONITOR
     * handler for the same event removes each entry, so the set only holds deaths still being
     * processed.
     */
    private final Set<UUID> pendingGraves = ConcurrentHashMap.newKeySet();

    public PlayerDeathListener(
            GraveService graveService,
            DeathCauseResolver deathCauseResolver,
            ConfigManager configManager,
            DeathFilterService deathFilterService,
            CompassService compassService,
            WorldGuardIntegration worldGuardIntegration,
            TaskScheduler scheduler,
            Logger logger
    ) {
        this.graveService = graveService;
        this.deathCauseResolver = deathCauseResolver;
        this.configManager = configManager;
        this.deathFilterService = deathFilterService;
        this.compassService = compassService;
        this.worldGuardIntegration = worldGuardIntegration;
        this.scheduler = scheduler;
        this.logger = logger;
    }

    /**
     * Builds the listener without compass, WorldGuard and scheduler; the null checks in the
     * handler skip the compass and WorldGuard steps.
     */
    public PlayerDeathListener(
            GraveService graveService,
            DeathCauseResolver deathCauseResolver,
            ConfigManager configManager,
            DeathFilterService deathFilterService,
            Logger logger
    ) {
        this(graveService, deathCauseResolver, configManager, deathFilterService, null, null, null, logger);
    }

    /**
     * Same as above, also without the death filter, so neither the death-cause blacklist nor the
     * item blacklist drops apply.
     */
    public PlayerDeathListener(
            GraveService graveService,
            DeathCauseResolver deathCauseResolver,
            ConfigManager configManager,
            Logger logger
    ) {
        this(graveService, deathCauseResolver, configManager, null, null, null, null, logger);
    }

    /**
     * HIGHEST lets this handler see the drops and keep-inventory flag after lower-priority
     * listeners have set them; the MONITOR handler below runs after it for the same event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (CombatIntegration.isCombatNPC(player)) {
            return;
        }
        Location deathLoc = player.getLocation();

        // Verificar gamerule keepInventory (primero la regla del mundo, luego el evento)
        Boolean keepInventory = deathLoc.getWorld() != null
                ? deathLoc.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY)
                : Boolean.FALSE;

        // Leer la configuración para ignorar keep inventory
        boolean ignoreKeepInventory = configManager.getConfig().getBoolean("grave.ignore-keep-inventory", false);

        // The event's own flag is read as well as the world rule, because a listener can set
        // keep-inventory on the event when the gamerule is off.
        boolean eventKeepsInventory = event.getKeepInventory();
        
        // Si keepInventory está activo y NO está ignorado en la config, no crear tumba
        if ((Boolean.TRUE.equals(keepInventory) || eventKeepsInventory) && !ignoreKeepInventory) {
            return;
        }

        // Verificar mundos desactivados
        List<String> disabledWorlds = configManager.getConfig().getStringList("grave.disabled-worlds");
        if (deathLoc.getWorld() != null && disabledWorlds.contains(deathLoc.getWorld().getName())) {
            return;
        }

        if (!PermissionUtil.canUseGraves(player)) {
            return;
        }

        // The cause blacklist is only checked when a last damage cause exists; a death with none
        // passes this filter.
        if (deathFilterService != null
                && player.getLastDamageCause() != null
                && deathFilterService.isDeathCauseBlacklisted(player.getLastDamageCause().getCause())) {
            return;
        }

        // Verificar integración con WorldGuard
        if (worldGuardIntegration != null && !worldGuardIntegration.canCreateGrave(deathLoc, player)) {
            return; // No crear tumba si WorldGuard no lo permite
        }

        PlayerInventory inv = player.getInventory();
        // Slot layout is fixed: indices 0-35 main inventory, 36-39 armor in getArmorContents
        // order, 40 off-hand, with null for empty slots so positions stay aligned.
        List<ItemStack> inventorySlots = new ArrayList<>(41);

        for (int i = 0; i < 36; i++) {
            ItemStack item = inv.getItem(i);
            if (!isAir(item)) {
                // Clones keep the snapshot intact after inv.clear() below; the original stack is
                // used only if clone returns null.
                ItemStack cloned = item.clone();
                inventorySlots.add(cloned != null ? cloned : item);
            } else {
                inventorySlots.add(null);
            }
        }

        ItemStack[] armor = inv.getArmorContents();
        if (armor != null) {
            // Exactly four armor entries are added even if the array is shorter, padding with
            // null, so the off-hand always lands at index 40.
            for (int i = 0; i < 4; i++) {
                if (armor.length > i && !isAir(armor[i])) {
                    ItemStack cloned = armor[i].clone();
                    inventorySlots.add(cloned != null ? cloned : armor[i]);
                } else {
                    inventorySlots.add(null);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                inventorySlots.add(null);
            }
        }

        ItemStack offHand = inv.getItemInOffHand();
        if (!isAir(offHand)) {
            ItemStack cloned = offHand.clone();
            inventorySlots.add(cloned != null ? cloned : offHand);
        } else {
            inventorySlots.add(null);
        }

        // Con keepInventory activo se captura todo el inventario
        boolean captureFullInventory = Boolean.TRUE.equals(keepInventory) || eventKeepsInventory;
        
        List<ItemStack> items = DeathInventoryCollector.collect(
                inventorySlots,
                event.getDrops(),
                event.getItemsToKeep(),
                captureFullInventory,
                deathFilterService
        );

        boolean storeExperience = configManager.getConfig().getBoolean("experience.enabled", true);
        // With experience.enabled false the total is 0, and the event's experience fields are left
        // untouched in both clearing blocks below.
        int totalExp = storeExperience ? ExpUtils.getTotalExperience(player) : 0;

        boolean onlyHadCompass = false;
        UUID trackedGraveId = null;
        if (compassService != null) {
            boolean hasCompass = false;
            boolean hasOtherItems = false;

            // Scans the snapshot for grave compasses; only the first compass's grave ID is kept as
            // the one to track.
            for (ItemStack stack : inventorySlots) {
                if (isAir(stack)) continue;
                if (compassService.isGraveCompass(stack)) {
                    hasCompass = true;
                    if (trackedGraveId == null) {
                        trackedGraveId = compassService.getGraveIdFromCompass(stack);
                    }
                } else {
                    hasOtherItems = true;
                }
            }

            // Example: a player holding only a grave compass, with 0 experience, gets no new
            // grave; holding one more item, or having 5 experience, creates a grave as usual.
            if (hasCompass && !hasOtherItems && totalExp <= 0) {
                onlyHadCompass = true;
            }
        }

        if (onlyHadCompass) {
            if (trackedGraveId != null) {
                // The respawn listener reads this preference when choosing which grave the new
                // compass points at.
                compassService.setPreferredGrave(player.getUniqueId(), trackedGraveId);
            }
            // Drops and inventory are emptied so the compass is neither dropped nor kept on
            // respawn.
            event.getDrops().clear();
            event.setKeepInventory(false);
            if (storeExperience) {
                event.setDroppedExp(0);
                event.setKeepLevel(false);
                event.setNewExp(0);
                event.setNewLevel(0);
                event.setNewTotalExp(0);
            }
            inv.clear();
            inv.setArmorContents(null);
            inv.setItemInOffHand(null);
            return;
        }

        DeathInfo deathInfo = deathCauseResolver.resolve(event);

        // The pre-spawn event is fired only when a server instance exists; cancelling it returns
        // before anything is cleared, so the event's normal drops and keep-inventory setting stay
        // as they were.
        if (Bukkit.getServer() != null) {
            GravePreSpawnEvent preSpawnEvent = new GravePreSpawnEvent(
                    player,
                    deathLoc,
                    deathInfo,
                    items,
                    totalExp
            );
            Bukkit.getPluginManager().callEvent(preSpawnEvent);

            if (preSpawnEvent.isCancelled()) {
                return;
            }

            // A listener may have moved the location; the blacklisted drops and the grave below
            // both use the new one.
            deathLoc = preSpawnEvent.getLocation();
        }

        // Guardar copia de items blacklisted ANTES de limpiar el inventario
        List<ItemStack> blacklistedDrops = new ArrayList<>();
        // Copies are taken from the snapshot before the inventory is cleared, since the live
        // stacks are gone afterwards.
        if (deathFilterService != null) {
            for (ItemStack stack : inventorySlots) {
                if (!isAir(stack) && deathFilterService.isItemBlacklisted(stack)) {
                    blacklistedDrops.add(stack.clone());
                }
            }
        }

        // Asegurar que el inventario se vacíe incluso cuando keepInventory está activo
        event.getDrops().clear();
        event.setKeepInventory(false);
        if (storeExperience) {
            event.setDroppedExp(0);
            event.setKeepLevel(false);
            event.setNewExp(0);
            event.setNewLevel(0);
            event.setNewTotalExp(0);
        }
        inv.clear();
        inv.setArmorContents(null);
        inv.setItemInOffHand(null);

        // Dropear items blacklisted cerca del jugador
        if (!blacklistedDrops.isEmpty() && deathLoc.getWorld() != null) {
            for (ItemStack blacklistedDrop : blacklistedDrops) {
                deathLoc.getWorld().dropItemNaturally(deathLoc, blacklistedDrop);
            }
        }

        // Added before creation starts so that the MONITOR handler for this same event knows to
        // clear any drops added after this handler.
        pendingGraves.add(player.getUniqueId());

        // Creation may finish later. If it fails, the inventory and experience have already been
        // cleared, so they drop where the grave was to stand.
        Location graveLoc = deathLoc;
        graveService.createGrave(player, deathLoc, deathInfo, items, totalExp)
                .exceptionally(error -> {
                    logger.log(Level.SEVERE, "No se pudo crear la tumba de " + player.getName(), error);
                    // The failure callback may run on whatever thread completed the future with an
                    // error, so the world changes are handed to the scheduler for that location.
                    scheduler.runAt(graveLoc, () -> {
                        for (ItemStack item : items) {
                            if (!isAir(item)) {
                                graveLoc.getWorld().dropItemNaturally(graveLoc, item);
                            }
                        }
                        if (totalExp > 0) {
                            graveLoc.getWorld().spawn(graveLoc, ExperienceOrb.class, orb -> orb.setExperience(totalExp));
                        }
                    });
                    // The grave result is not used, so the recovered value is null.
                    return null;
                });
    }

    /**
     * Runs last for the event and without ignoreCancelled, so a pending entry is removed even if
     * the event was cancelled; drops that listeners added after HIGHEST are cleared so they are
     * not duplicated next to the grave.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeathMonitor(PlayerDeathEvent event) {
        if (pendingGraves.remove(event.getEntity().getUniqueId())) {
            if (!event.getDrops().isEmpty()) {
                event.getDrops().clear();
            }
        }
    }

    /**
     * Null and the three air materials all count as an empty slot.
     */
    private static boolean isAir(ItemStack item) {
        if (item == null) {
            return true;
        }
        Material mat = item.getType();
        return mat == null
                || mat == Material.AIR
                || mat == Material.CAVE_AIR
                || mat == Material.VOID_AIR;
    }
}
