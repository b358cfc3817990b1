/*
 * Drives each /ag subcommand and the /graves alias on a test server as a plain player, an admin
 * and the console. It checks the menus opened, the lines said or logged, and what remains in the
 * world and in storage. Most cases first create a grave with Play.death, then run the command and
 * assert on the result. Console replies are read from test.output(), where each line carries a
 * "[console] " prefix.
 */
package org.bralevan.axograves;

import static org.bralevan.axograves.support.Play.death;
import static org.bralevan.axograves.support.Play.holograms;
import static org.bralevan.axograves.support.Play.menu;
import static org.bralevan.axograves.support.Play.run;
import static org.bralevan.axograves.support.Play.said;
import static org.bralevan.axograves.support.Play.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.support.Play;
import org.bralevan.axograves.support.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** The commands. */
class CommandJobTest {

    /**
     * Messages name a grave by the first eight characters of its UUID string, so the expected
     * texts are built the same way.
     */
    private static String id8(Grave grave) {
        return grave.getId().toString().substring(0, 8);
    }

    @Test
    void agAloneOpensTheGraveListForAPlayerAndHelpForTheConsole() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            death(test, steve);
            run(test, steve, "ag");
            assertEquals("Tus Tumbas Activas", menu(steve));
            // Slot 9 of the list menu holds the grave entry as a player head; the click tests
            // below use the same slot.
            assertEquals(Material.PLAYER_HEAD, steve.getOpenInventory().getTopInventory().getItem(9).getType());
            run(test, test.server.getConsoleSender(), "ag");
            assertTrue(test.output().contains("[console] AxoGraves - Comandos"));
        }
    }

    @Test
    void helpListsOnlyTheSubCommandsThePlayerMayUse() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            run(test, steve, "ag help");
            String help = said(steve);
            // A player without admin rights sees help, info and list, and none of tp, purge or
            // reload.
            assertTrue(help.startsWith("AxoGraves - Comandos\n/ag help - Muestra la lista de comandos disponibles."));
            assertTrue(help.contains("\n/ag info - ") && help.contains("\n/ag list [jugador] - "));
            assertFalse(help.contains("/ag tp") || help.contains("/ag purge") || help.contains("/ag reload"));
        }
    }

    @Test
    void infoCountsActiveAndStoredGraves() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave claimed = death(test, steve);
            // Moving five blocks keeps the second grave off the first one's block. Once the first
            // is claimed, one grave is active but both are still stored, so a claimed grave stays
            // in storage.
            steve.teleport(new Location(steve.getWorld(), 5.5, 64, 0.5));
            death(test, steve);
            steve.setSneaking(true);
            test.server.interact(steve, true, claimed.getLocation().getBlock());
            test.await(() -> test.plugin.getGraveService().getActiveGrave(claimed.getId()).isEmpty());
            run(test, test.server.getConsoleSender(), "ag info");
            test.await(() -> test.output().contains("Tumbas guardadas"));
            for (String line : List.of("Versión: 1.0.0", "Tumbas activas: 1", "Tumbas guardadas: 2")) {
                assertTrue(test.output().contains("[console] " + line + "\n"), line);
            }
        }
    }

    @Test
    void theListMenuTeleportsOnRightClickAndOpensInspectionForAnAdmin() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            steve.teleport(new Location(steve.getWorld(), 40.5, 64, 0.5));
            run(test, steve, "graves");
            assertEquals("Tus Tumbas Activas", menu(steve));
            // Right-clicking the entry teleports the owner; a squared distance under 9 means
            // within three blocks of the grave.
            test.server.click(steve, 9, ClickType.RIGHT);
            assertTrue(said(steve).endsWith("¡Teletransportado con éxito a tu tumba!"));
            assertTrue(steve.getLocation().distanceSquared(grave.getLocation()) < 9);

            Player admin = test.server.join("Admin", true);
            run(test, admin, "ag list Steve");
            assertEquals("Tumbas de Steve", menu(admin));
            // For an admin viewing another player's list, a left-click opens the inspection menu
            // instead.
            test.server.click(admin, 9, ClickType.LEFT);
            assertEquals("[Admin] Inspección: Steve", menu(admin));
        }
    }

    @Test
    void tpTakesAnAdminToTheGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            steve.teleport(new Location(steve.getWorld(), 7.5, 64, -3.5));
            Grave grave = death(test, steve);
            Player admin = test.server.join("Admin", true);
            run(test, admin, "ag tp " + grave.getId());
            // Location.equals also compares yaw and pitch, so the admin must land exactly on the
            // death position.
            assertEquals(new Location(steve.getWorld(), 7.5, 64, -3.5), admin.getLocation());
            assertTrue(said(admin).endsWith("Teletransportado a la tumba " + id8(grave) + " de Steve."));
        }
    }

    @Test
    void inspectLetsAnAdminTakeAnItemAndDeleteTheGrave() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            Player admin = test.server.join("Admin", true);
            run(test, admin, "ag inspect " + grave.getId());
            assertEquals("[Admin] Inspección: Steve", menu(admin));
            assertTrue(said(admin).endsWith("Inspeccionando la tumba " + id8(grave) + " de Steve."));
            // Slot 5 holds the diamonds at their original slot; taking them puts them in the
            // admin's first slot, 0.
            test.server.click(admin, 5, ClickType.LEFT);
            test.await(() -> admin.getInventory().getItem(0) != null);
            assertEquals(Material.DIAMOND, admin.getInventory().getItem(0).getType());

            // Slot 51 deletes the grave: the head becomes air and the holograms go. Unlike a
            // claim, the stored row is gone too, so stored returns null.
            test.server.click(admin, 51, ClickType.LEFT);
            test.await(() -> grave.getLocation().getBlock().getType() == Material.AIR && holograms(steve.getWorld()).isEmpty());
            assertNull(stored(test, grave));
        }
    }

    @Test
    void removeDeletesTheGraveWithItsMarkerAndHologram() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            run(test, test.server.getConsoleSender(), "ag remove " + grave.getId());
            String done = "[console] AxoGraves » Tumba " + id8(grave) + " de Steve eliminada.";
            // The test waits for both the air block and the console line before checking storage
            // and holograms.
            test.await(() -> grave.getLocation().getBlock().getType() == Material.AIR && test.output().contains(done));
            assertNull(stored(test, grave));
            assertEquals(List.of(), holograms(steve.getWorld()));
            assertTrue(test.plugin.getGraveService().getActiveGrave(grave.getId()).isEmpty());
        }
    }

    @Test
    void purgeDeletesFinishedGravesAndStrayHolograms() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            steve.setSneaking(true);
            test.server.interact(steve, true, grave.getLocation().getBlock());
            // 55 points equal level 5 on the ExpUtils curve, 5*5 + 6*5. The claimed grave is the
            // only finished one, so purge counts 1 grave and, with the stray display, 1 hologram,
            // leaving the repository empty.
            test.await(() -> said(steve).endsWith("Recuperaste todo de tu tumba y 55 EXP."));
            TextDisplay stray = Play.strayHologram(new Location(steve.getWorld(), 9, 65, 9));
            run(test, test.server.getConsoleSender(), "ag purge");
            test.await(() -> test.output().contains("Se purgaron"));
            assertTrue(test.output().contains("[console] Se eliminaron 1 hologramas huérfanos del mundo."));
            assertTrue(test.output().contains("[console] AxoGraves » Se purgaron 1 tumbas."));
            assertTrue(stray.isRemoved());
            assertEquals(List.of(), test.plugin.getGraveRepository().findAll().join());
        }
    }

    @Test
    void reloadRereadsTheConfigAndLanguageAndRedrawsTheHolograms() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            death(test, steve);
            // After the change the hologram shows the new title and an English cause name, while
            // the "Murió por" label is unchanged. The reload confirmation is logged in English.
            Play.config(test, "TUMBA DE {player}", "RIP {player}", "language: es_ES", "language: en_US");
            assertTrue(holograms(steve.getWorld()).get(0).startsWith("RIP Steve\nMurió por: Fall\n"));
            assertTrue(test.output().contains("[console] AxoGraves » Configuration reloaded."));
        }
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        try (TestServer test = TestServer.start()) {
            Player steve = test.server.join("Steve", false);
            Grave grave = death(test, steve);
            Player admin = test.server.join("Admin", true);
            CommandMap commands = test.server.getCommandMap();
            // A plain player is offered only help, info and list, and "ag t" matches only tp for
            // an admin. Inspect suggests active grave ids, while list and the graves alias suggest
            // online names for an admin but nothing for a plain player.
            assertEquals(List.of("help", "info", "list"), commands.tabComplete(steve, "ag "));
            assertEquals(List.of("tp"), commands.tabComplete(admin, "ag t"));
            assertEquals(List.of(grave.getId().toString()), commands.tabComplete(admin, "ag inspect "));
            assertEquals(Set.of("Steve", "Admin"), Set.copyOf(commands.tabComplete(admin, "ag list ")));
            assertEquals(Set.of("Steve", "Admin"), Set.copyOf(commands.tabComplete(admin, "graves ")));
            assertEquals(List.of(), commands.tabComplete(steve, "graves "));
        }
    }

    @Test
    void wrongInputIsAnswered() throws Exception {
        try (TestServer test = TestServer.start()) {
            CommandSender console = test.server.getConsoleSender();
            Player steve = test.server.join("Steve", false);
            Player admin = test.server.join("Admin", true);
            run(test, console, "ag nope");
            // An unknown word gets the help hint, and inspect from the console is refused as
            // player-only.
            run(test, console, "ag inspect");
            assertTrue(test.output().contains("[console] AxoGraves » Subcomando desconocido. Usa /ag help."));
            assertTrue(test.output().contains("[console] AxoGraves » Este comando solo puede usarlo un jugador."));
            run(test, steve, "ag purge");
            assertTrue(said(steve).endsWith("No tienes permiso para hacer esto."));
            run(test, admin, "ag remove");
            run(test, admin, "ag tp 1234");
            // said joins messages with newlines, so this checks the usage line for remove without
            // an id, followed by the not-found reply for an id that matches no grave.
            assertTrue(said(admin).endsWith("Uso: /ag remove <id>\nAxoGraves » No se encontró esa tumba."));
        }
    }
}
