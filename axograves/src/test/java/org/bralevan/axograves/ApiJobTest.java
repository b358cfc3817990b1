/*
 * Plays a death on a test server while another plug-in's listener rewrites the grave before it
 * spawns and cancels every claim. It then checks that each AxoGravesAPI lookup (by location,
 * block, id, owner and all active graves) returns the same moved grave.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.listen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bralevan.axograves.api.AxoGravesAPI;
import org.bralevan.axograves.api.event.GraveClaimEvent;
import org.bralevan.axograves.api.event.GravePreSpawnEvent;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** What other plug-ins get. */
class ApiJobTest {

    @Test
    void anotherPluginMovesAndEditsAGraveFindsItThroughTheApiAndStopsItsClaim() throws Exception {
        try (TestServer test = TestServer.start()) {
            listen(test, new Listener() {
                @EventHandler
                public void preSpawn(GravePreSpawnEvent event) {
                    // Shifts the grave four blocks along x, so the lookups below expect it at 4,
                    // 64, 0.
                    event.setLocation(event.getLocation().clone().add(4, 0, 0));
                    // The list is indexed by inventory slot, so clearing index 39 drops the helmet
                    // from the grave, and the bread appended after the last slot is stored with
                    // slot 41, as the map below expects.
                    event.getItems().set(39, null);
                    event.getItems().add(new ItemStack(Material.BREAD));
                }

                @EventHandler
                public void claim(GraveClaimEvent event) {
                    // Cancelling the claim must leave the grave standing when the sneaking
                    // right-click below tries to take it.
                    event.setCancelled(true);
                }
            });
            Player steve = test.server.join("Steve", false);
            World world = steve.getWorld();
            steve.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 10));
            steve.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
            test.server.kill(steve, DamageCause.FALL, null);
            AxoGravesAPI api = AxoGravesAPI.get();
            Location moved = new Location(world, 4, 64, 0);
            test.await(() -> api.getGraveAt(moved).isPresent());
            Grave grave = api.getGraveAt(moved).get();
            assertEquals(grave, api.getGraveAt(world.getBlockAt(4, 64, 0)).orElseThrow());
            assertEquals(grave, api.getGrave(grave.getId()).orElseThrow());
            assertEquals(List.of(grave), api.getActiveGraves(steve.getUniqueId()));
            // The result is copied into a list, so only its contents, one grave, are compared.
            assertEquals(List.of(grave), List.copyOf(api.getAllActiveGraves()));
            assertEquals(Map.of(5, Material.DIAMOND, 41, Material.BREAD), grave.getItems().stream()
                    .collect(Collectors.toMap(GraveItem::getOriginalSlot, item -> item.getItemStack().getType())));

            // A sneaking right-click on the grave attempts the claim that the listener cancels.
            // The grave must still exist, and slot 5 stays empty because the diamonds were not
            // given back.
            steve.setSneaking(true);
            test.server.interact(steve, true, world.getBlockAt(4, 64, 0));
            test.tick(5);
            assertTrue(api.getGrave(grave.getId()).isPresent());
            assertNull(steve.getInventory().getItem(5));
        }
    }
}
