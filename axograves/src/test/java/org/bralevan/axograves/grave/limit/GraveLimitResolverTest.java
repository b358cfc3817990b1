/*
 * Checks how GraveLimitResolver turns a player's permissions into a grave limit. Unlimited and
 * admin nodes give -1, otherwise the largest granted numeric axograves.limit node wins, and with
 * none granted the configured grave.limit of 4 applies. One server and resolver serve every test,
 * so each test joins its player under its own name.
 */
package org.bralevan.axograves.grave.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bralevan.axograves.support.TestServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GraveLimitResolverTest {
    static TestServer test;
    static GraveLimitResolver resolver;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        // The configured fallback of 4 that the tests expect when no numeric node is granted.
        test.plugin.getConfig().set("grave.limit", 4);
        resolver = test.plugin.getGraveLimitResolver();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * Grants each listed node as true; any node not listed stays at the server default.
     */
    static Player player(String name, String... granted) {
        Player player = test.server.join(name, false);
        for (String node : granted) {
            player.setPermission(node, true);
        }
        return player;
    }

    @Test
    void unlimitedGrantsBeatNumericOnes() {
        assertEquals(-1, resolver.resolveLimit(player("Unlimited", "axograves.limit.unlimited", "axograves.limit.3")));
        assertEquals(-1, resolver.resolveLimit(player("Admin", "axograves.admin", "axograves.limit.3")));
    }

    @Test
    void theHighestGrantedNumberWins() {
        Player player = player("Grants", "axograves.limit.2", "axograves.limit.5", "axograves.limit.many");
        // The 9 is set false and "many" is not a number, so of the granted 2 and 5 the result is
        // 5.
        player.setPermission("axograves.limit.9", false);
        assertEquals(5, resolver.resolveLimit(player));
    }

    @Test
    void withoutAGrantTheConfiguredLimitApplies() {
        assertEquals(4, resolver.resolveLimit(player("Plain")));
    }

    @Test
    void aGrantOfZeroOverridesTheConfiguredLimit() {
        // A granted 0 is still a grant, so it yields 0 instead of falling back to the configured
        // 4.
        assertEquals(0, resolver.resolveLimit(player("Zero", "axograves.limit.0")));
    }
}
