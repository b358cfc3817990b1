/*
 * Builds, hands out, finds and removes compass items tied to one grave, marking each with two
 * persistent-data entries: a flag byte and the grave UUID as a string. createGraveCompass takes
 * material, glint, name and lore from the main config, fills {player}, {world}, {x}, {y}, {z} and
 * {remaining_time} through MessageService.parseRaw, and points a CompassMeta at the grave.
 * giveGraveCompass first calls refreshExistingCompass, so a grave whose compass is already in the
 * inventory gets no second item. Every lookup checks the flag first and then compares the stored
 * UUID. A separate concurrent map keeps one preferred grave per player UUID in memory.
 */
package org.bralevan.axograves.compass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Servicio para gestionar el item de la brújula de tumba.
 */
public class CompassService {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messageService;
    
    /**
     * Both keys are namespaced by the plugin; renaming "compass_grave_id" or "is_grave_compass"
     * stops every compass already handed out from being recognised or linked to its grave.
     */
    private final NamespacedKey compassGraveIdKey;
    private final NamespacedKey isCompassKey;
    
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public CompassService(JavaPlugin plugin, ConfigManager configManager, MessageService messageService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageService = messageService;
        
        this.compassGraveIdKey = new NamespacedKey(plugin, "compass_grave_id");
        this.isCompassKey = new NamespacedKey(plugin, "is_grave_compass");
    }

    /**
     * Crea un item de brújula vinculado a la tumba especificada.
     */
    public ItemStack createGraveCompass(Player player, Grave grave) {
        // A null grave gives a null item, which giveGraveCompass and refreshExistingCompass check
        // before use.
        if (grave == null) return null;

        // Always COMPASS or RECOVERY_COMPASS; see resolveCompassMaterial.
        Material mat = resolveCompassMaterial();
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        // Without meta the bare item is returned untagged, so isGraveCompass would not recognise
        // it.
        if (meta != null) {
            Location loc = grave.getLocation();

            // Only a CompassMeta gets a target; other meta still receives name, lore and tags.
            if (meta instanceof CompassMeta compassMeta) {
                // Untracked lodestone mode lets the compass point at the grave location even
                // though no lodestone block stands there.
                compassMeta.setLodestoneTracked(false);
                compassMeta.setLodestone(loc);
            }
            
            // Brillo
            boolean glowing = configManager.getConfig().getBoolean("compass.glowing", true);
            if (glowing) {
                // The override is only set when enabled; with false the item keeps its default
                // look.
                meta.setEnchantmentGlintOverride(true);
            }

            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);

            // Reemplazo de placeholders
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "world";
            // Map.of rejects null values, so getOwnerName and formatRemainingTime must not return
            // null here or the build throws a NullPointerException; a missing world is shown as
            // "world".
            Map<String, String> placeholders = Map.of(
                "player", grave.getOwnerName(),
                "world", worldName,
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ()),
                "remaining_time", TimeFormatter.formatRemainingTime(grave.getExpiresAt())
            );

            // The built-in gradient name is used only when "compass.name" is absent.
            String nameTemplate = configManager.getConfig().getString("compass.name", "<gradient:#A855F7:#38BDF8><bold>🧭 Brújula de Tumba</bold></gradient>");
            meta.displayName(messageService.parseRaw(nameTemplate, placeholders));

            // Lore
            List<String> loreTemplates = configManager.getConfig().getStringList("compass.lore");
            // A missing or empty "compass.lore" list leaves the item without custom lore.
            if (!loreTemplates.isEmpty()) {
                List<Component> lore = new ArrayList<>();
                for (String l : loreTemplates) {
                    String normalized = l.toLowerCase(Locale.ROOT);
                    // Lowercasing with Locale.ROOT keeps the match independent of the server
                    // locale; a line such as "Shift+Clic para menú" is replaced by the two fixed
                    // lines below instead of being shown as written.
                    if (normalized.contains("shift+clic") && (normalized.contains("para menú") || normalized.contains("para menu"))) {
                        lore.add(messageService.parseRaw("<gradient:#A855F7:#38BDF8>▶ Clic derecho: distancia o viaje entre mundos</gradient>", placeholders));
                        lore.add(messageService.parseRaw("<gradient:#4ADE80:#38BDF8>⚡ Shift+Clic derecho para teletransportarte a la tumba</gradient>", placeholders));
                        continue;
                    }
                    lore.add(messageService.parseRaw(l, placeholders));
                }
                meta.lore(lore);
            }

            // Guardar en PersistentDataContainer
            meta.getPersistentDataContainer().set(compassGraveIdKey, PersistentDataType.STRING, grave.getId().toString());
            // isGraveCompass only checks that this key exists, so the stored value 1 is never read
            // back.
            meta.getPersistentDataContainer().set(isCompassKey, PersistentDataType.BYTE, (byte) 1);

            // getItemMeta hands out a copy, so the changes only reach the item once the meta is
            // written back.
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Resuelve el material de la brújula desde la configuración. Solo se admiten
     * COMPASS y RECOVERY_COMPASS; si WorldEdit o FastAsyncWorldEdit están instalados
     * se usa siempre {@link Material#RECOVERY_COMPASS}.
     */
    private Material resolveCompassMaterial() {
        // matchMaterial accepts names in any case, so "compass" resolves to COMPASS; any other or
        // unknown name, e.g. "DIAMOND", falls back to RECOVERY_COMPASS.
        String materialName = configManager.getConfig().getString("compass.material", "RECOVERY_COMPASS");
        Material material = Material.matchMaterial(materialName);
        if (material != Material.COMPASS && material != Material.RECOVERY_COMPASS) {
            material = Material.RECOVERY_COMPASS;
        }

        // When either WorldEdit plugin is present, COMPASS is swapped for RECOVERY_COMPASS even if
        // configured.
        if (material == Material.COMPASS && hasWorldEditNavigationConflict()) {
            return Material.RECOVERY_COMPASS;
        }

        return material;
    }

    /**
     * True when either plugin name is registered with the plugin manager.
     */
    private boolean hasWorldEditNavigationConflict() {
        PluginManager pluginManager = plugin.getServer().getPluginManager();
        return pluginManager.getPlugin("FastAsyncWorldEdit") != null
            || pluginManager.getPlugin("WorldEdit") != null;
    }

    /**
     * Otorga el item de brújula al jugador.
     */
    public void giveGraveCompass(Player player, Grave grave) {
        // Offline or null input does nothing and sends no message.
        if (player == null || !player.isOnline() || grave == null) return;

        // Comprobar si está habilitado en config
        boolean enabled = configManager.getConfig().getBoolean("compass.enabled", true);
        if (!enabled) return;

        // No duplicar: si el jugador ya tiene una brújula de esta tumba, actualizarla en lugar de añadir una nueva.
        if (refreshExistingCompass(player, grave)) return;

        // Reached only when no compass for this grave was found in the inventory.
        ItemStack compass = createGraveCompass(player, grave);
        if (compass != null) {
            // addItem returns the items that did not fit; with a full inventory the compass is
            // dropped at the player's feet instead.
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(compass);
            if (!overflow.isEmpty() && player.getLocation().getWorld() != null) {
                player.getLocation().getWorld().dropItemNaturally(player.getLocation(), compass);
            }

            Location loc = grave.getLocation();
            String worldName = loc.getWorld() != null ? loc.getWorld().getName() : "world";
            // The "compass.received" message is sent whether the compass went into the inventory
            // or was dropped.
            messageService.sendMessage(player, "compass.received", Map.of(
                "world", worldName,
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ())
            ));
        }
    }

    /**
     * Scans every inventory slot and stops at the first compass for this grave, returning true.
     * When that compass has a material other than the one resolved now, it is rebuilt in the same
     * slot. An example is COMPASS after a WorldEdit plugin was added. Returns true either way, so
     * the caller adds nothing. A compass with the current material keeps its old name and lore.
     */
    private boolean refreshExistingCompass(Player player, Grave grave) {
        ItemStack[] contents = player.getInventory().getContents();
        Material safeMaterial = resolveCompassMaterial();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack existing = contents[slot];
            if (isGraveCompass(existing) && grave.getId().equals(getGraveIdFromCompass(existing))) {
                if (existing.getType() != safeMaterial) {
                    ItemStack replacement = createGraveCompass(player, grave);
                    if (replacement != null) {
                        player.getInventory().setItem(slot, replacement);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Recoge y elimina el item de brújula del inventario del jugador.
     */
    public void removeGraveCompass(Player player, UUID graveId) {
        // Unlike refreshExistingCompass, every matching slot is cleared, not just the first, and
        // nothing happens when "compass.auto-remove-on-claim" is false.
        if (player == null || !player.isOnline() || graveId == null) return;

        boolean autoRemove = configManager.getConfig().getBoolean("compass.auto-remove-on-claim", true);
        if (!autoRemove) return;

        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (isGraveCompass(item)) {
                UUID id = getGraveIdFromCompass(item);
                if (graveId.equals(id)) {
                    player.getInventory().setItem(i, null);
                }
            }
        }
    }

    /**
     * Verifica si un item es una brújula de tumba del plugin.
     */
    public boolean isGraveCompass(ItemStack item) {
        // Air, null or meta-less items are never grave compasses.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(isCompassKey, PersistentDataType.BYTE);
    }

    /**
     * Extrae el UUID de la tumba vinculada a la brújula.
     */
    public UUID getGraveIdFromCompass(ItemStack item) {
        // Null for non-compass items, a missing id entry or a string that is not a valid UUID.
        if (!isGraveCompass(item)) return null;
        String raw = item.getItemMeta().getPersistentDataContainer().get(compassGraveIdKey, PersistentDataType.STRING);
        if (raw != null) {
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Verifica si un jugador posee ya el item de brújula para una tumba específica
     */
    public boolean hasGraveCompass(Player player, UUID graveId) {
        // Unlike give and remove, this check does not require the player to be online.
        if (player == null || graveId == null) return false;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isGraveCompass(item)) {
                if (graveId.equals(getGraveIdFromCompass(item))) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Tumba preferida por jugador, guardada en memoria ---
    private final Map<UUID, UUID> preferredGraveMap = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys and values, hence the guard; a new grave id replaces the
     * previous one for that player.
     */
    public void setPreferredGrave(UUID playerUuid, UUID graveId) {
        if (playerUuid == null || graveId == null) return;
        preferredGraveMap.put(playerUuid, graveId);
    }

    /**
     * A null player UUID returns null instead of reaching ConcurrentHashMap.get, which would
     * throw.
     */
    public UUID getPreferredGrave(UUID playerUuid) {
        return playerUuid != null ? preferredGraveMap.get(playerUuid) : null;
    }

    public void clearPreferredGrave(UUID playerUuid) {
        if (playerUuid != null) {
            preferredGraveMap.remove(playerUuid);
        }
    }
}
