/*
 * Tracks player graves from creation to their end: createGrave turns death drops and experience
 * into a saved Grave, then spawns its marker and hologram on the location's scheduler and caches
 * it in activeGraves. claimGrave, lootItem and lootExperience run on the player's scheduler under
 * a per-grave lock from graveLocks. They move contents to the player, wait for each repository
 * write, and restore a snapshot of the player's inventory and experience if a write fails.
 * removeGrave and expireGrave change state under the same lock on an async thread, persist it,
 * drop the grave from the cache and clear its world objects. Every lookup method reads only
 * activeGraves.
 */
package org.bralevan.axograves.grave.service;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bralevan.axograves.api.event.GraveClaimEvent;
import org.bralevan.axograves.api.event.GraveExpireEvent;
import org.bralevan.axograves.api.event.GraveSpawnEvent;
import org.bralevan.axograves.compass.CompassService;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.grave.inventory.InventoryReconciler;
import org.bralevan.axograves.grave.limit.GraveLimitResolver;
import org.bralevan.axograves.grave.marker.GraveMarkerService;
import org.bralevan.axograves.grave.marker.SafeLocationFinder;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.hologram.HologramService;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bralevan.axograves.util.ExpUtils;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Implementación principal para la gestión de la creación, reclamación,
 * remoción y expiración de las tumbas en el servidor.
 */
public class GraveServiceImpl implements GraveService {

    private final ConfigManager configManager;
    private final MessageService messageService;
    private final GraveRepository repository;
    private final GraveMarkerService markerService;
    private final HologramService hologramService;
    private final DeathCauseResolver deathCauseResolver;
    private final SafeLocationFinder safeLocationFinder;
    private final InventoryReconciler inventoryReconciler;
    private final TaskScheduler scheduler;
    private final CompassService compassService;
    private final GraveLimitResolver graveLimitResolver;
    private final Logger logger;

    /**
     * In-memory index that every lookup method reads. createGrave fills it after a successful
     * save, and registerLoadedGrave fills it directly. Entries leave on a full claim, on removal
     * or on expiry.
     */
    private final Map<UUID, Grave> activeGraves = new ConcurrentHashMap<>();
    /**
     * One monitor per grave id, created through computeIfAbsent so concurrent callers for the same
     * id share it. Each mutating method checks and changes grave state only while holding it.
     * Entries are removed together with the activeGraves entry.
     */
    private final Map<UUID, Object> graveLocks = new ConcurrentHashMap<>();

    /**
     * Only graveLimitResolver is checked for null by this class; with it null, createGrave applies
     * no grave limit.
     */
    public GraveServiceImpl(
            ConfigManager configManager,
            MessageService messageService,
            GraveRepository repository,
            GraveMarkerService markerService,
            HologramService hologramService,
            DeathCauseResolver deathCauseResolver,
            SafeLocationFinder safeLocationFinder,
            InventoryReconciler inventoryReconciler,
            TaskScheduler scheduler,
            CompassService compassService,
            GraveLimitResolver graveLimitResolver,
            Logger logger) {
        this.configManager = configManager;
        this.messageService = messageService;
        this.repository = repository;
        this.markerService = markerService;
        this.hologramService = hologramService;
        this.deathCauseResolver = deathCauseResolver;
        this.safeLocationFinder = safeLocationFinder;
        this.inventoryReconciler = inventoryReconciler;
        this.scheduler = scheduler;
        this.compassService = compassService;
        this.graveLimitResolver = graveLimitResolver;
        this.logger = logger;
    }

    /**
     * Completes with null when nothing is created: null arguments, a disabled world, or an empty
     * grave while empty graves are off. Otherwise completes with the grave once the repository
     * save finishes.
     */
    @Override
    public CompletableFuture<Grave> createGrave(Player player, Location deathLocation, DeathInfo deathInfo, List<ItemStack> inventoryItems, int experience) {
        // Validación de parámetros
        if (player == null || deathLocation == null || deathLocation.getWorld() == null) {
            return CompletableFuture.completedFuture(null);
        }

        World world = deathLocation.getWorld();

        // 1. Verificación de mundos deshabilitados
        List<String> disabledWorlds = configManager.getConfig().getStringList("grave.disabled-worlds");
        // The world name must match an entry of grave.disabled-worlds exactly, as List.contains
        // compares.
        if (disabledWorlds.contains(world.getName())) {
            return CompletableFuture.completedFuture(null);
        }

        // 2. Mapeo de items con sus ranuras de inventario
        List<GraveItem> graveItems = new ArrayList<>();
        if (inventoryItems != null) {
            // The list index becomes the stored slot, and skipped null or air entries still
            // advance it. For example, [sword, null, apple] yields GraveItems at slots 0 and 2.
            for (int i = 0; i < inventoryItems.size(); i++) {
                ItemStack stack = inventoryItems.get(i);
                if (stack != null && !stack.getType().isAir()) {
                    graveItems.add(new GraveItem(i, stack));
                }
            }
        }

        // 3. Calcular experiencia
        boolean storeExp = configManager.getConfig().getBoolean("experience.enabled", true);
        // Negative input is clamped, so experience -5 stores 0; with experience.enabled false,
        // nothing is stored whatever the input.
        int expToStore = storeExp ? Math.max(0, experience) : 0;

        // 4. Verificar orientación a tumbas vacías
        boolean createEmpty = configManager.getConfig().getBoolean("grave.create-empty-graves", false);
        // With no items and no experience to store, the player gets grave.created-empty and
        // nothing is saved, unless grave.create-empty-graves is true.
        if (!createEmpty && graveItems.isEmpty() && expToStore <= 0) {
            messageService.sendMessage(player, "grave.created-empty");
            return CompletableFuture.completedFuture(null);
        }

        // 5. Control de Límite de Tumbas Activas
        int limit = graveLimitResolver != null ? graveLimitResolver.resolveLimit(player) : -1;
        // A limit of zero or below means no limit, including the -1 used without a resolver. When
        // the count reaches the limit, only the oldest grave by createdAt is expired. With limit 2
        // and two active graves, the oldest goes and the new one makes two again.
        if (limit > 0) {
            List<Grave> playerGraves = getActiveGravesForPlayer(player.getUniqueId());
            if (playerGraves.size() >= limit) {
                // Expirar la más vieja
                Grave oldest = playerGraves.stream()
                        .min(Comparator.comparing(Grave::getCreatedAt))
                        .orElse(null);
                if (oldest != null) {
                    // expireGrave is not awaited, so the old grave may still be in the cache while
                    // the new one is saved. The limit message is sent even if a listener cancels
                    // the expire event.
                    expireGrave(oldest, GraveExpireEvent.ExpireReason.LIMIT_EXCEEDED);
                    messageService.sendMessage(player, "grave.limit-reached",
                            Map.of("limit", String.valueOf(limit)));
                }
            }
        }

        // 6. Obtener ubicación segura
        Location safeLoc = safeLocationFinder.findSafeLocation(deathLocation);

        // 7. Calcular tiempo de expiración
        long expirationSeconds = configManager.getConfig().getLong("grave.expiration-time", 3600L);
        Instant createdAt = Instant.now();
        // A value of zero or below leaves expiresAt null. With the default 3600, a grave created
        // at time T expires at T plus one hour.
        Instant expiresAt = (expirationSeconds > 0) ? createdAt.plusSeconds(expirationSeconds) : null;

        // 8. Generación segura con ID
        UUID graveId = UUID.randomUUID();
        Grave grave = new Grave(
                graveId,
                player.getUniqueId(),
                player.getName(),
                safeLoc,
                createdAt,
                expiresAt,
                deathInfo,
                graveItems,
                expToStore,
                GraveState.ACTIVE
        );

        // 9. Persistencia asíncrona
        return repository.save(grave).thenApply(v -> {
            // 10. Materialización síncrona en el mundo
            scheduler.runAt(grave.getLocation(), () -> {
                markerService.spawnMarker(grave, player);
                hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(deathInfo));
                
                // 11. Disparar GraveSpawnEvent
                if (Bukkit.getServer() != null) {
                    Bukkit.getPluginManager().callEvent(new GraveSpawnEvent(player, grave));
                }
            });

            // 12. Registro en memoria caché
            activeGraves.put(graveId, grave);

            // 13. Notificación al jugador
            Map<String, String> placeholders = Map.of(
                    "x", String.valueOf(safeLoc.getBlockX()),
                    "y", String.valueOf(safeLoc.getBlockY()),
                    "z", String.valueOf(safeLoc.getBlockZ()),
                    "world", world.getName(),
                    "player", player.getName()
            );
            messageService.sendMessage(player, "grave.created", placeholders);

            return grave;
        });
    }

    @Override
    public CompletableFuture<InventoryReconciler.ReconcileResult> claimGrave(Player player, Grave grave) {
        // Null input yields an empty result with fullyClaimed false, the same shape used for the
        // state and cancel exits below.
        if (player == null || grave == null) {
            return CompletableFuture.completedFuture(new InventoryReconciler.ReconcileResult(List.of(), List.of(), 0, false));
        }

        // Shared with lootItem, lootExperience, removeGrave and expireGrave, so only one of them
        // changes this grave at a time.
        Object lock = graveLocks.computeIfAbsent(grave.getId(), k -> new Object());
        CompletableFuture<InventoryReconciler.ReconcileResult> future = new CompletableFuture<>();

        // The future is completed only inside this task; the caller gets it back before anything
        // has run.
        scheduler.runFor(player, () -> {
            synchronized (lock) {
                // 1. Double check state
                if (grave.getState() != GraveState.ACTIVE) {
                    future.complete(new InventoryReconciler.ReconcileResult(List.of(), List.of(), 0, false));
                    return;
                }

                // 2. Disparar GraveClaimEvent
                if (Bukkit.getServer() != null) {
                    GraveClaimEvent claimEvent = new GraveClaimEvent(player, grave, true);
                    Bukkit.getPluginManager().callEvent(claimEvent);
                    if (claimEvent.isCancelled()) {
                        future.complete(new InventoryReconciler.ReconcileResult(List.of(), List.of(), 0, false));
                        return;
                    }
                }

                // 3. Marcar inmediatamente como CLAIMING para que ningún otro input/evento concurrente pueda procesar esta tumba
                grave.setState(GraveState.CLAIMING);

                // 4. Capturar una copia exacta del inventario vivo y del estado original de la tumba antes de modificarlo
                PlayerInventorySnapshot playerSnapshot = snapshotInventory(player);
                List<GraveItem> originalGraveItems = grave.getItems();
                int originalGraveExperience = grave.getStoredExperience();
                // Tells the catch block whether the stored row already says CLAIMING and must be
                // written back to ACTIVE.
                boolean claimingStatePersisted = false;
                InventoryReconciler.ReconcileResult result;
                try {
                    // 5. Persistir CLAIMING ANTES de mutar inventarios. Si esto falla, nadie recibe items.
                    repository.update(grave).join();
                    claimingStatePersisted = true;

                    // 6. Una vez que el estado CLAIMING se persistió, el jugador ya no usará la brújula antigua
                    compassService.removeGraveCompass(player, grave.getId());

                    // 7. Conciliar inventario
                    double recoveryPct = configManager.getConfig().getDouble("experience.recovery-percentage", 100.0);
                    // The reconciler does the actual transfer of items and experience using the
                    // recovery percentage (default 100.0). Its result says whether everything was
                    // taken.
                    result = inventoryReconciler.reconcile(player, grave, recoveryPct);

                    // 8. Update inventory del jugador para reflejar los cambios visuales inmediatamente
                    player.updateInventory();

                    // 9. Actualizar estado final en SQLite. Si falla, devolvemos EXACTAMENTE los items originales al jugador y a la tumba.
                    GraveState persistedState = result.fullyClaimed()
                            ? GraveState.CLAIMED
                            : GraveState.ACTIVE;
                    grave.setState(persistedState);
                    repository.update(grave).join();
                } catch (Exception e) {
                    // Puts player, items, experience and state back. If CLAIMING was stored and
                    // writing ACTIVE fails, memory is set back to CLAIMING to match the stored
                    // row. That blocks later claims, and the rollback error is attached as
                    // suppressed.
                    restoreInventory(player, playerSnapshot);
                    grave.setItems(originalGraveItems);
                    grave.setStoredExperience(originalGraveExperience);
                    grave.setState(GraveState.ACTIVE);
                    if (claimingStatePersisted) {
                        try {
                            repository.update(grave).join();
                        } catch (Exception rollbackError) {
                            grave.setState(GraveState.CLAIMING);
                            e.addSuppressed(rollbackError);
                        }
                    }
                    logger.log(Level.SEVERE, "No se pudo persistir la recuperación de la tumba " + grave.getId(), e);
                    future.completeExceptionally(e);
                    return;
                }

                // 10. Materialización y limpieza del mundo físico
                if (result.fullyClaimed()) {
                    markerService.removeMarker(grave);
                    hologramService.removeHologram(grave);

                    // Limpiar las brújulas asociadas a esta grave del inventario del jugador
                    compassService.removeGraveCompass(player, grave.getId());

                    activeGraves.remove(grave.getId());
                    graveLocks.remove(grave.getId());

                    // Notificación final claim-all
                    Map<String, String> placeholders = Map.of(
                            "exp", String.valueOf(result.restoredExperience()),
                            "player", player.getName());
                    messageService.sendMessage(player, "grave.claimed-all", placeholders);
                } else {
                    // Si es parcial, entregar la brújula y refrescar hologramas
                    compassService.giveGraveCompass(player, grave);
                    hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));

                    // Notificación parcial
                    messageService.sendMessage(player, "grave.claimed-partial");
                }

                future.complete(result);
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Boolean> lootItem(Player player, Grave grave, GraveItem item) {
        // Empty items are rejected before any locking or scheduling.
        if (player == null || grave == null || item == null || item.isEmpty()) {
            return CompletableFuture.completedFuture(false);
        }

        Object lock = graveLocks.computeIfAbsent(grave.getId(), k -> new Object());
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        scheduler.runFor(player, () -> {
            synchronized (lock) {
                // Verificación crítica contra StaleReferences: chequear de nuevo el estado de la tumba
                if (grave.getState() != GraveState.ACTIVE) {
                    future.complete(false);
                    return;
                }

                if (Bukkit.getServer() != null) {
                    GraveClaimEvent claimEvent = new GraveClaimEvent(player, grave, false);
                    Bukkit.getPluginManager().callEvent(claimEvent);
                    if (claimEvent.isCancelled()) {
                        future.complete(false);
                        return;
                    }
                }

                // Taken before the transfer, so a failed write can put both sides back.
                PlayerInventorySnapshot playerSnapshot = snapshotInventory(player);
                List<GraveItem> originalGraveItems = grave.getItems();

                ItemStack stackToGive = item.getItemStack();
                // A null or air stack is removed from the grave's items and the method returns
                // false; no repository write follows.
                if (stackToGive == null || stackToGive.getType().isAir()) {
                    grave.removeItem(item);
                    future.complete(false);
                    return;
                }

                // A clone is added, so the grave's own stack keeps its amount. The returned map
                // holds what did not fit.
                Map<Integer, ItemStack> overflow = player.getInventory().addItem(stackToGive.clone());

                if (overflow.isEmpty()) {
                    grave.removeItem(item);
                } else {
                    // Only one stack was passed to addItem, so the overflow map has at most one
                    // entry. Example: 64 offered and 20 remaining means 44 transferred, and the
                    // grave keeps 20 at the same original slot.
                    ItemStack remaining = overflow.values().iterator().next();
                    int transferred = stackToGive.getAmount() - remaining.getAmount();
                    // Nothing fit, so the grave is left untouched and no write happens.
                    if (transferred <= 0) {
                        future.complete(false);
                        return;
                    }

                    grave.replaceItem(item, new GraveItem(
                            item.getOriginalSlot(),
                            remaining
                    ));
                }

                // The state changes now, under the lock. Marker, hologram, compass and cache
                // cleanup waits until the update completes normally, and then runs on the player's
                // scheduler. The write is awaited, as in a claim: if it fails, the player's
                // inventory and the grave go back as they were and the returned future fails.
                CompletableFuture<Void> write;
                // When isEmpty reports nothing left, the grave becomes CLAIMED and follow-up
                // cleanup is scheduled once the update completes.
                if (grave.isEmpty()) {
                    grave.setState(GraveState.CLAIMED);
                    write = repository.update(grave).thenRun(() -> {
                        scheduler.runFor(player, () -> {
                            markerService.removeMarker(grave);
                            hologramService.removeHologram(grave);
                            compassService.removeGraveCompass(player, grave.getId());
                            activeGraves.remove(grave.getId());
                            graveLocks.remove(grave.getId());

                            // The exp placeholder reports the grave's stored experience at the
                            // time the task runs.
                            Map<String, String> ph = Map.of(
                                    "exp", String.valueOf(grave.getStoredExperience()),
                                    "player", player.getName()
                            );
                            messageService.sendMessage(player, "grave.claimed-all", ph);
                        });
                    });
                } else {
                    write = repository.update(grave).thenRun(() -> {
                        scheduler.runFor(player, () -> {
                            hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));
                        });
                    });
                }
                try {
                    // join rethrows a failure of the update, or of the thenRun step that schedules
                    // the follow-up, as an exception.
                    write.join();
                } catch (Exception e) {
                    restoreInventory(player, playerSnapshot);
                    grave.setItems(originalGraveItems);
                    // Forcing ACTIVE also undoes a CLAIMED state set above when the grave emptied.
                    grave.setState(GraveState.ACTIVE);
                    logger.log(Level.SEVERE, "No se pudo persistir el saqueo de la tumba " + grave.getId(), e);
                    future.completeExceptionally(e);
                    return;
                }
                future.complete(true);
            }
        });

        return future;
    }

    @Override
    public CompletableFuture<Integer> lootExperience(Player player, Grave grave) {
        // Cheap pre-check without the lock; the same test is repeated under the lock in case
        // another call drained the experience meanwhile.
        if (player == null || grave == null || grave.getStoredExperience() <= 0) {
            return CompletableFuture.completedFuture(0);
        }

        Object lock = graveLocks.computeIfAbsent(grave.getId(), k -> new Object());
        CompletableFuture<Integer> future = new CompletableFuture<>();

        scheduler.runFor(player, () -> {
            synchronized (lock) {
                if (grave.getState() != GraveState.ACTIVE || grave.getStoredExperience() <= 0) {
                    future.complete(0);
                    return;
                }

                if (Bukkit.getServer() != null) {
                    GraveClaimEvent claimEvent = new GraveClaimEvent(player, grave, false);
                    Bukkit.getPluginManager().callEvent(claimEvent);
                    if (claimEvent.isCancelled()) {
                        future.complete(0);
                        return;
                    }
                }

                double recoveryPct = configManager.getConfig().getDouble("experience.recovery-percentage", 100.0);
                // The amount given comes from ExpUtils and the configured percentage, while the
                // grave's stored amount is cleared in full below.
                int expToGive = ExpUtils.calculateRecoveredExp(grave.getStoredExperience(), recoveryPct);

                // The snapshot includes the player's total experience, so restoreInventory also
                // undoes the experience added below.
                PlayerInventorySnapshot playerSnapshot = snapshotInventory(player);
                int originalGraveExperience = grave.getStoredExperience();

                // Stored experience is zeroed whatever the recovery percentage, so any part not
                // given is not kept in the grave.
                grave.setStoredExperience(0);
                ExpUtils.addExperience(player, expToGive);

                // As for an item, the write is awaited and a failure puts both sides back.
                CompletableFuture<Void> write;
                if (grave.isEmpty()) {
                    grave.setState(GraveState.CLAIMED);
                    write = repository.update(grave).thenRun(() -> {
                        scheduler.runFor(player, () -> {
                            markerService.removeMarker(grave);
                            hologramService.removeHologram(grave);
                            compassService.removeGraveCompass(player, grave.getId());
                            activeGraves.remove(grave.getId());
                            graveLocks.remove(grave.getId());

                            Map<String, String> ph = Map.of(
                                    "exp", String.valueOf(expToGive),
                                    "player", player.getName()
                            );
                            messageService.sendMessage(player, "grave.claimed-all", ph);
                        });
                    });
                } else {
                    write = repository.update(grave).thenRun(() -> {
                        scheduler.runFor(player, () -> {
                            hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));
                        });
                    });
                }
                try {
                    write.join();
                } catch (Exception e) {
                    restoreInventory(player, playerSnapshot);
                    // Only experience and state are restored on the grave side; its items were not
                    // changed by this method.
                    grave.setStoredExperience(originalGraveExperience);
                    grave.setState(GraveState.ACTIVE);
                    logger.log(Level.SEVERE, "No se pudo persistir la experiencia de la tumba " + grave.getId(), e);
                    future.completeExceptionally(e);
                    return;
                }

                // Completes with the amount actually given, not the amount that was stored.
                future.complete(expToGive);
            }
        });

        return future;
    }

    // Representa el estado exacto del jugador y permite restaurarlo de inmediato si la persistencia de la tumba puede fallar.
    private PlayerInventorySnapshot snapshotInventory(Player player) {
        // Each slot is cloned so later changes to the live stacks cannot alter the snapshot.
        // Storage, armor and off-hand are read separately because getStorageContents does not
        // include the armor and off-hand slots.
        PlayerInventory inventory = player.getInventory();
        ItemStack offHand = inventory.getItemInOffHand();
        return new PlayerInventorySnapshot(
                cloneItems(inventory.getStorageContents()),
                cloneItems(inventory.getArmorContents()),
                offHand != null ? offHand.clone() : null,
                ExpUtils.getTotalExperience(player));
    }

    /**
     * Clones again on the way in, so the snapshot's arrays never become live inventory contents.
     * updateInventory then resends the contents to the client.
     */
    private void restoreInventory(Player player, PlayerInventorySnapshot snapshot) {
        PlayerInventory inventory = player.getInventory();
        inventory.setStorageContents(cloneItems(snapshot.storageContents()));
        inventory.setArmorContents(cloneItems(snapshot.armorContents()));
        inventory.setItemInOffHand(snapshot.offHand() != null ? snapshot.offHand().clone() : null);
        ExpUtils.setTotalExperience(player, snapshot.totalExperience());
        player.updateInventory();
    }

    /**
     * Keeps array length and null slots, so restored contents line up slot by slot with the
     * snapshot.
     */
    private ItemStack[] cloneItems(ItemStack[] items) {
        ItemStack[] clones = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            clones[i] = items[i] != null ? items[i].clone() : null;
        }
        return clones;
    }

    /**
     * Record accessors return the stored array references, which is why restoreInventory clones
     * them before use.
     */
    private record PlayerInventorySnapshot(
            ItemStack[] storageContents,
            ItemStack[] armorContents,
            ItemStack offHand,
            int totalExperience) {
    }

    /**
     * Removes a grave in any state, with no state check first. runAsync without an executor runs
     * on the common ForkJoinPool.
     */
    @Override
    public CompletableFuture<Void> removeGrave(Grave grave) {
        if (grave == null) {
            return CompletableFuture.completedFuture(null);
        }

        Object lock = graveLocks.computeIfAbsent(grave.getId(), k -> new Object());

        return CompletableFuture.runAsync(() -> {
            synchronized (lock) {
                // Set inside the lock before the delete, so a claim or loot that takes the lock
                // afterwards sees REMOVED and backs out.
                grave.setState(GraveState.REMOVED);

                try {
                    repository.delete(grave.getId()).join();
                } catch (Exception e) {
                    grave.setState(GraveState.ACTIVE);
                    logger.log(Level.SEVERE, "No se pudo eliminar la tumba " + grave.getId() + " de SQLite", e);
                    // The rethrow compiles because the try body throws only unchecked exceptions,
                    // and it makes the returned future fail.
                    throw e;
                }

                activeGraves.remove(grave.getId());
                graveLocks.remove(grave.getId());

                // World objects are removed through the location's scheduler, since this code runs
                // on a pool thread.
                scheduler.runAt(grave.getLocation(), () -> {
                    markerService.removeMarker(grave);
                    hologramService.removeHologram(grave);
                });
            }
        });
    }

    @Override
    public CompletableFuture<Void> expireGrave(Grave grave) {
        // Expiry without a stated reason is treated as TIMEOUT.
        return expireGrave(grave, GraveExpireEvent.ExpireReason.TIMEOUT);
    }

    @Override
    public CompletableFuture<Void> expireGrave(Grave grave, GraveExpireEvent.ExpireReason reason) {
        if (grave == null) {
            return CompletableFuture.completedFuture(null);
        }

        // The expire event is fired on the caller's thread before any async work. A cancelled
        // event returns an already-completed future and leaves the grave as it was.
        boolean dropOnExpire = configManager.getConfig().getBoolean("grave.drop-items-on-expire", true);
        boolean shouldDrop = dropOnExpire;
        if (Bukkit.getServer() != null) {
            GraveExpireEvent expireEvent = new GraveExpireEvent(grave, reason, dropOnExpire);
            Bukkit.getPluginManager().callEvent(expireEvent);
            if (expireEvent.isCancelled()) {
                return CompletableFuture.completedFuture(null);
            }
            // Listeners may override whether items drop. The config value
            // grave.drop-items-on-expire, default true, is only the event's starting value.
            shouldDrop = expireEvent.shouldDropItems();
        }
        final boolean actualDropItems = shouldDrop;

        Object lock = graveLocks.computeIfAbsent(grave.getId(), k -> new Object());

        return CompletableFuture.runAsync(() -> {
            synchronized (lock) {
                // A grave that is claiming, claimed, removed or already expired is left alone, and
                // the future completes normally.
                if (grave.getState() != GraveState.ACTIVE) {
                    return;
                }

                grave.setState(GraveState.EXPIRED);

                try {
                    repository.update(grave).join();
                } catch (Exception e) {
                    grave.setState(GraveState.ACTIVE);
                    logger.log(Level.SEVERE, "No se pudo persistir la expiración de la tumba " + grave.getId(), e);
                    // The failed write puts ACTIVE back before the exception fails the returned
                    // future, and the grave stays cached.
                    throw e;
                }
                activeGraves.remove(grave.getId());
                graveLocks.remove(grave.getId());

                scheduler.runAt(grave.getLocation(), () -> {
                    Location loc = grave.getLocation();
                    World world = loc.getWorld();

                    if (actualDropItems && world != null) {
                        // Only item stacks are dropped at the grave location; stored experience is
                        // not dropped here.
                        for (GraveItem item : grave.getItems()) {
                            ItemStack stack = item.getItemStack();
                            if (stack != null && !stack.getType().isAir()) {
                                world.dropItemNaturally(loc, stack);
                            }
                        }
                    }

                    markerService.removeMarker(grave);
                    hologramService.removeHologram(grave);
                });
            }
        });
    }

    @Override
    public Optional<Grave> getActiveGrave(UUID graveId) {
        // A null id gives empty instead of reaching ConcurrentHashMap.get, which does not accept
        // null keys.
        if (graveId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(activeGraves.get(graveId));
    }

    @Override
    public Optional<Grave> getActiveGraveAt(Block block) {
        if (block == null) {
            return Optional.empty();
        }
        // The marker service maps a block to a grave id. The grave must still be cached, so a
        // leftover marker of a finished grave yields empty.
        UUID graveId = markerService.getGraveIdAt(block);
        if (graveId == null) {
            return Optional.empty();
        }
        return getActiveGrave(graveId);
    }

    @Override
    public List<Grave> getActiveGravesForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return Collections.emptyList();
        }
        // Scans every cached grave; Stream.toList returns an unmodifiable list.
        return activeGraves.values().stream()
                .filter(g -> g.isOwner(playerUuid))
                .toList();
    }

    @Override
    public Collection<Grave> getAllActiveGraves() {
        // A live read-only view, so it reflects graves added or removed after the call.
        return Collections.unmodifiableCollection(activeGraves.values());
    }

    @Override
    public void registerLoadedGrave(Grave grave) {
        if (grave != null) {
            activeGraves.put(grave.getId(), grave);
            markerService.registerTracking(grave);
        }
    }

    @Override
    public void reload() {
        // Rebuilds every cached grave's hologram with the death cause translated again, on the
        // calling thread.
        for (Grave grave : activeGraves.values()) {
            hologramService.spawnOrUpdateHologram(grave, deathCauseResolver.getTranslatedCause(grave.getDeathInfo()));
        }
    }
}
