// Stand-in for the Paper API (not served by any registry we reach): a player connected to the
// stand-in server. What the player is sent (messages, sounds, particles) is printed and kept.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Keeps a player's state in plain fields. Each permission check goes through the plugin manager,
 * which builds a fresh map from the declared defaults and then each explicit grant.
 */
public class Player extends HumanEntity implements CommandSender, InventoryHolder {
    private final Server server;
    private final UUID uniqueId;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"));
    private final Map<String, Boolean> grants = new HashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final List<String> particles = new ArrayList<>();
    private InventoryView openView;
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private boolean dead;
    private Player killer;
    private int level;
    private float exp;
    private int totalExperience;

    public Player(Server server, UUID uniqueId, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(uniqueId, name);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        if (destination == null || destination.getWorld() == null) {
            return CompletableFuture.completedFuture(false);
        }
        teleport(destination);
        // The future is already complete when it is returned, whereas Paper may complete it later,
        // once the destination is ready.
        server.print("[" + name + "] teleported to " + destination.getWorld().getName() + " "
                + destination.getX() + " " + destination.getY() + " " + destination.getZ());
        return CompletableFuture.completedFuture(true);
    }

    // --- Inventory views ---

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(top, this);
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            InventoryView closing = openView;
            openView = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(crafting, this);
    }

    /**
     * The body is empty here, while Paper resends the inventory contents to the client.
     */
    public void updateInventory() {
    }

    // --- Experience ---

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    // --- Permissions and metadata ---

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants or denies a node, as a permissions plug-in would. */
    public void setPermission(String node, boolean value) {
        grants.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = effectivePermissions().get(node.toLowerCase(Locale.ROOT));
        if (value != null) {
            return value;
        }
        // A node that no plug-in declares is given to operators only.
        return !server.getPluginManager().isPermissionDeclared(node) && op;
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return effectivePermissions().entrySet().stream()
                .map(entry -> new PermissionAttachmentInfo(entry.getKey(), entry.getValue()))
                .collect(Collectors.toSet());
    }

    private Map<String, Boolean> effectivePermissions() {
        Map<String, Boolean> effective = new LinkedHashMap<>();
        server.getPluginManager().applyDefaults(effective, op);
        grants.forEach((node, value) -> server.getPluginManager().applyNode(effective, node, value));
        return effective;
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    // --- What the player is sent ---

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public List<Component> getReceivedMessages() {
        return messages;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // This stub only prints the sound and ignores the location, volume and pitch, where Paper
        // plays it to the client.
        server.print("[" + name + "] sound " + sound);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        synchronized (particles) {
            // Particles are recorded as text for takeParticles instead of being sent to a client,
            // as Paper does.
            particles.add(String.format(Locale.ROOT, "%s x%d at %.2f %.2f %.2f%s", particle, count, x, y, z,
                    data instanceof Particle.DustOptions dust ? " " + dust.getColor() : ""));
        }
    }

    /** The particles sent since the last call. */
    public List<String> takeParticles() {
        synchronized (particles) {
            List<String> taken = new ArrayList<>(particles);
            particles.clear();
            return taken;
        }
    }
}
