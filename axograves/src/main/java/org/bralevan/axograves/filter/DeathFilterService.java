/*
 * Decides from the plugin configuration which death causes and which items are excluded. reload
 * reads a list of cause names and a set of item rules into two in-memory collections, clearing
 * them first so that a reload replaces rather than adds; the constructor calls it once.
 * isDeathCauseBlacklisted compares a cause's enum name against the stored names, and
 * isItemBlacklisted tests an item against each rule in turn. Item rules may be written either as a
 * keyed section or as a list of maps.
 */
package org.bralevan.axograves.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.config.ConfigManager;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DeathFilterService {

    private final ConfigManager configManager;
    
    /**
     * All of a rule's set fields must match, and a null or blank field is ignored, so a rule with
     * every field blank matches any non-empty item. Name and lore checks are case-insensitive
     * substring tests on the plain text, with formatting stripped.
     */
    public record BlacklistedItemRule(String materialName, String nameContains, String loreContains) {
        public boolean matches(ItemStack item) {
            if (item == null || item.isEmpty()) {
                return false;
            }

            // Match material if set
            if (materialName != null && !materialName.isBlank()) {
                // Compared against the enum name ignoring case, so diamond_sword and DIAMOND_SWORD
                // in the config both match.
                if (!item.getType().name().equalsIgnoreCase(materialName)) {
                    return false;
                }
            }

            // Match name contains if set
            if (nameContains != null && !nameContains.isBlank()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null) {
                    return false;
                }
                String target = nameContains.toLowerCase(Locale.ROOT);
                // An item with no custom display name counts as having an empty name, so a
                // non-blank target never matches it.
                String plainName = "";
                Component displayComp = meta.displayName();
                if (displayComp != null) {
                    plainName = PlainTextComponentSerializer.plainText().serialize(displayComp).toLowerCase(Locale.ROOT);
                }
                if (!plainName.contains(target)) {
                    return false;
                }
            }

            // Match lore contains if set
            if (loreContains != null && !loreContains.isBlank()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null) {
                    return false;
                }
                String target = loreContains.toLowerCase(Locale.ROOT);
                // One matching lore line is enough; an item with no lore never matches.
                List<Component> lore = meta.lore();
                boolean loreMatched = false;
                if (lore != null) {
                    for (Component line : lore) {
                        String plainLine = PlainTextComponentSerializer.plainText().serialize(line).toLowerCase(Locale.ROOT);
                        if (plainLine.contains(target)) {
                            loreMatched = true;
                            break;
                        }
                    }
                }
                if (!loreMatched) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Stored trimmed and upper-cased so they compare directly with enum names.
     */
    private final Set<String> blacklistedCauses = new HashSet<>();
    /**
     * Kept in config order; the first rule that matches decides.
     */
    private final List<BlacklistedItemRule> blacklistedItems = new ArrayList<>();

    public DeathFilterService(ConfigManager configManager) {
        this.configManager = configManager;
        reload();
    }

    public void reload() {
        blacklistedCauses.clear();
        blacklistedItems.clear();

        // A config entry such as " fall " is stored as FALL, and blank entries are dropped.
        List<String> causes = configManager.getConfig().getStringList("blacklisted-death-causes");
        for (String cause : causes) {
            if (cause != null && !cause.isBlank()) {
                blacklistedCauses.add(cause.trim().toUpperCase(Locale.ROOT));
            }
        }

        // getConfigurationSection returns null when the path is a list or absent, which routes to
        // the list form below; an absent key then yields an empty map list and no rules.
        ConfigurationSection section = configManager.getConfig().getConfigurationSection("blacklisted-items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Entries that are not subsections are skipped.
                if (section.isConfigurationSection(key)) {
                    ConfigurationSection itemSec = section.getConfigurationSection(key);
                    if (itemSec != null) {
                        String mat = itemSec.getString("material");
                        String name = itemSec.getString("name-contains");
                        String lore = itemSec.getString("lore-contains");
                        blacklistedItems.add(new BlacklistedItemRule(mat, name, lore));
                    }
                }
            }
        } else {
            // List-based format
            List<Map<?, ?>> list = configManager.getConfig().getMapList("blacklisted-items");
            for (Map<?, ?> map : list) {
                // Values are converted with toString, so a non-string YAML value still becomes a
                // text.
                String mat = map.get("material") != null ? map.get("material").toString() : null;
                String name = map.get("name-contains") != null ? map.get("name-contains").toString() : null;
                String lore = map.get("lore-contains") != null ? map.get("lore-contains").toString() : null;
                blacklistedItems.add(new BlacklistedItemRule(mat, name, lore));
            }
        }
    }

    public boolean isDeathCauseBlacklisted(EntityDamageEvent.DamageCause cause) {
        if (cause == null) {
            return false;
        }
        return blacklistedCauses.contains(cause.name().toUpperCase(Locale.ROOT));
    }
    
    /**
     * One matching rule is enough; with no rules loaded, nothing is blacklisted.
     */
    public boolean isItemBlacklisted(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return false;
        }
        
        for (BlacklistedItemRule rule : blacklistedItems) {
            if (rule.matches(item)) {
                return true;
            }
        }
        
        return false;
    }
}
