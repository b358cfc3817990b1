/*
 * Checks a grave once it stands: the events and claim menu on a right-click, and taking items one
 * at a time or all at once. It also covers resistance to breaking and explosions, timed expiry,
 * particles for nearby players, the hologram across a chunk reload, and closing the menu on quit.
 * Each case starts a test server, creates a grave with Play.death and asserts on menus, messages,
 * blocks, holograms and the stored row.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.holograms;
import static org.bralevan.axograves.support.Play.listen;
import static org.bralevan.axograves.support.Play.menu;
import static org.bralevan.axograves.support.Play.said;
import static org.bralevan.axograves.support.Play.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bralevan.axograves.api.event.GraveExpireEvent;
import org.bralevan.axograves.api.event.GraveInteractEvent;
import org.bralevan.axograves.api.event.GraveOpenEvent;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.menu.GraveClaimMenu;
import org.bralevan.axograves.support.Play;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** A grave once it stands. */
class GraveJobTest {

    @Test
    void rightClickingTheGraveFiresTheEventsAndOpensTheClaimMenuWithTheItemsInTheirSlots() throws Exception {
        try (TestServer test = TestServer.start()) {
            List<Event> events = new ArrayList<>();
            listen(test, new Listener() {
                @EventHandler
                public void interact(GraveInteractEvent event) {
                    events.add(event);
                }

                @EventHandler
                public void open(GraveOpenEvent event) {
                    events.add(event);
                }
            });
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            // A plain right-click, not sneaking, opens the claim menu rather than claiming.
            test.server.interact(steve, true, grave.getLocation().getBlock());
            Inventory menu = steve.getOpenInventory().getTopInventory();
            assertEquals("Tumba de Steve", menu(steve));
            // Menu slots mirror inventory slots, so the diamonds sit at 5 and the helmet at 39;
            // the experience bottle takes slot 48.
            assertEquals(Material.DIAMOND, menu.getItem(5).getType());
            assertEquals(Material.IRON_HELMET, menu.getItem(39).getType());
            assertEquals(Material.EXPERIENCE_BOTTLE, menu.getItem(48).getType());
            // GraveInteractEvent must fire before GraveOpenEvent.
            assertInstanceOf(GraveInteractEvent.class, events.get(0));
            assertInstanceOf(GraveOpenEvent.class, events.get(1));
        }
    }

    @Test
    void inTheClaimMenuAClickTakesOneItemAndTheStarTakesTheRestBackToItsSlots() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            Block head = grave.getLocation().getBlock();
            test.server.interact(steve, true, head);
            // Taking one item puts it in the player's first free slot, 0, not its original slot 5,
            // and clears that slot of the menu.
            test.server.click(steve, 5, ClickType.LEFT);
            test.await(() -> steve.getInventory().getItem(0) != null);
            assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());
            assertNull(steve.getOpenInventory().getTopInventory().getItem(5));

            // Slot 49 takes the rest: the helmet goes back to the helmet slot, and 55 points
            // restore level 5, since 7+9+11+13+15 = 55 on the ExpUtils curve leaves no progress.
            test.server.click(steve, 49, ClickType.LEFT);
            test.await(() -> said(steve).endsWith("Recuperaste todo de tu tumba y 55 EXP."));
            assertEquals(Material.IRON_HELMET, steve.getInventory().getHelmet().getType());
            assertEquals(5, steve.getLevel());
            assertEquals(Material.AIR, head.getType());
            assertEquals(List.of(), holograms(steve.getWorld()));
            // A claimed grave is gone from the world and from the active graves, but it is kept in
            // storage as CLAIMED.
            assertEquals(GraveState.CLAIMED, stored(test, grave).getState());
            assertTrue(test.plugin.getGraveService().getActiveGrave(grave.getId()).isEmpty());
        }
    }

    @Test
    void aGraveCannotBeBrokenAndExplosionsLeaveItStanding() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Block head = death(test, steve).getLocation().getBlock();
            World world = head.getWorld();
            Player alex = test.server.join("Alex", false);
            // breakBlock returns false when the break is refused, and the player is told why.
            assertFalse(test.server.breakBlock(alex, head));
            assertTrue(said(alex).endsWith("Las tumbas no se pueden romper."));
            // Two blasts go off next to the head; the air at 1, 63, 0 shows they destroyed terrain
            // while the head survived.
            test.server.explode(new Location(world, 1, 64, 0), false);
            test.server.explode(new Location(world, 0, 63, 1), true);
            assertEquals(Material.PLAYER_HEAD, head.getType());
            assertEquals(Material.AIR, world.getBlockAt(1, 63, 0).getType());
        }
    }

    @Test
    void aGraveExpiresWhenDueDroppingItsItemsAndLeavingNoMarker() throws Exception {
        try (TestServer test = TestServer.start()) {
            List<GraveExpireEvent> expiries = new ArrayList<>();
            listen(test, new Listener() {
                @EventHandler
                public void expire(GraveExpireEvent event) {
                    expiries.add(event);
                }
            });
            // Shortening expiry to one second lets the test wait for the timeout.
            Play.config(test, "expiration-time: 3600", "expiration-time: 1");
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            World world = steve.getWorld();
            test.await(() -> grave.getLocation().getBlock().getType() == Material.AIR);
            assertEquals(GraveExpireEvent.ExpireReason.TIMEOUT, expiries.get(0).getReason());
            assertEquals(GraveState.EXPIRED, stored(test, grave).getState());
            assertEquals(List.of(), holograms(world));
            // On expiry the items are dropped as entities, diamonds then helmet, and the row is
            // kept as EXPIRED.
            assertEquals(List.of(Material.DIAMOND, Material.IRON_HELMET),
                    world.getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getType()).toList());
        }
    }

    @Test
    void playersNearAGraveSeeItsParticlesWithAnUrgentPulseAndItsOwnerAWelcome() throws Exception {
        try (TestServer test = TestServer.start()) {
            // With a 100-second expiry the test expects the urgent pulse, seen as FLAME x2,
            // alongside the soul fire flame.
            Play.config(test, "expiration-time: 3600", "expiration-time: 100");
            Player steve = test.server.join("Steve", false);
            Player alex = test.server.join("Alex", false);
            // Alex stands 100 blocks away and must see no particles at all.
            alex.teleport(new Location(alex.getWorld(), 100.5, 64, 0.5));
            death(test, steve);
            test.tick(40);
            List<String> seen = steve.takeParticles();
            assertTrue(seen.stream().anyMatch(particle -> particle.startsWith("SOUL_FIRE_FLAME x1")));
            assertTrue(seen.stream().anyMatch(particle -> particle.startsWith("FLAME x2")));
            assertTrue(seen.stream().anyMatch(particle -> particle.startsWith("HAPPY_VILLAGER x1")));
            assertEquals(List.of(), alex.takeParticles());
        }
    }

    @Test
    void aGraveHologramComesBackWithItsChunkWhileAStrayOneIsRemoved() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            death(test, steve);
            World world = steve.getWorld();
            TextDisplay stray = Play.strayHologram(new Location(world, 5, 65, 5));
            // Reloading chunk 0, 0 must remove the stray display and bring back the grave hologram
            // exactly once.
            world.unloadChunk(0, 0);
            world.loadChunk(0, 0);
            assertTrue(stray.isRemoved());
            assertEquals(1, holograms(world).size());
            assertTrue(holograms(world).get(0).startsWith("TUMBA DE Steve"));
        }
    }

    @Test
    void quittingClosesTheOpenGraveMenu() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            test.server.interact(steve, true, grave.getLocation().getBlock());
            assertInstanceOf(GraveClaimMenu.class, steve.getOpenInventory().getTopInventory().getHolder());
            List<Object> openAtQuit = new ArrayList<>();
            // This listener is registered after the menu opened and runs at MONITOR, so it sees
            // the state left by the other quit handlers.
            listen(test, new Listener() {
                @EventHandler(priority = EventPriority.MONITOR)
                public void quit(PlayerQuitEvent event) {
                    openAtQuit.add(event.getPlayer().getOpenInventory().getTopInventory().getHolder());
                }
            });
            test.server.quit(steve);
            // The top inventory's holder at quit is the player itself, meaning the claim menu was
            // already closed and the player's own view is on top.
            assertEquals(List.of(steve), openAtQuit);
        }
    }
}
