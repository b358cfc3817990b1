/*
 * Loads a small message section into the plug-in's language config and checks how MessageService
 * fills placeholders, adds the prefix, turns lists into lines and reports a missing key.
 */
package org.bralevan.axograves.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageServiceTest {
    static TestServer test;
    static MessageService messages;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        // The loaded text replaces the language content for this server. The <red> tags disappear
        // in the plain-text output the tests compare.
        test.plugin.getConfigManager().getLangConfig().loadFromString(
                "t:\n  one: '<red>Hi {player}{gone} {unknown}'\n  list: ['<red>A {player}', 'B']\n");
        messages = test.plugin.getMessageService();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static Map<String, String> steve() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", "Steve");
        // A null value for gone should come out as empty text.
        placeholders.put("gone", null);
        return placeholders;
    }

    @Test
    void placeholdersAreReplacedWithNullAsEmptyAndThePrefixLeads() {
        // The known placeholder is filled, gone becomes nothing, {unknown} is left as written, and
        // "AxoGraves » " goes in front.
        assertEquals("AxoGraves » Hi Steve {unknown}", plain(messages.getComponent("t.one", steve())));
    }

    @Test
    void theNoPrefixVariantSendsOnlyTheMessage() {
        Player player = test.server.join("Steve", false);
        messages.sendMessageNoPrefix(player, "t.one", steve());
        assertEquals("Hi Steve {unknown}", plain(player.getReceivedMessages().get(0)));
    }

    @Test
    void listsBecomeLinesWithPlaceholdersAndNoPrefix() {
        // The true flag makes the list one line per entry, placeholders filled, with no prefix.
        assertEquals("A Steve\nB", plain(messages.getComponent("t.list", steve(), true)));
    }

    @Test
    void aMissingKeyShowsItsPath() {
        // A missing key gives a message naming the key's path, with the prefix.
        assertEquals("AxoGraves » Missing message: t.none", plain(messages.getComponent("t.none")));
    }
}
