/*
 * Drives GraveServiceImpl claims and loots against an in-memory repository whose update calls fail
 * at chosen call numbers. Each test then checks the rollback: the player's inventory and
 * experience and the grave's items and stored experience must all end as they began. Every test
 * builds a fresh server, a player holding stone in slot 0 with 10 experience, and an ACTIVE grave
 * holding two items and 50 experience. The list of written states shows which writes the service
 * tried and in what order, including any rollback write.
 */
package org.bralevan.axograves.grave.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axograves.AxoGraves;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.inventory.InventoryReconciler;
import org.bralevan.axograves.grave.marker.GraveMarkerService;
import org.bralevan.axograves.grave.marker.SafeLocationFinder;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bralevan.axograves.platform.TaskScheduler;
import org.bralevan.axograves.support.TestServer;
import org.bralevan.axograves.util.ExpUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A claim or a loot when the store refuses a write: neither the player nor the grave keeps a partial transfer. */
class GraveServiceImplClaimTest {
    TestServer test;
    Player player;
    Grave grave;
    List<GraveItem> items;
    ItemStack[] before;

    /** A store whose update calls fail at the given positions (1 = first call) and that records each state written. */
    static final class Store implements GraveRepository {
        /**
         * Call numbers counted from 1; Set.of throws IllegalArgumentException if the same number
         * is given twice.
         */
        final Set<Integer> failing;
        /**
         * The state of each grave passed to update, taken at the moment of the call; its size also
         * counts the calls.
         */
        final List<GraveState> written = new ArrayList<>();

        Store(Integer... failing) {
            this.failing = Set.of(failing);
        }

        public CompletableFuture<Void> update(Grave grave) {
            // Recording first makes the list size this call's number: under Store(2), the second
            // update sees size 2 and returns a failed future.
            written.add(grave.getState());
            return failing.contains(written.size()) ? CompletableFuture.failedFuture(new IllegalStateException("disk full"))
                    : CompletableFuture.completedFuture(null);
        }

        /**
         * Every other operation succeeds and stores nothing, so only update can make a claim or
         * loot fail.
         */
        public CompletableFuture<Void> init() { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Void> save(Grave grave) { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Void> updateLocation(UUID id, Location location) { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Void> delete(UUID id) { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Optional<Grave>> findById(UUID id) { return CompletableFuture.completedFuture(Optional.empty()); }
        public CompletableFuture<List<Grave>> findByOwner(UUID owner) { return CompletableFuture.completedFuture(List.of()); }
        public CompletableFuture<List<Grave>> findAllActive() { return CompletableFuture.completedFuture(List.of()); }
        public CompletableFuture<List<Grave>> findAll() { return CompletableFuture.completedFuture(List.of()); }
        public CompletableFuture<Integer> purgeExpired() { return CompletableFuture.completedFuture(0); }
        public void close() { }
    }

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start();
        player = test.server.join("Steve", false);
        player.getInventory().setItem(0, new ItemStack(Material.STONE));
        ExpUtils.setTotalExperience(player, 10);
        // The inventory as it stood before any service call, compared slot by slot once the
        // futures have failed.
        before = player.getInventory().getContents();
        items = List.of(new GraveItem(1, new ItemStack(Material.DIAMOND, 3)), new GraveItem(39, new ItemStack(Material.IRON_HELMET)));
        // The grave starts ACTIVE with 50 stored experience, the values assertNothingMoved checks
        // against afterwards.
        grave = new Grave(UUID.randomUUID(), player.getUniqueId(), "Steve", player.getLocation(), null, null, null, items, 50, GraveState.ACTIVE);
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Builds the service from the plugin's own config, messages, holograms, compass and limit
     * resolver. It also gets new marker, reconciler and scheduler instances, a finder with radius
     * 1, and the given Store as its repository.
     */
    GraveServiceImpl service(Store store) {
        AxoGraves plugin = test.plugin;
        return new GraveServiceImpl(plugin.getConfigManager(), plugin.getMessageService(), store,
                new GraveMarkerService(plugin), plugin.getHologramService(), new DeathCauseResolver(plugin.getConfigManager().getDeathTranslations()),
                new SafeLocationFinder(1), new InventoryReconciler(), new TaskScheduler(plugin), plugin.getCompassService(),
                plugin.getGraveLimitResolver(), plugin.getLogger());
    }

    /** Waits for the futures, which must fail, and checks that neither side changed. */
    void assertNothingMoved(CompletableFuture<?>... futures) {
        // test.await polls until each future is done before anything is compared.
        test.await(() -> Arrays.stream(futures).allMatch(CompletableFuture::isDone));
        // Every future must have failed; a success would mean the service reported a transfer the
        // store had refused.
        assertTrue(Arrays.stream(futures).allMatch(CompletableFuture::isCompletedExceptionally));
        assertArrayEquals(before, player.getInventory().getContents());
        assertEquals(10, ExpUtils.getTotalExperience(player));
        assertEquals(items, grave.getItems());
        assertEquals(50, grave.getStoredExperience());
    }

    Store claim(Integer... failing) {
        Store store = new Store(failing);
        assertNothingMoved(service(store).claimGrave(player, grave));
        return store;
    }

    @Test
    void aFailedFinalWriteRestoresBothSidesAndWritesActiveBack() {
        // Under claim(2), CLAIMING is accepted, CLAIMED is refused, and ACTIVE is written back:
        // three updates in that order.
        assertEquals(List.of(GraveState.CLAIMING, GraveState.CLAIMED, GraveState.ACTIVE), claim(2).written);
        assertEquals(GraveState.ACTIVE, grave.getState());
    }

    @Test
    void aFailedClaimingWriteGivesNothingAndWritesNoRollback() {
        // Under claim(1), the first write fails, the service stops there, and no ACTIVE rollback
        // is written, yet the in-memory state is ACTIVE again.
        assertEquals(List.of(GraveState.CLAIMING), claim(1).written);
        assertEquals(GraveState.ACTIVE, grave.getState());
    }

    @Test
    void aFailedLootWriteTakesBackTheItemAndTheExperience() {
        // The first two updates fail, one for each of the two loot calls below, so both the item
        // and the experience must be taken back.
        GraveServiceImpl service = service(new Store(1, 2));
        assertNothingMoved(service.lootItem(player, grave, items.get(0)), service.lootExperience(player, grave));
        assertEquals(GraveState.ACTIVE, grave.getState());
    }

    @Test
    void aFailedRollbackWriteLeavesTheGraveClaimingAsStored() {
        // Under claim(2, 3), the CLAIMED write and the ACTIVE rollback both fail, so the grave
        // stays CLAIMING, the last state the store accepted.
        claim(2, 3);
        assertEquals(GraveState.CLAIMING, grave.getState());
    }
}
