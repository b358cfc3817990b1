/*
 * Plays whole deaths on a test server to check when PlayerDeathListener makes a grave. The cases
 * are deaths that are refused, blacklisted items, the per-player limit, a store that cannot write,
 * and deaths with nothing to keep. Each test starts its own server in try-with-resources, edits
 * config lines through Play, and reads drops back as the materials of Item entities lying in a
 * world.
 */
package org.bralevan.axograves.listener;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.said;
import static org.bralevan.axograves.support.Play.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.support.Play;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.junit.jupiter.api.Test;

/** The rules by which a death makes a grave, is refused one, or makes a changed one. */
class PlayerDeathListenerTest {

    /**
     * Joins a player, moves it to the given spot and puts two diamonds in slot 0, so each death
     * has something to keep or drop.
     */
    private static Player dying(TestServer test, String name, Location where) {
        Player player = test.server.join(name, false);
        player.teleport(where);
        player.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 2));
        return player;
    }

    /**
     * Keeps only each dropped stack's type, in the order the world lists the entities, so the
     * assertions count drops and ignore amounts.
     */
    private static List<Material> dropped(World world) {
        return world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getType()).toList();
    }

    @Test
    void refusedDeathsMakeNoGraveAndLeaveTheItemsToTheServer() throws Exception {
        try (TestServer test = TestServer.start()) {
            // Each pair replaces one exact config line with another, here disabling the nether and
            // blacklisting VOID deaths.
            Play.config(test, "disabled-worlds: []", "disabled-worlds: [world_nether]",
                    "blacklisted-death-causes: []", "blacklisted-death-causes: [VOID]");
            World world = test.server.getWorld("world");
            Player npc = dying(test, "Guard", new Location(world, 10.5, 64, 0.5));
            // The NPC metadata is all that sets this fall apart from an ordinary death.
            npc.setMetadata("NPC", new MetadataValue(null, true));
            test.server.kill(npc, DamageCause.FALL, null);
            test.server.kill(dying(test, "Voided", new Location(world, 20.5, 64, 0.5)), DamageCause.VOID, null);
            Player denied = dying(test, "Denied", new Location(world, 30.5, 64, 0.5));
            denied.setPermission("axograves.use", false);
            test.server.kill(denied, DamageCause.FALL, null);
            World nether = test.server.getWorld("world_nether");
            test.server.kill(dying(test, "Nether", new Location(nether, 0.5, 64, 0.5)), DamageCause.FALL, null);
            // With keepInventory on, this player's diamonds stay in slot 0 and nothing is dropped
            // for it.
            world.setGameRule(GameRule.KEEP_INVENTORY, true);
            Player keeper = dying(test, "Keeper", new Location(world, 40.5, 64, 0.5));
            test.server.kill(keeper, DamageCause.FALL, null);
            test.tick(20);

            assertTrue(test.plugin.getGraveService().getAllActiveGraves().isEmpty());
            // Three overworld drops come from the NPC, the VOID death and the player without
            // axograves.use, while the nether death drops its diamond in the nether.
            assertEquals(List.of(Material.DIAMOND, Material.DIAMOND, Material.DIAMOND), dropped(world));
            assertEquals(List.of(Material.DIAMOND), dropped(nether));
            assertEquals(new ItemStack(Material.DIAMOND, 2), keeper.getInventory().getItem(0));
        }
    }

    @Test
    void blacklistedItemsDropWhileTheRestIsStored() throws Exception {
        try (TestServer test = TestServer.start()) {
            // Blacklists TNT by material, so the three TNT in slot 1 must land on the ground and
            // none may reach the grave.
            Play.config(test, "blacklisted-items: []", "blacklisted-items: [{material: tnt}]");
            Player steve = test.server.join("Steve", false);
            steve.getInventory().setItem(1, new ItemStack(Material.TNT, 3));
            Grave grave = death(test, steve);
            assertEquals(List.of(Material.TNT), dropped(steve.getWorld()));
            assertTrue(grave.getItems().stream().map(GraveItem::getItemStack).noneMatch(item -> item.getType() == Material.TNT));
        }
    }

    @Test
    void reachingTheLimitExpiresTheOldestGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            // A limit of 1 means the second death must push out the first grave.
            Play.config(test, "limit: -1", "limit: 1");
            Player steve = test.server.join("Steve", false);
            Grave first = death(test, steve);
            // The second death happens 10 blocks away from the first.
            steve.teleport(new Location(steve.getWorld(), 10.5, 64, 0.5));
            Grave second = death(test, steve);
            // Waits until the stored copy of the first grave reads EXPIRED, then checks the limit
            // message and that only the second grave is active.
            test.await(() -> stored(test, first).getState() == GraveState.EXPIRED);
            assertTrue(said(steve).contains("límite de 1 tumbas"));
            assertEquals(List.of(second), List.copyOf(test.plugin.getGraveService().getAllActiveGraves()));
        }
    }

    @Test
    void aGraveThatCannotBeStoredDropsTheItemsAndExperience() throws Exception {
        try (TestServer test = TestServer.start()) {
            // A folder where the database was, once the start has read it: the store can open no
            // connection.
            test.await(() -> test.output().contains("Restauración completada"));
            Path db = test.runFolder.resolve("plugins/AxoGraves/graves.db");
            // SQLite's -wal and -shm side files are deleted too, so nothing of the old database is
            // left beside the folder.
            for (String suffix : List.of("", "-wal", "-shm")) {
                Files.deleteIfExists(Path.of(db + suffix));
            }
            Files.createDirectory(db);
            Player steve = dying(test, "Steve", new Location(test.server.getWorld("world"), 0.5, 64, 0.5));
            // Level 5 is 7 + 9 + 11 + 13 + 15 = 55 total experience, which the single orb must
            // carry in full.
            steve.setLevel(5);
            test.server.kill(steve, DamageCause.FALL, null);
            // The drop follows the failed save, so the test waits for the orb before looking at
            // the ground.
            test.await(() -> !steve.getWorld().getEntitiesByClass(ExperienceOrb.class).isEmpty());
            assertEquals(List.of(Material.DIAMOND), dropped(steve.getWorld()));
            assertEquals(55, steve.getWorld().getEntitiesByClass(ExperienceOrb.class).iterator().next().getExperience());
        }
    }

    @Test
    void deathsWithNothingToKeepMakeNoGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            test.tick(20);
            test.server.kill(steve, DamageCause.FALL, null);
            // With an empty inventory, no grave is made and the player is only told that nothing
            // was carried.
            test.await(() -> said(steve).contains("No llevabas nada"));

            Grave grave = death(test, steve);
            test.server.respawn(steve);
            test.await(() -> steve.getInventory().getItem(0) != null);
            // Whatever reaches slot 0 after the respawn is not kept by this death: it vanishes, no
            // second grave appears, and nothing lies on the ground.
            test.server.kill(steve, DamageCause.FALL, null);
            test.tick(20);
            assertNull(steve.getInventory().getItem(0));
            assertEquals(List.of(grave), List.copyOf(test.plugin.getGraveService().getAllActiveGraves()));
            assertEquals(List.of(), dropped(steve.getWorld()));
        }
    }
}
