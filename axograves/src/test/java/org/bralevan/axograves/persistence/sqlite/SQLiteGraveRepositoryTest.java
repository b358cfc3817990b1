/*
 * Runs SQLiteGraveRepository against a real SQLite file in the test run folder. It checks round
 * trips, that a queued save writes the grave as it stood when queued, which states count as active
 * or purgeable, and that update and updateLocation fail without a matching row. Each test starts a
 * fresh server and repository and closes both afterwards. Graves differ only in state, so a read
 * can be compared with a freshly built copy.
 */
package org.bralevan.axograves.persistence.sqlite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLiteGraveRepositoryTest {
    TestServer test;
    SQLiteGraveRepository repository;

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start();
        Path folder = test.runFolder.resolve("repository");
        // The SQLite driver jar named by the sqlite.jar system property is copied into a libs
        // folder under the repository's folder before the repository is built.
        Files.createDirectories(folder.resolve("libs"));
        Path driver = Path.of(System.getProperty("sqlite.jar"));
        Files.copy(driver, folder.resolve("libs").resolve(driver.getFileName()));
        repository = new SQLiteGraveRepository(folder.toFile(), "x.db", 1, 1000, Logger.getLogger("test"));
        // Joined so each test begins only after init has completed.
        repository.init().join();
    }

    @AfterEach
    void stop() {
        repository.close();
        test.close();
    }

    Grave grave(GraveState state) {
        // Each grave gets a random id and a random owner, so a single database can hold many
        // graves built by this helper.
        return new Grave(UUID.randomUUID(), UUID.randomUUID(), "Steve", new Location(test.server.getWorld("world"), 1.5, 64, -2.5, 90f, 0f),
                Instant.ofEpochMilli(1000), null, new DeathInfo(DamageCause.FALL, "OLD_CAUSE", "Zombie", null, false),
                List.of(new GraveItem(4, new ItemStack(Material.DIAMOND, 2))), 30, state);
    }

    Set<GraveState> states(List<Grave> graves) {
        return graves.stream().map(Grave::getState).collect(Collectors.toSet());
    }

    @Test
    void aSavedGraveReadsBackWithAnUnknownCauseAsCustom() {
        Grave saved = grave(GraveState.ACTIVE);
        repository.save(saved).join();
        Grave read = repository.findById(saved.getId()).join().orElseThrow();
        assertEquals(saved.getLocation(), read.getLocation());
        assertEquals(saved.getItems(), read.getItems());
        assertEquals(30, read.getStoredExperience());
        // An expiry given as null reads back as null.
        assertNull(read.getExpiresAt());
        // The stored name OLD_CAUSE is kept, but since it matches no DamageCause the cause reads
        // back as CUSTOM instead of FALL.
        assertEquals(new DeathInfo(DamageCause.CUSTOM, "OLD_CAUSE", "Zombie", null, false), read.getDeathInfo());
    }

    @Test
    void aSaveStoresTheGraveAsItWasWhenQueued() throws Exception {
        Grave grave = grave(GraveState.ACTIVE);
        CompletableFuture<Void> save;
        // Another connection holds the write lock, so the worker waits before it reaches the save.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + test.runFolder.resolve("repository/x.db"))) {
            other.createStatement().execute("BEGIN EXCLUSIVE");
            // The delete of a random id is queued ahead of the save, so both wait behind the
            // exclusive lock.
            repository.delete(UUID.randomUUID());
            save = repository.save(grave);
            // These changes come after save returned but before it ran; the read below must still
            // show the two diamonds and the ACTIVE state.
            grave.setItems(List.of());
            grave.setState(GraveState.CLAIMED);
            other.createStatement().execute("COMMIT");
        }
        save.join();
        Grave read = repository.findById(grave.getId()).join().orElseThrow();
        // A newly built grave supplies the original item list to compare with.
        assertEquals(grave(GraveState.ACTIVE).getItems(), read.getItems());
        assertEquals(GraveState.ACTIVE, read.getState());
    }

    @Test
    void activeGravesIncludeThoseBeingClaimedAndPurgeRemovesOnlyFinishedOnes() {
        // Saves one grave per GraveState value. The counts below show five values: findAllActive
        // returns only ACTIVE and CLAIMING, and the purge removes the other three.
        for (GraveState state : GraveState.values()) {
            repository.save(grave(state)).join();
        }
        assertEquals(Set.of(GraveState.ACTIVE, GraveState.CLAIMING), states(repository.findAllActive().join()));
        assertEquals(3, repository.purgeExpired().join());
        assertEquals(Set.of(GraveState.ACTIVE, GraveState.CLAIMING), states(repository.findAll().join()));
    }

    @Test
    void updateWritesStateItemsAndExperienceAndFailsForAMissingRow() {
        Grave grave = grave(GraveState.ACTIVE);
        repository.save(grave).join();
        grave.setState(GraveState.CLAIMED);
        grave.setItems(List.of());
        grave.setStoredExperience(0);
        repository.update(grave).join();
        Grave read = repository.findById(grave.getId()).join().orElseThrow();
        assertEquals(GraveState.CLAIMED, read.getState());
        assertEquals(List.of(), read.getItems());
        assertEquals(0, read.getStoredExperience());
        // A grave that was never saved has no row, so update fails and join wraps the error in
        // CompletionException.
        assertThrows(CompletionException.class, () -> repository.update(grave(GraveState.ACTIVE)).join());
    }

    @Test
    void onlyActiveGravesMove() {
        Grave active = grave(GraveState.ACTIVE);
        Grave claiming = grave(GraveState.CLAIMING);
        repository.save(active).join();
        repository.save(claiming).join();
        Location moved = new Location(test.server.getWorld("world_nether"), 5, 70, 5);
        // The ACTIVE grave moves to another world, and the read returns the new location.
        repository.updateLocation(active.getId(), moved).join();
        assertEquals(moved, repository.findById(active.getId()).join().orElseThrow().getLocation());
        // The CLAIMING grave has a row but is not ACTIVE, so its move is refused the same way.
        assertThrows(CompletionException.class, () -> repository.updateLocation(claiming.getId(), moved).join());
    }
}
