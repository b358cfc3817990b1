/*
 * Builds a 54-slot chest view of one grave for its player, with stored items in the top 45 slots
 * and a control row in slots 45–53. The constructor creates the inventory with this object as its
 * holder and fills it through populate, which also rebuilds slotToItemMap. handleClick cancels
 * every click, then either looks up the clicked grave item in that map or runs the action bound to
 * the clicked button. Item and experience loots finish asynchronously through GraveService, and
 * their callbacks either close the view once the grave is empty or call populate again so slots
 * and map stay in step with the grave.
 */
package org.bralevan.axograves.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bralevan.axograves.compass.GraveTeleportFinder;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.util.ColorUtil;
import org.bralevan.axograves.util.PermissionUtil;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menú 6x9 premium para visualizar y reclamar los ítems de una tumba.
 * Los ítems se colocan en la misma ranura donde estaban originalmente en el inventario del jugador.
 * Diseñado con etiquetas <gradient> de MiniMessage.
 */
public class GraveClaimMenu implements AxoMenuHolder {

    private final GraveService graveService;
    private final ConfigManager configManager;
    private final DeathCauseResolver deathCauseResolver;
    private final Grave grave;
    private final Inventory inventory;
    /**
     * Flips to true on the first "recover all" click, so each menu instance calls claimGrave at
     * most once, however many times slot 49 is clicked.
     */
    private final AtomicBoolean claimStarted = new AtomicBoolean(false);

    public GraveClaimMenu(GraveService graveService, ConfigManager configManager, DeathCauseResolver deathCauseResolver, Grave grave) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.deathCauseResolver = deathCauseResolver;
        this.grave = grave;
        
        Component title = ColorUtil.parse("<gradient:#A855F7:#38BDF8><bold>Tumba de " + grave.getOwnerName() + "</bold></gradient>");
        // Passing this as holder lets event listeners reach the menu from the inventory's holder
        // and route clicks, drags and closes to it.
        this.inventory = Bukkit.createInventory(this, 54, title);
        populate();
    }

    /**
     * Maps each top-area slot to the GraveItem shown there; handleClick reads it to know what to
     * loot. Field initializers run before the constructor body, so it already exists when populate
     * is first called.
     */
    private final Map<Integer, GraveItem> slotToItemMap = new ConcurrentHashMap<>();

    /**
     * Rebuilds the whole view from the grave's current state; clearing both the inventory and the
     * map first keeps stale slots from pointing at items already looted.
     */
    private void populate() {
        inventory.clear();
        slotToItemMap.clear();

        // 1. Cargar los ítems almacenados en sus ranuras originales
        List<GraveItem> storedItems = grave.getItems();
        for (GraveItem item : storedItems) {
            if (item.isEmpty()) continue;
            ItemStack stack = item.getItemStack();
            // A stack of air or null takes no slot and gets no map entry.
            if (stack == null || stack.getType().isAir()) continue;

            // Las ranuras son de 0 a 44 en el área principal
            int slot = Math.min(44, Math.max(0, item.getOriginalSlot()));
            
            // Prevención de colisiones si múltiples ítems compartían la misma ranura original
            if (inventory.getItem(slot) == null) {
                // Original slots are clamped into 0–44, so a slot of 100 lands in 44 and −1 lands
                // in 0, which can make several items compete for one slot.
                inventory.setItem(slot, stack);
                slotToItemMap.put(slot, item);
            } else {
                // Si hay colisión, buscar el primer espacio libre en el inventario principal (0-44)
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
        // Slots 45, 48, 49, 50 and 53 are filled below with the info book and buttons.
        int[] fillerSlots = {46, 47, 51, 52};
        for (int slot : fillerSlots) {
            inventory.setItem(slot, filler);
        }

        // 3. Detalles de la Causa de Muerte y Tiempo Restante
        String cause = deathCauseResolver.getTranslatedCause(grave.getDeathInfo());
        String remainingTime = TimeFormatter.formatRemainingTime(grave.getExpiresAt());
        
        ItemStack info = createItem(Material.BOOK, "<gradient:#A855F7:#38BDF8><bold>Información de la Tumba</bold></gradient>",
            List.of(
                "<dark_gray>--------------------</dark_gray>",
                "<gray>Dueño:</gray> <#C084FC>" + grave.getOwnerName() + "</#C084FC>",
                "<gray>Causa:</gray> <#BAE6FD>" + cause + "</#BAE6FD>",
                "<gray>Experiencia:</gray> <#4ADE80>" + grave.getStoredExperience() + " EXP</#4ADE80>",
                "<gray>Desaparece en:</gray> <#4ADE80>" + remainingTime + "</#4ADE80>",
                "<dark_gray>--------------------</dark_gray>",
                "<gradient:#A855F7:#38BDF8>▶ Haz clic en cualquier ítem para lootearlo</gradient>"
            )
        );
        inventory.setItem(45, info);

        // 4. Botón de Experiencia Almacenada
        if (grave.getStoredExperience() > 0) {
            ItemStack expBottle = createItem(Material.EXPERIENCE_BOTTLE, "<gradient:#4ADE80:#38BDF8><bold>✨ RECLAMAR EXPERIENCIA</bold></gradient>",
                List.of(
                    "<gray>Experiencia disponible:</gray> <#4ADE80>" + grave.getStoredExperience() + " EXP</#4ADE80>",
                    "",
                    "<gradient:#A855F7:#38BDF8>▶ Clic para absorber esta experiencia</gradient>"
                )
            );
            // Slot 48 acts as a button only while stored experience is above zero; otherwise it
            // gets the filler, and handleClick checks the same condition again.
            inventory.setItem(48, expBottle);
        } else {
            // Borde gris decorativo en la ranura 48 si no hay experiencia
            inventory.setItem(48, filler);
        }
        
        // 5. Botón "Recuperar Todo"
        ItemStack claimAll = createItem(Material.NETHER_STAR, "<gradient:#4ADE80:#38BDF8><bold>⚡ RECUPERAR TODO</bold></gradient>",
            List.of(
                "<gray>Haz clic para restaurar todos los</gray>",
                "<gray>objetos y experiencia a tu inventario.</gray>",
                "",
                "<gray>Experiencia almacenada:</gray> <#4ADE80>" + grave.getStoredExperience() + " EXP</#4ADE80>"
            )
        );
        inventory.setItem(49, claimAll);

        // 6. Botón de Teletransporte
        ItemStack tpButton = createItem(Material.ENDER_PEARL, "<gradient:#4ADE80:#38BDF8><bold>⚡ TELETRANSPORTARSE A LA TUMBA</bold></gradient>",
            List.of(
                "<gray>Haz clic para viajar de forma segura</gray>",
                "<gray>hasta las coordenadas de esta tumba.</gray>",
                "",
                "<gradient:#A855F7:#38BDF8>▶ Clic para teletransportarte ahora</gradient>"
            )
        );
        inventory.setItem(50, tpButton);

        // 7. Botón Cerrar
        ItemStack close = createItem(Material.BARRIER, "<#C084FC><bold>Cerrar</bold></#C084FC>",
            List.of(
                "<gray>Cierra la vista de la tumba.</gray>",
                "<gray>Los objetos no reclamados permanecerán</gray>",
                "<gray>seguros dentro de la tumba.</gray>"
            )
        );
        inventory.setItem(53, close);
    }

    /**
     * Parses the name and each lore line through ColorUtil; if the stack has no meta, the bare
     * item is returned without name or lore.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.parse(name));
            List<Component> loreComponents = new ArrayList<>();
            for (String line : lore) {
                loreComponents.add(ColorUtil.parse(line));
            }
            meta.lore(loreComponents);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled before anything else, so no click, including one in the player's own
        // inventory, moves items into or out of the menu.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();

        // Raw slots 0–53 are the menu itself; 54 and above belong to the player's inventory, and
        // negative values come from clicks outside the window.
        if (slot < 0 || slot >= 54) return;

        if (slot >= 0 && slot <= 44) {
            GraveItem graveItem = slotToItemMap.get(slot);
            if (graveItem == null || graveItem.isEmpty()) return;

            // Success is tested with Boolean.TRUE.equals, so a null result counts as failure and
            // takes the "inventory full" branch.
            graveService.lootItem(player, grave, graveItem).thenAccept(success -> {
                if (Boolean.TRUE.equals(success)) {
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.2f);
                    if (grave.isEmpty()) {
                        player.closeInventory();
                    } else {
                        // After a successful loot the remaining items are re-laid out, so one item
                        // can shift to a different slot.
                        populate(); // Actualizar el menú
                    }
                } else {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.5f);
                    player.sendMessage(ColorUtil.parse("<red>¡Tu inventario está lleno para este ítem!</red>"));
                }
            });
        } else if (slot == 48) {
            // Loot Experiencia
            if (grave.getStoredExperience() > 0) {
                // Only a positive amount plays the sound and rebuilds the view; a result of zero
                // leaves the menu as it is with no message.
                graveService.lootExperience(player, grave).thenAccept(exp -> {
                    if (exp > 0) {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.5f);
                        player.sendMessage(ColorUtil.parse("<#4ADE80>Has absorbido <#38BDF8>" + exp + " EXP</#38BDF8> de la tumba.</#4ADE80>"));
                        if (grave.isEmpty()) {
                            player.closeInventory();
                        } else {
                            populate(); // Actualizar menú
                        }
                    }
                });
            }
        } else if (slot == 49) {
            // Recuperar todo
            if (!claimStarted.compareAndSet(false, true)) {
                return;
            }
            // The view closes before claimGrave runs, so the player's inventory is not showing the
            // menu while items are returned.
            player.closeInventory();
            graveService.claimGrave(player, grave);
        } else if (slot == 50) {
            // Teletransportarse a la tumba
            if (!grave.isOwner(player.getUniqueId()) && 
                !PermissionUtil.hasAdminBypass(player) &&
                !player.hasPermission("axograves.admin.teleport")) {
                // Access requires ownership, the admin bypass, or the admin teleport permission;
                // canTeleportToGrave must then also pass.
                player.sendMessage(ColorUtil.parse("<red>Solo puedes teletransportarte a tus propias tumbas.</red>"));
                return;
            }

            if (!PermissionUtil.canTeleportToGrave(player)) {
                player.sendMessage(ColorUtil.parse("<red>No tienes permiso para teletransportarte a la tumba.</red>"));
                return;
            }

            // Search radius comes from compass.teleport-search-radius and defaults to 4 when that
            // key is missing.
            int radius = configManager.getConfig().getInt("compass.teleport-search-radius", 4);
            GraveTeleportFinder finder = new GraveTeleportFinder(radius);
            Optional<Location> dest = finder.findDestination(grave.getLocation());

            if (dest.isEmpty()) {
                // The menu stays open when no destination is found, because it is only closed
                // after a spot is chosen.
                player.sendMessage(ColorUtil.parse("<red>No se encontró una posición segura alrededor de la tumba.</red>"));
                return;
            }

            player.closeInventory();
            player.teleportAsync(dest.get()).thenAccept(success -> {
                if (Boolean.TRUE.equals(success)) {
                    player.sendMessage(ColorUtil.parse("<gradient:#4ADE80:#38BDF8>⚡ ¡Teletransportado con éxito a tu tumba!</gradient>"));
                } else {
                    player.sendMessage(ColorUtil.parse("<red>No se pudo completar el teletransporte.</red>"));
                }
            });
        } else if (slot == 53) {
            player.closeInventory();
        }
    }

    /**
     * Required by InventoryHolder; returns the same inventory that populate keeps filling.
     */
    public Inventory getInventory() {
        return inventory;
    }
}
