/*
 * Checks where GraveTeleportFinder puts a player next to a grave. Each test places blocks around a
 * grave location and reads the returned spot. The tests share one world, so each uses its own x
 * (0, 100, 200, 300, 400) to keep one test's blocks away from another's.
 */
package org.bralevan.axograves.compass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraveTeleportFinderTest {
    static TestServer test;
    static World world;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        world = test.server.getWorld("world");
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    static Optional<Location> find(int radius, int x, int y) {
        // The grave location faces yaw 45 and pitch 5, so the tests can check the facing is
        // carried over.
        return new GraveTeleportFinder(radius).findDestination(new Location(world, x, y, 0, 45f, 5f));
    }

    @Test
    void theFirstRingCellBesideTheGraveIsCentredAndKeepsTheFacing() {
        // A grave at 0, 64, 0 gives -0.5, 64, -0.5: the ring cell at x -1 and z -1, centred by
        // adding 0.5, with the same facing.
        assertEquals(Optional.of(new Location(world, -0.5, 64, -0.5, 45f, 5f)), find(2, 0, 64));
    }

    @Test
    void cellsWithoutHeadroomOrWithAHazardAreSkipped() {
        // Stone over one cell leaves no headroom; powder snow and magma make two more cells
        // hazards. With radius 1 the spot found is at x 100.5.
        world.getBlockAt(99, 65, -1).setType(Material.STONE);
        world.getBlockAt(99, 64, 0).setType(Material.POWDER_SNOW);
        world.getBlockAt(99, 63, 1).setType(Material.MAGMA_BLOCK);
        assertEquals(100.5, find(1, 100, 64).orElseThrow().getX());
    }

    @Test
    void lowerHeightsAreSearchedWhenTheGraveFloats() {
        // The grave floats at y 66, and the spot found is at 64, so lower heights are searched
        // too.
        assertEquals(64, find(2, 200, 66).orElseThrow().getY());
    }

    @Test
    void higherHeightsAreTriedBeforeLowerOnes() {
        // Stone at y 67 under a cell makes standing at 68 possible, and 68 is chosen over any
        // lower height.
        world.getBlockAt(299, 67, -1).setType(Material.STONE);
        assertEquals(68, find(2, 300, 66).orElseThrow().getY());
    }

    @Test
    void aSpotWhoseHeadWouldLeaveTheWorldIsRefused() {
        // Standing on stone at 318 puts the feet at 319 and the head at 320, above the world's
        // top, so nothing is found.
        world.getBlockAt(399, 318, -1).setType(Material.STONE);
        assertTrue(find(1, 400, 319).isEmpty());
    }
}
