/*
 * Gives an administrator a 54-slot chest view of any grave, laid out like the claim view: stored
 * items in slots 0–44 and a control row in 45–53. populate builds the items and slotToItemMap, and
 * handleClick uses that map to take items through GraveService, then closes or rebuilds the view
 * when the future completes. The other buttons teleport the viewer to the grave block, remove the
 * grave, or close the menu. The view lists the grave's id, owner UUID and exact coordinates, which
 * the player view does not show.
 */
package org.bralevan.axograves.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.util.ColorUtil;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menú 6x9 de inspección para Administradores.
 * Permite ver, auditar, tomar ítems, teletransportarse, eliminar la tumba, o cerrar el menú.
 * Los ítems se colocan en sus ranuras de inventario originales.
 */
public class GraveInspectMenu implements AxoMenuHolder {

    private final GraveService graveService;
    private final ConfigManager configManager;
    private final DeathCauseResolver deathCauseResolver;
    private final Grave grave;
    private final Inventory inventory;
    /**
     * Used only for chat messages from handleClick; item names and lore go through ColorUtil
     * instead.
     */
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public GraveInspectMenu(GraveService graveService, ConfigManager configManager, DeathCauseResolver deathCauseResolver, Grave grave) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.deathCauseResolver = deathCauseResolver;
        this.grave = grave;
        
        Component title = ColorUtil.parse("<gradient:#A855F7:#38BDF8><bold>[Admin] Inspección: " + grave.getOwnerName() + "</bold></gradient>");
        // The menu is its own holder, so listeners that resolve the holder can send events back to
        // this instance.
        this.inventory = Bukkit.createInventory(this, 54, title);
        populate();
    }

    /**
     * Filled and read the same way as in the claim view: slot → GraveItem for the top 45 slots. It
     * is initialized before the constructor body calls populate.
     */
    private final Map<Integer, GraveItem> slotToItemMap = new ConcurrentHashMap<>();

    private void populate() {
        // Both the inventory and the map are cleared so that a rebuild after a loot leaves no
        // stale slot mappings behind.
        inventory.clear();
        slotToItemMap.clear();

        // 1. Cargar los ítems almacenados en sus ranuras originales
        List<GraveItem> storedItems = grave.getItems();
        for (GraveItem item : storedItems) {
            if (item.isEmpty()) continue;
            ItemStack stack = item.getItemStack();
            if (stack == null || stack.getType().isAir()) continue;

            // Clamping maps any out-of-range original slot into 0–44 (for example, 50 becomes 44).
            // A collision then falls through to the first empty slot, and an item with no free
            // slot is left out.
            int slot = Math.min(44, Math.max(0, item.getOriginalSlot()));
            
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, stack);
                slotToItemMap.put(slot, item);
            } else {
                for (int i = 0; i <= 44; i++) {
                    if (inventory.getItem(i) == null) {
                        inventory.setItem(i, stack);
                        slotToItemMap.put(i, item);
                        break;
                    }
                }
            }
        }

        // 2. Decoración del Borde Inferior
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>", List.of());
        // Slots 45, 47, 51 and 53 are left free for the info book and the three action buttons.
        int[] fillerSlots = {46, 48, 49, 50, 52};
        for (int slot : fillerSlots) {
            inventory.setItem(slot, filler);
        }

        // 3. Info de la Tumba
        String cause = deathCauseResolver.getTranslatedCause(grave.getDeathInfo());
        String remainingTime = TimeFormatter.formatRemainingTime(grave.getExpiresAt());
        
        ItemStack info = createItem(Material.BOOK, "<gradient:#A855F7:#38BDF8><bold>Detalles de la Tumba</bold></gradient>",
            List.of(
                "<dark_gray>--------------------</dark_gray>",
                "<gray>ID:</gray> <#C084FC>" + grave.getId() + "</#C084FC>",
                "<gray>Dueño:</gray> <#C084FC>" + grave.getOwnerName() + " (" + grave.getOwnerUuid() + ")</#C084FC>",
                "<gray>Ubicación:</gray> <#38BDF8>" + grave.getLocation().getWorld().getName() + " X:" + grave.getLocation().getBlockX() + " Y:" + grave.getLocation().getBlockY() + " Z:" + grave.getLocation().getBlockZ() + "</#38BDF8>",
                "<gray>Causa:</gray> <#BAE6FD>" + cause + "</#BAE6FD>",
                "<gray>Experiencia:</gray> <#4ADE80>" + grave.getStoredExperience() + " EXP</#4ADE80>",
                "<gray>Desaparece en:</gray> <#4ADE80>" + remainingTime + "</#4ADE80>",
                "<dark_gray>--------------------</dark_gray>",
                "<gradient:#A855F7:#38BDF8>▶ Clic en cualquier ítem para tomarlo como Admin</gradient>"
            )
        );
        inventory.setItem(45, info);

        // 4. Teletransportarse a la tumba (Admin)
        ItemStack tp = createItem(Material.ENDER_PEARL, "<gradient:#A855F7:#38BDF8><bold>Teletransportarse a la Tumba</bold></gradient>",
            List.of(
                "<gray>Haz clic para teletransportarte</gray>",
                "<gray>a la posición exacta de esta tumba.</gray>"
            )
        );
        inventory.setItem(47, tp);

        // 5. Eliminar Tumba (Admin)
        ItemStack remove = createItem(Material.TNT, "<#C084FC><bold>Eliminar Tumba</bold></#C084FC>",
            List.of(
                "<gray>Haz clic para eliminar permanentemente</gray>",
                "<gray>esta tumba del servidor.</gray>"
            )
        );
        inventory.setItem(51, remove);

        // 6. Cerrar
        ItemStack close = createItem(Material.BARRIER, "<#C084FC><bold>Cerrar</bold></#C084FC>", List.of());
        inventory.setItem(53, close);
    }

    /**
     * Same item builder as the claim view: without meta, the plain stack comes back unnamed.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.parse(name));
            List<Component> loreList = new ArrayList<>();
            for (String l : lore) {
                loreList.add(ColorUtil.parse(l));
            }
            meta.lore(loreList);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Every click is cancelled first, so item movement in the view only ever happens through
        // lootItem.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only the slots handled below react; any other raw slot, including the player's own
        // inventory, does nothing after the cancel.
        int slot = event.getRawSlot();

        if (slot >= 0 && slot <= 44) {
            GraveItem graveItem = slotToItemMap.get(slot);
            if (graveItem == null || graveItem.isEmpty()) return;

            // Tomar el ítem directamente desde la tumba
            graveService.lootItem(player, grave, graveItem).thenAccept(success -> {
                if (Boolean.TRUE.equals(success)) {
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.2f);
                    if (grave.isEmpty()) {
                        player.closeInventory();
                    } else {
                        populate(); // Actualizar vista
                    }
                } else {
                    player.sendMessage(ColorUtil.parse("<red>¡Tu inventario está lleno!</red>"));
                }
            });
        } else if (slot == 47) {
            // Teletransportar al admin a la tumba
            player.closeInventory();
            // The location is cloned before adding 0.5 on X and Z, so the object returned by
            // getLocation is left unchanged while the admin lands in the block's centre. No
            // safe-spot search is done here, unlike the claim view.
            player.teleportAsync(grave.getLocation().clone().add(0.5, 0, 0.5));
            // The message is sent as soon as the teleport is requested, before teleportAsync
            // completes.
            player.sendMessage(miniMessage.deserialize("<#4ADE80>Teletransportado a la tumba de <#C084FC>" + grave.getOwnerName() + "</#C084FC>.</#4ADE80>"));
        } else if (slot == 51) {
            // Eliminar tumba
            player.closeInventory();
            // The inventory is closed before removeGrave runs, so the viewer is no longer looking
            // at the deleted grave.
            graveService.removeGrave(grave);
            player.sendMessage(miniMessage.deserialize("<gradient:#4ADE80:#38BDF8>Tumba eliminada correctamente.</gradient>"));
        } else if (slot == 53) {
            player.closeInventory();
        }
    }

    /**
     * InventoryHolder accessor that returns the single inventory populate writes into.
     */
    public Inventory getInventory() {
        return inventory;
    }
}
