/*
 * Exercises SafeLocationFinder and HeightLimitConfig on a test server world. The tests cover where
 * a grave lands, how height bounds come from the spawn-height-limits section or from the world's
 * environment, and what is kept when no safe spot exists. The server and world are shared by all
 * tests, so each test that places blocks uses its own x coordinate to keep setups apart.
 */
package org.bralevan.axograves.grave.marker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SafeLocationFinderTest {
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

    /**
     * Loads the given indented YAML under spawn-height-limits into the plugin's config, then
     * builds a HeightLimitConfig that reads it.
     */
    static HeightLimitConfig limits(String yaml) throws Exception {
        test.plugin.getConfigManager().getConfig().loadFromString("spawn-height-limits:\n" + yaml);
        return new HeightLimitConfig(test.plugin.getConfigManager());
    }

    static Location at(int x, int y, int z) {
        return new Location(world, x, y, z);
    }

    @Test
    void aSafeSpotIsKeptOnItsBlockWithItsFacing() {
        // The fractional x 0.3 and z 0.7 drop to the block corner 0, 0, while yaw 90 and pitch 10
        // are carried over unchanged.
        Location found = new SafeLocationFinder(6).findSafeLocation(new Location(world, 0.3, 64, 0.7, 90f, 10f));
        assertEquals(new Location(world, 0, 64, 0, 90f, 10f), found);
    }

    @Test
    void configuredLimitsMatchTheWorldByAnyCaseAndReplaceItsBounds() throws Exception {
        world.getBlockAt(300, 68, 0).setType(Material.STONE);
        // The key is spelled World but still matches the world named world, so max 70 replaces the
        // world's own top.
        HeightLimitConfig config = limits("  World:\n    min: 0\n    max: 70\n");
        // Searching down from y 200 under max 70, the grave stands at 69 on the stone placed at
        // 68.
        assertEquals(at(300, 69, 0), new SafeLocationFinder(1, config).findSafeLocation(at(300, 200, 0)));
    }

    @Test
    void limitsFillMissingBoundsAndOtherwiseFollowTheEnvironment() throws Exception {
        HeightLimitConfig config = limits("  world_nether:\n    min: 5\n");
        // With only min 5 given for the nether, max becomes 319. Without any entry the end gets 0
        // to 255, the overworld -64 to 319, and the nether 0 to 127.
        assertEquals(new HeightLimitConfig.WorldHeightLimit(5, 319), config.getLimits(test.server.getWorld("world_nether")));
        assertEquals(new HeightLimitConfig.WorldHeightLimit(0, 255), config.getLimits(test.server.getWorld("world_the_end")));
        assertEquals(new HeightLimitConfig.WorldHeightLimit(-64, 319), config.getLimits(world));
        assertEquals(new HeightLimitConfig.WorldHeightLimit(0, 127), limits("  {}\n").getLimits(test.server.getWorld("world_nether")));
    }

    @Test
    void hazardousGroundSendsTheGraveToTheNearestRingAndRadiusZeroCountsAsOne() {
        world.getBlockAt(100, 63, 0).setType(Material.MAGMA_BLOCK);
        // Magma under the death spot rejects it. Radius 0 still searches the first ring, whose
        // first safe spot is x 99, z -1, one block lower on both axes.
        assertEquals(at(99, 64, -1), new SafeLocationFinder(0).findSafeLocation(at(100, 64, 0)));
    }

    @Test
    void aFluidOrHazardousBlockAtTheHeadIsUnsafe() {
        SafeLocationFinder finder = new SafeLocationFinder(1);
        world.getBlockAt(120, 64, 0).setType(Material.WATER);
        world.getBlockAt(121, 64, 0).setType(Material.SWEET_BERRY_BUSH);
        // Water at the spot and a sweet berry bush at the spot are each enough to reject it.
        assertFalse(finder.isSafeLocation(at(120, 64, 0)));
        assertFalse(finder.isSafeLocation(at(121, 64, 0)));
    }

    @Test
    void heightBoundsAreExclusive() {
        SafeLocationFinder finder = new SafeLocationFinder(1);
        // Both bounds are exclusive: y 64 fails with max 64 or with min 64, and passes only with
        // 63 and 65 around it.
        assertFalse(finder.isSafeLocation(at(0, 64, 0), 0, 64));
        assertFalse(finder.isSafeLocation(at(0, 64, 0), 64, 100));
        assertTrue(finder.isSafeLocation(at(0, 64, 0), 63, 65));
    }

    @Test
    void aDeathUnderWaterRisesToTheSurfaceWhenTheSearchFails() {
        // A 3 by 3 by 3 block of water covers every spot within radius 1, so the ring search finds
        // nothing.
        for (int x = 199; x <= 201; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 64; y <= 66; y++) {
                    world.getBlockAt(x, y, z).setType(Material.WATER);
                }
            }
        }
        // With the search failed, the grave rises to 67, the first block above the water.
        assertEquals(at(200, 67, 0), new SafeLocationFinder(1).findSafeLocation(at(200, 64, 0)));
    }

    @Test
    void withNothingSafeTheClampedDeathSpotIsKept() {
        // Nothing is found at y 900, so the spot is clamped to 318, one below the overworld's max
        // of 319.
        assertEquals(at(0, 318, 0), new SafeLocationFinder(1).findSafeLocation(at(0, 900, 0)));
    }
}
