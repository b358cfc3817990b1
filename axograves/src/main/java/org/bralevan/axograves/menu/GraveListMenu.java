/*
 * Builds a paged, 45-slot chest menu of graves and turns clicks on it into page changes, closing,
 * opening a per-grave menu, or a teleport to the grave. The constructor stores the list and page,
 * then calls populate. populate draws the borders, up to 27 grave heads in slots 9 to 35 and the
 * navigation in slots 39 to 41, and records which grave sits in which slot. handleClick reads that
 * slot map. Paging never changes this menu; it builds and opens a new one over the same list.
 * Teleporting checks ownership and permissions, asks a GraveTeleportFinder for a spot, and reports
 * the asynchronous result in chat.
 */
package org.bralevan.axograves.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axograves.compass.GraveTeleportFinder;
import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.util.ColorUtil;
import org.bralevan.axograves.util.PermissionUtil;
import org.bralevan.axograves.util.TimeFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GraveListMenu implements AxoMenuHolder {

    private final GraveService graveService;
    private final ConfigManager configManager;
    private final DeathCauseResolver deathCauseResolver;
    private final List<Grave> graves;
    private final int page;
    private final Inventory inventory;
    /**
     * Only populate fills this map and only handleClick reads it. Its keys are raw slots 9 to 35
     * of the top inventory, so a click in the player's own inventory never matches a grave.
     */
    private final Map<Integer, Grave> slotToGraveMap = new HashMap<>();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Equals the 27 slots between the top border row and the bottom row, slots 9 through 35. A
     * larger value without a layout change would put heads into the bottom row.
     */
    private static final int PAGE_SIZE = 27;

    public GraveListMenu(GraveService graveService, ConfigManager configManager, DeathCauseResolver deathCauseResolver,
                         List<Grave> graves, int page, String titleText) {
        this.graveService = graveService;
        this.configManager = configManager;
        this.deathCauseResolver = deathCauseResolver;
        // A null list is treated as empty, so the paging arithmetic and size checks below need no
        // null check.
        this.graves = graves != null ? graves : List.of();
        // Negative pages are clamped to 0. A page past the end is not clamped: it shows no heads,
        // keeps the previous arrow and shows no next arrow.
        this.page = Math.max(0, page);

        Component title = ColorUtil.parse(titleText != null ? titleText : "<gradient:#A855F7:#38BDF8>Lista de Tumbas</gradient>");
        // The menu passes itself as the holder of the five-row inventory. populate runs here, so
        // the inventory is complete before open is called.
        this.inventory = Bukkit.createInventory(this, 45, title);
        populate();
    }

    private void populate() {
        // Clearing the inventory and the slot map together keeps them in step, so a slot never
        // maps to a grave whose head is no longer drawn.
        inventory.clear();
        slotToGraveMap.clear();

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, "<gray> </gray>", List.of());
        
        // Fill top/bottom borders
        int[] borderSlots = {0, 1, 2, 3, 4, 5, 6, 7, 8, 36, 37, 38, 42, 43, 44};
        // Slots 39 to 41 are left out of the border because the navigation step below always sets
        // them, either to a button or to the same filler.
        for (int s : borderSlots) {
            inventory.setItem(s, filler);
        }

        // Example: page 1 with 30 graves gives startIndex 27 and endIndex min(54, 30) = 30. Three
        // heads land in slots 9, 10 and 11, and the next arrow becomes filler because 30 is not
        // below 30.
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, graves.size());

        int currentSlot = 9;
        for (int i = startIndex; i < endIndex; i++) {
            Grave grave = graves.get(i);
            ItemStack head = createGraveHeadItem(grave);
            inventory.setItem(currentSlot, head);
            slotToGraveMap.put(currentSlot, grave);
            currentSlot++;
        }

        // Navigation
        if (page > 0) {
            inventory.setItem(39, createItem(Material.ARROW, "<gradient:#A855F7:#38BDF8>◀ Página Anterior</gradient>", List.of()));
        } else {
            inventory.setItem(39, filler);
        }

        inventory.setItem(40, createItem(Material.BARRIER, "<#C084FC><bold>Cerrar Menú</bold></#C084FC>", List.of()));

        // True only when graves remain after this page. handleClick repeats this test as (page +
        // 1) * PAGE_SIZE < size, so a click on filler in slot 41 does nothing.
        if (endIndex < graves.size()) {
            inventory.setItem(41, createItem(Material.ARROW, "<gradient:#38BDF8:#4ADE80>Página Siguiente ▶</gradient>", List.of()));
        } else {
            inventory.setItem(41, filler);
        }
    }

    private ItemStack createGraveHeadItem(Grave grave) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // If the meta is not a SkullMeta, the bare head is returned with no name or lore.
        if (item.getItemMeta() instanceof SkullMeta meta) {
            // The head shows the owner's profile, looked up through the grave's owner id whether
            // or not that player is online.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(grave.getOwnerUuid());
            meta.setPlayerProfile(offlinePlayer.getPlayerProfile());

            // A grave whose location has no world is labelled with the literal name "world"
            // instead of failing.
            String worldName = grave.getLocation().getWorld() != null ? grave.getLocation().getWorld().getName() : "world";
            meta.displayName(ColorUtil.parse("<gradient:#A855F7:#38BDF8><bold>Tumba en " + worldName + "</bold></gradient>"));

            String deathCause = deathCauseResolver.getTranslatedCause(grave.getDeathInfo());
            String timeRemaining = TimeFormatter.formatRemainingTime(grave.getExpiresAt());

            // Values are joined into MiniMessage strings before parsing. The id line keeps the
            // first eight characters of the id's string form, so that form must be at least eight
            // characters long.
            List<Component> lore = List.of(
                    ColorUtil.parse("<dark_gray>--------------------</dark_gray>"),
                    ColorUtil.parse("<gray>ID:</gray> <#C084FC>" + grave.getId().toString().substring(0, 8) + "...</#C084FC>"),
                    ColorUtil.parse("<gray>Dueño:</gray> <#C084FC>" + grave.getOwnerName() + "</#C084FC>"),
                    ColorUtil.parse("<gray>Ubicación:</gray> <#38BDF8>X:" + grave.getLocation().getBlockX() + " Y:" + grave.getLocation().getBlockY() + " Z:" + grave.getLocation().getBlockZ() + "</#38BDF8>"),
                    ColorUtil.parse("<gray>Causa:</gray> <#BAE6FD>" + deathCause + "</#BAE6FD>"),
                    ColorUtil.parse("<gray>Ítems:</gray> <#C084FC>" + grave.getNonEmptyItemCount() + "</#C084FC>"),
                    ColorUtil.parse("<gray>Experiencia:</gray> <#4ADE80>" + grave.getStoredExperience() + " EXP</#4ADE80>"),
                    ColorUtil.parse("<gray>Desaparece en:</gray> <#4ADE80>" + timeRemaining + "</#4ADE80>"),
                    ColorUtil.parse("<dark_gray>--------------------</dark_gray>"),
                    ColorUtil.parse("<gradient:#A855F7:#38BDF8>▶ Clic izquierdo: abrir / ver ítems</gradient>"),
                    ColorUtil.parse("<gradient:#4ADE80:#38BDF8>⚡ Clic derecho: teletransportarse a la tumba</gradient>")
            );

            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Each lore string is parsed into its own line. An empty list gives empty lore, as the filler
     * and the buttons use.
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
        // The event is cancelled before any return, so no click in this view moves items,
        // including clicks in the player's own inventory and clicks by non-players.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();

        // The page > 0 test matters because slot 39 holds filler on the first page.
        if (slot == 39 && page > 0) {
            new GraveListMenu(graveService, configManager, deathCauseResolver, graves, page - 1, "<gradient:#A855F7:#38BDF8>Lista de Tumbas</gradient>").open(player);
            return;
        }

        if (slot == 40) {
            player.closeInventory();
            return;
        }

        if (slot == 41 && (page + 1) * PAGE_SIZE < graves.size()) {
            new GraveListMenu(graveService, configManager, deathCauseResolver, graves, page + 1, "<gradient:#A855F7:#38BDF8>Lista de Tumbas</gradient>").open(player);
            return;
        }

        // Only slots filled by populate are keys, so the empty grave slots on a short last page
        // fall through and do nothing.
        if (slotToGraveMap.containsKey(slot)) {
            Grave grave = slotToGraveMap.get(slot);
            // isRightClick also covers shift-right-clicks. Every other click type, including
            // middle and number-key clicks, takes the open path.
            if (event.isRightClick()) {
                teleportToGrave(player, grave);
            } else {
                // Admins and holders of axograves.admin.inspect get the inspect menu. Everyone
                // else gets the claim menu, whoever owns the grave.
                if (PermissionUtil.isAdmin(player) || player.hasPermission("axograves.admin.inspect")) {
                    new GraveInspectMenu(graveService, configManager, deathCauseResolver, grave).open(player);
                } else {
                    new GraveClaimMenu(graveService, configManager, deathCauseResolver, grave).open(player);
                }
            }
        }
    }

    private void teleportToGrave(Player player, Grave grave) {
        // Passing needs any one of: owning the grave, the admin bypass, or
        // axograves.admin.teleport. The general teleport permission is checked separately
        // afterwards, so an owner still needs it.
        if (!grave.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdminBypass(player)
                && !player.hasPermission("axograves.admin.teleport")) {
            player.sendMessage(ColorUtil.parse("<red>Solo puedes teletransportarte a tus propias tumbas.</red>"));
            return;
        }

        if (!PermissionUtil.canTeleportToGrave(player)) {
            player.sendMessage(ColorUtil.parse("<red>No tienes permiso para teletransportarte a la tumba.</red>"));
            return;
        }

        // The search radius comes from compass.teleport-search-radius, default 4, and a new finder
        // is built for each teleport.
        int radius = configManager.getConfig().getInt("compass.teleport-search-radius", 4);
        GraveTeleportFinder finder = new GraveTeleportFinder(radius);
        Optional<Location> dest = finder.findDestination(grave.getLocation());

        // An empty result means no suitable spot was found within the radius. The player stays in
        // the menu and gets a message.
        if (dest.isEmpty()) {
            player.sendMessage(ColorUtil.parse("<red>No se encontró una posición segura alrededor de la tumba.</red>"));
            return;
        }

        // The menu closes before the teleport starts, and the result message arrives later in the
        // callback. A null result counts as failure because only Boolean.TRUE passes the check.
        player.closeInventory();
        player.teleportAsync(dest.get()).thenAccept(success -> {
            if (Boolean.TRUE.equals(success)) {
                player.sendMessage(ColorUtil.parse("<gradient:#4ADE80:#38BDF8>⚡ ¡Teletransportado con éxito a tu tumba!</gradient>"));
            } else {
                player.sendMessage(ColorUtil.parse("<red>No se pudo completar el teletransporte.</red>"));
            }
        });
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
