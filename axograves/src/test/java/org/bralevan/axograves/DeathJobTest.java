/*
 * Plays a death and checks what is left behind: a player head on the ground with a hologram, and a
 * stored grave that holds the items and experience. The pre-spawn and spawn events fire in that
 * order. After respawn, a recovery compass reports the distance to the grave, and a sneaking
 * right-click teleports the player next to it.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.holograms;
import static org.bralevan.axograves.support.Play.listen;
import static org.bralevan.axograves.support.Play.said;
import static org.bralevan.axograves.support.Play.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bralevan.axograves.api.event.GravePreSpawnEvent;
import org.bralevan.axograves.api.event.GraveSpawnEvent;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Skull;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.junit.jupiter.api.Test;

/** A death makes a grave, and the compass leads back to it. */
class DeathJobTest {

    @Test
    void deathInTheAirStoresItemsAndExperienceUnderAHeadOnTheGroundBelow() throws Exception {
        try (TestServer test = TestServer.start()) {
            List<Event> events = new ArrayList<>();
            listen(test, new Listener() {
                @EventHandler
                public void preSpawn(GravePreSpawnEvent event) {
                    events.add(event);
                }

                @EventHandler
                public void spawn(GraveSpawnEvent event) {
                    events.add(event);
                }
            });
            Player steve = test.server.join("Steve", false);
            World world = steve.getWorld();
            // Dying at y 70 above the ground places the head on the block below at 3, 64, 3, the
            // floored coordinates.
            steve.teleport(new Location(world, 3.5, 70, 3.5));
            steve.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 10));
            steve.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
            steve.setLevel(5);
            test.server.kill(steve, DamageCause.FALL, null);
            test.await(() -> events.size() == 2 && said(steve).contains("Steve, tu tumba está en world 3, 64, 3."));

            Block head = world.getBlockAt(3, 64, 3);
            assertEquals("Steve", ((Skull) head.getState()).getPlayerProfile().getName());
            Grave grave = test.plugin.getGraveService().getActiveGraveAt(head).orElseThrow();
            assertTrue(holograms(world).get(0).startsWith("TUMBA DE Steve\nMurió por: Caída\nDesaparece en: "));
            Grave row = stored(test, grave);
            // Items keep their inventory slots: 5 for the diamonds and 39 for the helmet.
            assertEquals(Map.of(5, Material.DIAMOND, 39, Material.IRON_HELMET), row.getItems().stream()
                    .collect(Collectors.toMap(GraveItem::getOriginalSlot, item -> item.getItemStack().getType())));
            // Level 5 with no progress is 55 points on the ExpUtils curve: 5*5 + 6*5 = 55.
            assertEquals(55, row.getStoredExperience());
            assertEquals(GraveState.ACTIVE, row.getState());
            // Everything went into the grave: the inventory is empty, the level is 0 and no item
            // entities were dropped.
            assertTrue(Arrays.stream(steve.getInventory().getContents()).allMatch(Objects::isNull));
            assertEquals(0, steve.getLevel());
            assertEquals(List.of(), world.getEntitiesByClass(Item.class));
            assertInstanceOf(GravePreSpawnEvent.class, events.get(0));
            assertInstanceOf(GraveSpawnEvent.class, events.get(1));
        }
    }

    @Test
    void afterRespawnTheCompassTellsTheDistanceAndSneakingTeleportsNextToTheGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            test.server.respawn(steve);
            test.await(() -> steve.getInventory().getItem(0) != null);
            ItemStack compass = steve.getInventory().getItem(0);
            assertEquals(Material.RECOVERY_COMPASS, compass.getType());
            // The compass points at the grave through its lodestone.
            assertEquals(grave.getLocation(), ((CompassMeta) compass.getItemMeta()).getLodestone());

            steve.teleport(new Location(steve.getWorld(), 10.5, 64, 0.5));
            // A right-click with no block, from 10.5, 64, 0.5, reports the distance to the grave
            // at 0, 64, 0, shown as 10 blocks.
            test.server.interact(steve, true, null);
            assertTrue(said(steve).endsWith("Tu tumba está a 10 bloques, en world 0, 64, 0."));
            // A left-click with the compass must come back cancelled.
            assertTrue(test.server.interact(steve, false, null).isCancelled());
            steve.setSneaking(true);
            // A sneaking right-click teleports the player to within three blocks, and the compass
            // stays unchanged in slot 0.
            test.server.interact(steve, true, null);
            test.await(() -> said(steve).endsWith("Teletransportado a tu tumba en world 0, 64, 0."));
            assertTrue(steve.getLocation().distanceSquared(grave.getLocation()) < 9);
            assertEquals(compass, steve.getInventory().getItem(0));
        }
    }
}
