/*
 * Starts a test server alongside one other plug-in per test (WorldGuard, AxoHologram or WorldEdit)
 * and checks how grave creation, the grave hologram and the respawn compass change with it. Each
 * test opens its TestServer in try-with-resources, so the server is closed even when an assertion
 * fails. The Play helpers drive a player death and read back the hologram texts in a world.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.holograms;
import static org.bralevan.axograves.support.Play.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.support.Play;
import org.bralevan.axograves.support.TestServer;
import org.bralevan.axohologram.api.AxoHologramProvider;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The other plug-ins AxoGraves works with, WorldGuard's flag among them. */
class IntegrationJobTest {

    @Test
    void aWorldGuardRegionDenyingCreateGraveLeavesTheDeathToDropItsItems() throws Exception {
        try (TestServer test = TestServer.start("WorldGuard")) {
            // The cast only holds if the registry has a "create-grave" StateFlag, which the test
            // expects the plug-in to register once WorldGuard is loaded.
            StateFlag flag = (StateFlag) WorldGuard.getInstance().getFlagRegistry().get("create-grave");
            // The region runs from -5 to 5 on x and z and from 0 to 100 on y, so it covers the
            // block at 0, 64, 0 that the test later expects to stay air.
            ProtectedRegion spawn = new ProtectedRegion("spawn", "world", -5, 0, -5, 5, 100, 5);
            spawn.setFlag(flag, StateFlag.State.DENY);
            WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(spawn);
            Player steve = test.server.join("Steve", false);
            World world = steve.getWorld();
            // Ten diamonds in slot 5 give one easy-to-spot drop.
            steve.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 10));
            test.server.kill(steve, DamageCause.FALL, null);
            // Five ticks give the death handling time to run before anything is read.
            test.tick(5);
            // With the flag denied there is no stored grave, no placed block, and the diamonds lie
            // on the ground as the only item entity.
            assertEquals(List.of(), test.plugin.getGraveService().getActiveGravesForPlayer(steve.getUniqueId()));
            assertEquals(Material.AIR, world.getBlockAt(0, 64, 0).getType());
            assertEquals(List.of(Material.DIAMOND),
                    world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getType()).toList());
        }
    }

    @Test
    void withAxoHologramTheGraveHologramIsOneOfItsHolograms() throws Exception {
        try (TestServer test = TestServer.start("AxoHologram")) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            // The test expects the hologram id to be the grave id with an "axograves-" prefix.
            String id = "axograves-" + grave.getId();
            assertTrue(AxoHologramProvider.get().getHologram(id).isPresent());
            assertTrue(holograms(steve.getWorld()).get(0).startsWith("TUMBA DE Steve\n"));
            // Copying the list keeps a handle on the display, so the test can check after removal
            // that this same entity was removed.
            List<TextDisplay> displays = List.copyOf(steve.getWorld().getEntitiesByClass(TextDisplay.class));
            assertEquals(1, displays.size());
            // The display lacks the grave_hologram key, so it was not built by the plug-in's own
            // tagged hologram.
            assertFalse(displays.get(0).getPersistentDataContainer().has(new NamespacedKey("axograves", "grave_hologram")));
            run(test, test.server.getConsoleSender(), "ag remove " + grave.getId());
            // Hologram removal is awaited rather than asserted at once, since it may finish on a
            // later tick.
            test.await(() -> AxoHologramProvider.get().getHologram(id).isEmpty());
            assertTrue(displays.get(0).isRemoved());
        }
    }

    @Test
    void withWorldEditTheGraveCompassIsARecoveryCompass() throws Exception {
        try (TestServer test = TestServer.start("WorldEdit")) {
            // The config is switched to COMPASS, yet the test expects a recovery compass, so with
            // WorldEdit present the configured material is overridden.
            Play.config(test, "material: RECOVERY_COMPASS", "material: COMPASS");
            Player steve = test.server.join("Steve", false);
            death(test, steve);
            test.server.respawn(steve);
            // The compass is given some time after respawn, so the test waits until slot 0 holds
            // an item.
            test.await(() -> steve.getInventory().getItem(0) != null);
            assertEquals(Material.RECOVERY_COMPASS, steve.getInventory().getItem(0).getType());
        }
    }
}
