/*
 * Tests the plug-in's life cycle on a test server: a first start from an empty run folder, a stop,
 * and a restart from the same folder. The restart test creates graves on one server, stops it,
 * then starts a second server on first.runFolder. Only what was saved, such as the graves
 * database, carries over to the second server, so it shows what reloading rebuilds and what it
 * holds back.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.holograms;
import static org.bralevan.axograves.support.Play.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.support.Play;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Start, stop and restart. */
class StartJobTest {

    @Test
    void startCopiesTheLegacyFolderWritesTheFilesCreatesTheTableAndRegistersTheCommands() throws Exception {
        // A fresh temporary folder means every data file must be created during this start.
        Path run = Files.createTempDirectory("axograves-test");
        // A config under plugins/MaxGraves plays the legacy folder the plug-in should copy. Its
        // language is changed to en_US so the copy can be told apart from the bundled default. It
        // is read from target/classes, so the build output must exist before the test runs.
        Path legacy = Files.createDirectories(run.resolve("plugins/MaxGraves"));
        Files.writeString(legacy.resolve("config.yml"),
                Files.readString(Path.of("target/classes/config.yml")).replace("language: es_ES", "language: en_US"));
        try (TestServer test = TestServer.restart(run)) {
            Path data = run.resolve("plugins/AxoGraves");
            assertTrue(test.plugin.isEnabled());
            // en_US here proves the config came from the legacy folder, since the bundled file
            // says es_ES.
            assertEquals("en_US", test.plugin.getConfig().getString("language"));
            for (String file : List.of("lang/es_ES.yml", "lang/en_US.yml", "menus/graves.yml", "menus/grave-details.yml", "graves.db")) {
                assertTrue(Files.exists(data.resolve(file)), file);
            }
            assertTrue(test.output().contains("Versión en uso: AxoGraves v1.0.0"));
            // No "Descargando" line means nothing was downloaded during start.
            assertFalse(test.output().contains("Descargando"));
            // An empty list, and not an error, shows the graves table exists and starts empty.
            assertEquals(List.of(), test.plugin.getGraveRepository().findAll().join());
            for (String label : List.of("axograves", "ag", "graves", "muertes")) {
                assertTrue(test.server.getCommandMap().isRegistered(label), label);
            }
        }
    }

    @Test
    void stopRemovesTheHologramsAndClosesTheDatabase() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            death(test, steve);
            World world = steve.getWorld();
            assertEquals(1, holograms(world).size());
            // After stop, the holograms are gone and the repository refuses new work, so findAll
            // throws RejectedExecutionException instead of returning a future.
            test.stop();
            assertEquals(List.of(), holograms(world));
            assertThrows(RejectedExecutionException.class, () -> test.plugin.getGraveRepository().findAll());
        }
    }

    @Test
    void restartBringsBackActiveGravesExpiresDueOnesAndHoldsBackOneLeftClaiming() throws Exception {
        try (TestServer first = TestServer.start()) {
            Player steve = first.server.join("Steve", false);
            World world = steve.getWorld();
            // Each grave sits at its own x (10, 20, 30), so each one's block can be checked
            // separately.
            steve.teleport(new Location(world, 10.5, 64, 0.5));
            Grave active = death(first, steve);
            steve.teleport(new Location(world, 20.5, 64, 0.5));
            Grave claiming = death(first, steve);
            // The CLAIMING state is written straight to the repository, so the restart sees it as
            // it would after a claim still under way.
            claiming.setState(GraveState.CLAIMING);
            first.plugin.getGraveRepository().update(claiming).join();
            // The expiry drops to one second only before the third death. With the 1100 ms sleep
            // after stop, only that grave is due when the second server starts.
            Play.config(first, "expiration-time: 3600", "expiration-time: 1");
            steve.teleport(new Location(world, 30.5, 64, 0.5));
            Grave expired = death(first, steve);
            first.stop();
            Thread.sleep(1100L);

            // The second server is not in the outer try, so the finally block stops it. The outer
            // try closes the first one.
            TestServer second = TestServer.restart(first.runFolder);
            try {
                World again = second.server.getWorld("world");
                // Waits until the active grave's head is back at 10, 64, 0 and the expired grave
                // is stored as EXPIRED. Both happen on load but not on the same tick.
                second.await(() -> again.getBlockAt(10, 64, 0).getType() == Material.PLAYER_HEAD
                        && stored(second, expired).getState() == GraveState.EXPIRED);
                assertTrue(second.plugin.getGraveService().getActiveGrave(active.getId()).isPresent());
                assertEquals(1, holograms(again).size());
                assertTrue(holograms(again).get(0).startsWith("TUMBA DE Steve"));
                // The grave left in CLAIMING gets no block back and stays out of the active set,
                // while its stored state is kept.
                assertEquals(Material.AIR, again.getBlockAt(20, 64, 0).getType());
                assertEquals(GraveState.CLAIMING, stored(second, claiming).getState());
                assertTrue(second.plugin.getGraveService().getActiveGrave(claiming.getId()).isEmpty());
                assertTrue(second.plugin.getGraveService().getActiveGrave(expired.getId()).isEmpty());
            } finally {
                second.stop();
            }
        }
    }
}
