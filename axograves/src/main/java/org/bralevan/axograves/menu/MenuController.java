/*
 * Builds and handles each player's grave menus: a paged main view listing the player's own graves
 * and a details view for a single grave. Every view gets a MenuViewHolder that records the viewer,
 * view type, page, grave id and the action bound to each slot. Inventory clicks come back through
 * dispatchClick, which reopens views, starts teleports or hands out locators. Grave ownership is
 * checked again on every details, teleport and locator request; when that check fails, the player
 * gets the expired message and a view is redrawn. A button is placed only when the caller's
 * condition, its enabled flag and its slot bounds all pass.
 */
package org.bralevan.axograves.menu;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axograves.AxoGraves;
import org.bralevan.axograves.config.PluginSettingsProvider;
import org.bralevan.axograves.grave.Grave;
import org.bralevan.axograves.grave.TeleportOutcome;
import org.bralevan.axograves.utils.PluginPermissions;
import org.bralevan.axograves.utils.TextColorParser;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public class MenuController {

    private final AxoGraves plugin;
    private final MenuPlaceholders placeholders;
    private final MenuItemBuilder itemFactory;
    private final MenuSoundPlayer soundPlayer;

    public MenuController(AxoGraves plugin) {
        this.plugin = plugin;
        // Placeholders are created first because the item builder is given the same instance.
        this.placeholders = new MenuPlaceholders(plugin);
        this.itemFactory = new MenuItemBuilder(plugin, placeholders);
        this.soundPlayer = new MenuSoundPlayer(plugin);
    }

    /**
     * Opens the player's grave list; requestedPage goes through layout.clampPage before use, so
     * callers pass the holder's page plus or minus one without checking it.
     */
    public void showMainView(Player player, int requestedPage) {
        List<Grave> graves = plugin.getGraveController().findByOwner(player.getUniqueId());
        // With no graves there is nothing to list, so any open menu is closed and the no-grave
        // message is sent instead.
        if (graves.isEmpty()) {
            player.closeInventory();
            player.sendMessage(TextColorParser.parseColor(
                    plugin.getSettingsProvider().getPrefix()
                            + plugin.getSettingsProvider().getMsgInfoNoGrave()));
            return;
        }

        PluginSettingsProvider config = plugin.getSettingsProvider();
        // The layout is rebuilt from the configured size and grave slots on every call.
        MenuLayout layout = new MenuLayout(config.getInfoMenuSize(), config.getInfoMenuGraveSlots());
        int page = layout.clampPage(requestedPage, graves.size());
        int pages = layout.pageCount(graves.size());
        String title = placeholders.replaceMenuPlaceholders(
                config.getMsgInfoMenuTitle(), page, pages, graves.size());

        // The holder owns the inventory, so click handling can recover the viewer, the page and
        // the slot actions from it; the main view has no grave id.
        MenuViewHolder holder = new MenuViewHolder(player.getUniqueId(), MenuViewHolder.ViewType.MAIN, page, null);
        Inventory inventory = Bukkit.createInventory(holder, layout.size(), TextColorParser.toColoredComponent(title));

        itemFactory.fillDecoration(inventory, layout);

        // Each entry is a position in graves, and the i-th entry fills the i-th configured grave
        // slot; for example, entries [9, 10] put graves 9 and 10 in graveSlots 0 and 1, with icon
        // numbers 10 and 11.
        List<Integer> itemIndexes = layout.itemIndexesForPage(page, graves.size());
        for (int slotIndex = 0; slotIndex < itemIndexes.size(); slotIndex++) {
            int graveIndex = itemIndexes.get(slotIndex);
            int slot = layout.graveSlots().get(slotIndex);
            Grave grave = graves.get(graveIndex);

            inventory.setItem(slot, itemFactory.createGraveIcon(grave, graveIndex + 1, page, pages, graves.size()));
            // The grave's id is bound to the slot, so a click resolves the grave by id rather than
            // by its list position.
            holder.registerAction(slot, MenuAction.GRAVE, grave.getId());
        }

        // Previous is offered only when page > 0 and next only when page + 1 < pages; on page 0 of
        // 3 only next appears, and on page 2 of 3 only previous.
        addMainButton(inventory, holder, "previous-page", MenuAction.PREVIOUS_PAGE, page > 0, page, pages, graves.size());
        addMainButton(inventory, holder, "next-page", MenuAction.NEXT_PAGE, page + 1 < pages, page, pages, graves.size());
        addMainButton(inventory, holder, "refreshView", MenuAction.REFRESH, true, page, pages, graves.size());
        addMainButton(inventory, holder, "close", MenuAction.CLOSE, true, page, pages, graves.size());

        player.openInventory(inventory);
    }

    /**
     * Shows one grave; page is the main-view page, stored in the holder so BACK and refresh return
     * to it.
     */
    public void showDetailsView(Player player, UUID graveId, int page) {
        Optional<Grave> graveOptional = plugin.getGraveController().findById(graveId);
        // A missing grave, or one owned by someone else, sends the expired message and falls back
        // to the main view at the same page.
        if (graveOptional.isEmpty() || !graveOptional.get().getOwner().equals(player.getUniqueId())) {
            player.sendMessage(TextColorParser.parseColor(
                    plugin.getSettingsProvider().getPrefix()
                            + plugin.getSettingsProvider().getMsgInfoMenuExpired()));
            showMainView(player, page);
            return;
        }

        Grave grave = graveOptional.get();
        List<Grave> graves = plugin.getGraveController().findByOwner(player.getUniqueId());
        // Gives a 1-based position for placeholders; if indexOf returns -1, Math.max turns it into
        // 0, so the index becomes 1.
        int index = Math.max(graves.indexOf(grave), 0) + 1;

        PluginSettingsProvider config = plugin.getSettingsProvider();
        // No grave slots are passed because this view shows one grave; pages is still taken from
        // this layout for the title placeholders.
        MenuLayout layout = new MenuLayout(config.getInfoDetailsMenuSize(), List.of());
        int pages = layout.pageCount(graves.size());
        String title = placeholders.replaceGravePlaceholders(
                config.getMsgInfoDetailsTitle(), grave, index, page, pages, graves.size());

        MenuViewHolder holder = new MenuViewHolder(
                player.getUniqueId(), MenuViewHolder.ViewType.DETAILS, page, graveId);
        Inventory inventory = Bukkit.createInventory(holder, layout.size(), TextColorParser.toColoredComponent(title));

        itemFactory.fillDecoration(inventory, layout);
        // The summary slot is configurable; a value outside the inventory, such as -1, just leaves
        // the summary icon out.
        int summarySlot = config.getInfoMenuDetailsSummarySlot();
        if (summarySlot >= 0 && summarySlot < inventory.getSize()) {
            inventory.setItem(summarySlot, itemFactory.createSummaryIcon(grave, index, page, pages, graves.size()));
        }

        // Teleport also needs its enabled flag, and locator additionally needs the locator map
        // feature; addButton then checks each button's enabled flag and slot again.
        addDetailsButton(inventory, holder, "back", MenuAction.BACK, true, grave, index, page, pages, graves.size());
        addDetailsButton(inventory, holder, "teleport", MenuAction.TELEPORT,
                config.getMenuButtonConfig("teleport").enabled(), grave, index, page, pages, graves.size());
        addDetailsButton(inventory, holder, "locator", MenuAction.LOCATOR,
                config.isLocatorMapEnabled() && config.getMenuButtonConfig("locator").enabled(),
                grave, index, page, pages, graves.size());
        addDetailsButton(inventory, holder, "details-refreshView", MenuAction.REFRESH, true, grave, index, page, pages, graves.size());
        addDetailsButton(inventory, holder, "details-close", MenuAction.CLOSE, true, grave, index, page, pages, graves.size());

        player.openInventory(inventory);
    }

    /**
     * Ignores clicks by anyone other than the viewer the holder was built for, then plays the
     * click sound before acting.
     */
    public void dispatchClick(Player player, MenuViewHolder holder, MenuClickEvent clickAction, ClickType clickType) {
        if (!holder.getViewerId().equals(player.getUniqueId())) return;

        soundPlayer.playClickSound(player);

        switch (clickAction.action()) {
            case GRAVE -> handleGraveSelection(player, holder, clickAction, clickType);
            // Grave-bound actions do nothing when the clicked slot carries no grave id.
            case TELEPORT ->
                    clickAction.graveIdOptional().ifPresent(graveId -> processTeleport(player, holder, graveId));
            case LOCATOR ->
                    clickAction.graveIdOptional().ifPresent(graveId -> processLocator(player, holder, graveId));
            case DETAILS ->
                    clickAction.graveIdOptional()
                            .ifPresent(graveId -> showDetailsView(player, graveId, holder.getPage()));
            // The page plus or minus one is passed unchecked and is clamped inside showMainView.
            case PREVIOUS_PAGE -> showMainView(player, holder.getPage() - 1);
            case NEXT_PAGE -> showMainView(player, holder.getPage() + 1);
            case REFRESH -> refreshView(player, holder);
            case CLOSE -> player.closeInventory();
            // Returns to the main-view page saved when the details view was opened.
            case BACK -> showMainView(player, holder.getPage());
        }
    }

    /**
     * The click type picks the action on a grave icon. Right-click gives a locator, shift-click
     * opens details, and any other click teleports, or opens details when teleport is disabled.
     * Right-click is tested first, so a shift-right-click gives the locator.
     */
    private void handleGraveSelection(Player player, MenuViewHolder holder, MenuClickEvent clickAction, ClickType clickType) {
        Optional<UUID> graveIdOptional = clickAction.graveIdOptional();
        if (graveIdOptional.isEmpty()) return;

        if (clickType.isRightClick()) {
            if (plugin.getSettingsProvider().isLocatorMapEnabled()
                    && plugin.getSettingsProvider().getMenuButtonConfig("locator").enabled()) {
                processLocator(player, holder, graveIdOptional.get());
            }
            // This returns even when the locator is off, so a right-click never falls through to
            // teleport or details.
            return;
        }

        if (clickType.isShiftClick()) {
            if (plugin.getSettingsProvider().getMenuButtonConfig("details").enabled()) {
                showDetailsView(player, graveIdOptional.get(), holder.getPage());
            }
            return;
        }

        if (plugin.getSettingsProvider().getMenuButtonConfig("teleport").enabled()) {
            processTeleport(player, holder, graveIdOptional.get());
        } else if (plugin.getSettingsProvider().getMenuButtonConfig("details").enabled()) {
            showDetailsView(player, graveIdOptional.get(), holder.getPage());
        }
    }

    /**
     * Checks ownership and then permission before asking the grave controller to teleport; the
     * outcome decides the message and whether the menu closes.
     */
    private void processTeleport(Player player, MenuViewHolder holder, UUID graveId) {
        Optional<Grave> graveOptional = resolveOwnedGrave(player, holder, graveId);
        if (graveOptional.isEmpty()) return;

        if (!PluginPermissions.canTeleport(player)) {
            player.sendMessage(TextColorParser.parseColor(
                    plugin.getSettingsProvider().getPrefix()
                            + plugin.getSettingsProvider().getMsgNoPermission()));
            return;
        }

        processTeleportOutcome(player, plugin.getGraveController().requestTeleport(player, graveOptional.get()), graveOptional.get());
    }

    /**
     * The feature flag is checked before ownership, so with the locator map disabled the player
     * gets that message even for a grave that is gone.
     */
    private void processLocator(Player player, MenuViewHolder holder, UUID graveId) {
        if (!plugin.getSettingsProvider().isLocatorMapEnabled()) {
            player.sendMessage(TextColorParser.parseColor(
                    plugin.getSettingsProvider().getPrefix()
                            + plugin.getSettingsProvider().getMsgLocatorDisabled()));
            return;
        }

        Optional<Grave> graveOptional = resolveOwnedGrave(player, holder, graveId);
        if (graveOptional.isEmpty()) return;

        // The received message is sent only when giveLocator returns true; on false nothing is
        // sent from here.
        if (plugin.getGraveController().giveLocator(player, graveOptional.get())) {
            player.sendMessage(TextColorParser.parseColor(
                    plugin.getSettingsProvider().getPrefix()
                            + plugin.getSettingsProvider().getMsgInfoLocatorReceived()));
        }
    }

    /**
     * Only TELEPORTED and WARMUP_STARTED close the menu; the other outcomes leave it open and send
     * a message.
     */
    private void processTeleportOutcome(Player player, TeleportOutcome result, Grave grave) {
        switch (result) {
            case TELEPORTED -> {
                player.closeInventory();
            }
            case WARMUP_STARTED -> {
                String message = plugin.getSettingsProvider().getMsgTeleportWarmupStarted()
                        .replace("{seconds}", String.valueOf(plugin.getGraveController().getWarmupDuration()));
                player.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + message));
                player.closeInventory();
            }
            case ALREADY_PENDING -> {
                player.sendMessage(TextColorParser.parseColor(
                        plugin.getSettingsProvider().getPrefix()
                                + plugin.getSettingsProvider().getMsgTeleportWarmupAlreadyPending()));
            }
            case COOLDOWN_ACTIVE -> {
                // {seconds} is replaced with this grave's remaining cooldown; for example, "wait
                // {seconds}s" with 12 remaining becomes "wait 12s".
                String message = plugin.getSettingsProvider().getMsgTeleportCooldown()
                        .replace("{seconds}", String.valueOf(plugin.getGraveController().getCooldownRemaining(grave)));
                player.sendMessage(TextColorParser.parseColor(plugin.getSettingsProvider().getPrefix() + message));
            }
            case UNAVAILABLE -> {
                player.sendMessage(TextColorParser.parseColor(
                        plugin.getSettingsProvider().getPrefix()
                                + plugin.getSettingsProvider().getMsgInfoTeleportUnavailable()));
            }
        }
    }

    /**
     * Returns the grave only if it still exists and belongs to the player; otherwise it sends the
     * expired message and redraws the current view, so callers just return on empty.
     */
    private Optional<Grave> resolveOwnedGrave(Player player, MenuViewHolder holder, UUID graveId) {
        Optional<Grave> graveOptional = plugin.getGraveController().findById(graveId)
                .filter(grave -> grave.getOwner().equals(player.getUniqueId()));
        if (graveOptional.isPresent()) return graveOptional;

        player.sendMessage(TextColorParser.parseColor(
                plugin.getSettingsProvider().getPrefix()
                        + plugin.getSettingsProvider().getMsgInfoMenuExpired()));
        // From a details view this calls showDetailsView, which fails the same ownership check,
        // sends the expired message again and falls back to the main view.
        refreshView(player, holder);
        return Optional.empty();
    }

    /**
     * Redraws the view the holder describes; a DETAILS holder with no grave id falls back to the
     * main view.
     */
    private void refreshView(Player player, MenuViewHolder holder) {
        if (holder.getViewType() == MenuViewHolder.ViewType.DETAILS && holder.getGraveId() != null) {
            showDetailsView(player, holder.getGraveId(), holder.getPage());
        } else {
            showMainView(player, holder.getPage());
        }
    }

    /**
     * Main-view buttons have no grave, so a null grave and index 0 are passed and the bound action
     * carries a null grave id.
     */
    private void addMainButton(Inventory inventory, MenuViewHolder holder, String key, MenuAction action,
                               boolean shouldRender, int page, int pages, int graveCount) {
        addButton(inventory, holder, key, action, shouldRender, null, 0, page, pages, graveCount);
    }

    private void addDetailsButton(Inventory inventory, MenuViewHolder holder, String key, MenuAction action,
                                  boolean shouldRender, Grave grave, int index, int page, int pages, int graveCount) {
        addButton(inventory, holder, key, action, shouldRender, grave, index, page, pages, graveCount);
    }

    /**
     * The button config is looked up by key, and its action is bound to the slot only after the
     * icon is placed, so a skipped button leaves no clickable action.
     */
    private void addButton(Inventory inventory, MenuViewHolder holder, String key, MenuAction action,
                           boolean shouldRender, Grave grave, int index, int page, int pages, int graveCount) {
        MenuButtonConfig button = plugin.getSettingsProvider().getMenuButtonConfig(key);
        if (!shouldRender || !button.enabled() || !isValidSlot(button.slot(), inventory)) return;

        inventory.setItem(button.slot(), itemFactory.createButtonIcon(button, grave, index, page, pages, graveCount));
        holder.registerAction(button.slot(), action, grave == null ? null : grave.getId());
    }

    /**
     * Checks against the real inventory size, so a slot configured beyond a smaller menu is
     * ignored; for example, slot 30 in a 27-slot menu fails.
     */
    private boolean isValidSlot(int slot, Inventory inventory) {
        return slot >= 0 && slot < inventory.getSize();
    }
}
