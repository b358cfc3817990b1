/*
 * Loads blacklist settings into the plug-in config and checks what DeathFilterService then
 * refuses: death causes, and items by material, name or lore. The item rules come in a
 * section-of-sections shape and a list shape. Every test reloads the service after changing the
 * config, since its rules are read on reload.
 */
package org.bralevan.axograves.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bralevan.axograves.support.TestServer;
import org.bralevan.axograves.util.ColorUtil;
import org.bukkit.Material;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeathFilterServiceTest {
    static TestServer test;
    static DeathFilterService filter;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start();
        filter = test.plugin.getDeathFilterService();
    }

    @AfterAll
    static void stop() {
        test.close();
    }

    /**
     * loadFromString replaces the config's content, and reload makes the service read the new
     * rules; without it the old rules would still apply.
     */
    static void config(String yaml) throws Exception {
        test.plugin.getConfig().loadFromString(yaml);
        filter.reload();
    }

    static ItemStack item(Material type, String name, String... lore) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        // No name or no lore leaves that part unset instead of empty. ColorUtil.parse reads both
        // tag and & colour styles, as the later tests rely on.
        meta.displayName(name == null ? null : ColorUtil.parse(name));
        meta.lore(lore.length == 0 ? null : List.of(lore).stream().map(ColorUtil::parse).toList());
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void causesAreTrimmedAndUpperCased() throws Exception {
        // " fall " still matches FALL, so spaces are trimmed and case raised. VOID stays allowed.
        config("blacklisted-death-causes: [' fall ']");
        assertTrue(filter.isDeathCauseBlacklisted(DamageCause.FALL));
        assertFalse(filter.isDeathCauseBlacklisted(DamageCause.VOID));
    }

    @Test
    void theSectionShapeMatchesMaterialIgnoringCaseAndSkipsPlainKeys() throws Exception {
        // Under the cursed key, a lower-case material matches DIAMOND_SWORD. The note key holds
        // plain text, not a section, and is skipped.
        config("blacklisted-items:\n  cursed:\n    material: diamond_sword\n  note: text\n");
        assertTrue(filter.isItemBlacklisted(item(Material.DIAMOND_SWORD, null)));
        assertFalse(filter.isItemBlacklisted(item(Material.IRON_SWORD, null)));
    }

    @Test
    void theListShapeMatchesTheNameAsLowerCasePlainText() throws Exception {
        // CURSED matches "A Cursed stick" once the colour tag is stripped, so the name is compared
        // as plain text ignoring case.
        config("blacklisted-items:\n  - name-contains: CURSED\n");
        assertTrue(filter.isItemBlacklisted(item(Material.STICK, "<red>A Cursed</red> stick")));
        assertFalse(filter.isItemBlacklisted(item(Material.STICK, null)));
    }

    @Test
    void anyLoreLineCanMatch() throws Exception {
        config("blacklisted-items:\n  - lore-contains: soulbound\n");
        assertTrue(filter.isItemBlacklisted(item(Material.STICK, null, "Old", "&7Soulbound")));
        // A name alone reading Soulbound does not match a lore rule; only lore lines are checked.
        assertFalse(filter.isItemBlacklisted(item(Material.STICK, "Soulbound")));
    }

    @Test
    void everyGivenFieldMustMatch() throws Exception {
        // With material and name both given, an item must match both; one match is not enough.
        config("blacklisted-items:\n  - material: DIAMOND_SWORD\n    name-contains: cursed\n");
        assertTrue(filter.isItemBlacklisted(item(Material.DIAMOND_SWORD, "Cursed")));
        assertFalse(filter.isItemBlacklisted(item(Material.DIAMOND_SWORD, "Blessed")));
        assertFalse(filter.isItemBlacklisted(item(Material.IRON_SWORD, "Cursed")));
    }

    @Test
    void reloadForgetsRulesRemovedFromTheConfig() throws Exception {
        // The second load empties both lists, and neither VOID nor a stick is refused afterwards.
        config("blacklisted-death-causes: [VOID]\nblacklisted-items:\n  - material: STICK\n");
        config("blacklisted-death-causes: []\nblacklisted-items: []\n");
        assertFalse(filter.isDeathCauseBlacklisted(DamageCause.VOID));
        assertFalse(filter.isItemBlacklisted(item(Material.STICK, null)));
    }
}
