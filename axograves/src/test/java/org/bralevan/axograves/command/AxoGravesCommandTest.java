/*
 * Sends /ag lines through the server's command map and compares the first reply, as plain text,
 * with the default messages. Together the tests fix the order of the checks: unknown subcommand
 * first, then player-only, then permission. One server is shared by every test through the
 * BeforeAll and AfterAll hooks. Sender records what it is sent, so a non-player reply can be read
 * the same way as a player's.
 */
package org.bralevan.axograves.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AxoGravesCommandTest {
    /**
     * The expected texts are the default Spanish messages, prefix included.
     */
    static final String UNKNOWN = "AxoGraves » Subcomando desconocido. Usa /ag help.";
    static final String ONLY_PLAYERS = "AxoGraves » Este comando solo puede usarlo un jugador.";
    static final String NO_PERMISSION = "AxoGraves » No tienes permiso para hacer esto.";
    static final String HELP = "AxoGraves - Comandos";
    static TestServer test;

    /** A sender that is not a player and holds no permission, such as a command block. */
    static final class Sender implements CommandSender {
        /**
         * Every component sent is kept, so first can read the earliest reply.
         */
        final List<Component> messages = new ArrayList<>();

        public String getName() {
            return "Block";
        }

        public boolean isOp() {
            return false;
        }

        public boolean hasPermission(String name) {
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            messages.add(message);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Clearing first makes index 0 the reply to this line. If the command sends nothing, get(0)
     * throws.
     */
    static String first(CommandSender sender, List<Component> messages, String line) {
        messages.clear();
        test.server.getCommandMap().dispatch(sender, line);
        return PlainTextComponentSerializer.plainText().serialize(messages.get(0));
    }

    static String run(Sender sender, String line) {
        return first(sender, sender.messages, line);
    }

    static String run(Player player, String line) {
        return first(player, player.getReceivedMessages(), line);
    }

    @Test
    void anUnknownNameIsReportedBeforeAnyOtherCheck() {
        // Sender is neither a player nor granted anything, yet the unknown message wins, so the
        // name is checked before any other rule.
        assertEquals(UNKNOWN, run(new Sender(), "ag nope"));
    }

    @Test
    void thePlayerOnlyCheckComesBeforeThePermissionCheck() {
        // The sender fails both the player and the permission check, and the player-only message
        // wins.
        assertEquals(ONLY_PLAYERS, run(new Sender(), "ag inspect"));
    }

    @Test
    void aMissingSubcommandPermissionIsRefused() {
        assertEquals(NO_PERMISSION, run(test.server.join("Plain", false), "ag purge"));
    }

    @Test
    void anAdminPassesEverySubcommandsOwnNode() {
        Player admin = test.server.join("Admin", false);
        // axograves.admin is granted while axograves.admin.remove is denied. The usage reply still
        // comes through, so the admin node alone lets the command through.
        admin.setPermission("axograves.admin", true);
        admin.setPermission("axograves.admin.remove", false);
        assertEquals("Uso: /ag remove <id>", run(admin, "ag remove"));
    }

    @Test
    void subcommandNamesIgnoreCase() {
        // HELP in capitals still reaches the help subcommand.
        assertEquals(HELP, run(new Sender(), "ag HELP"));
    }

    @Test
    void withoutArgumentsAPlayerGetsTheListAndOtherSendersTheHelp() {
        Player player = test.server.join("Lister", false);
        test.server.getCommandMap().dispatch(player, "ag");
        // With no arguments a player gets an inventory titled "Tus Tumbas Activas" instead of a
        // chat reply.
        assertEquals("Tus Tumbas Activas",
                PlainTextComponentSerializer.plainText().serialize(player.getOpenInventory().getTopInventory().title()));
        assertEquals(HELP, run(new Sender(), "ag"));
    }
}
