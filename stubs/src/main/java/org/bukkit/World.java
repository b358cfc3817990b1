// Stand-in for the Paper API (not served by any registry we reach): a world of flat ground, its
// changed blocks, entities, loaded chunks and game rules. Every chunk is loaded until unloaded.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    /** What a block entity keeps: its persistent data and, for a head, the owner's profile. */
    public record TileData(PersistentDataContainer container, PlayerProfile profile) {
    }

    private record Position(int x, int y, int z) {
    }

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    private final Map<Position, Material> changedBlocks = new ConcurrentHashMap<>();
    private final Map<Position, TileData> tiles = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Set<Long> unloadedChunks = ConcurrentHashMap.newKeySet();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();

    public World(Server server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        // The UUID is derived from the world name, so every world built with the same name gets
        // the same UUID; Paper keeps a UUID stored with the world's files instead.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /** The top of the flat ground; players spawn on it. */
    public int getGroundLevel() {
        return environment == Environment.THE_END ? 59 : 63;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, getGroundLevel() + 1, 0.5);
    }

    // --- Blocks ---

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public Material getTypeAt(int x, int y, int z) {
        Material changed = changedBlocks.get(new Position(x, y, z));
        return changed != null ? changed : generated(y);
    }

    private Material generated(int y) {
        if (y < minHeight || y >= maxHeight) {
            return Material.VOID_AIR;
        }
        return switch (environment) {
            case NORMAL -> y == minHeight ? Material.BEDROCK : y < 60 ? Material.STONE : y < 63 ? Material.DIRT
                    : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
            case NETHER -> y == minHeight ? Material.BEDROCK : y <= 63 ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y >= 40 && y <= 59 ? Material.END_STONE : Material.AIR;
        };
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        Position position = new Position(x, y, z);
        if (getTypeAt(x, y, z) != type) {
            tiles.remove(position);
        }
        changedBlocks.put(position, type);
    }

    public TileData getTileData(int x, int y, int z) {
        TileData data = tiles.get(new Position(x, y, z));
        return data != null ? data : new TileData(new PersistentDataContainer(), null);
    }

    public void setTileData(int x, int y, int z, TileData data) {
        tiles.put(new Position(x, y, z), data);
    }

    // --- Chunks ---

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        return new Chunk(this, chunkX, chunkZ);
    }

    /** Unloads a chunk: listeners hear of it first, then its non-persistent entities are gone. */
    public boolean unloadChunk(int chunkX, int chunkZ) {
        if (!isChunkLoaded(chunkX, chunkZ)) {
            return false;
        }
        Chunk chunk = getChunkAt(chunkX, chunkZ);
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        for (Entity entity : chunk.getEntities()) {
            if (!entity.isPersistent() && !(entity instanceof Player)) {
                entity.remove();
            }
        }
        unloadedChunks.add(chunkKey(chunkX, chunkZ));
        return true;
    }

    public boolean loadChunk(int chunkX, int chunkZ) {
        if (!unloadedChunks.remove(chunkKey(chunkX, chunkZ))) {
            return false;
        }
        server.getPluginManager().callEvent(new ChunkLoadEvent(getChunkAt(chunkX, chunkZ)));
        return true;
    }

    // --- Entities ---

    /** The entities that are not removed and stand in loaded chunks. */
    public List<Entity> getEntities() {
        entities.removeIf(Entity::isRemoved);
        List<Entity> loaded = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.isValid()) {
                loaded.add(entity);
            }
        }
        return loaded;
    }

    public Entity getEntity(UUID uniqueId) {
        for (Entity entity : getEntities()) {
            if (entity.getUniqueId().equals(uniqueId)) {
                return entity;
            }
        }
        return null;
    }

    public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location location = entity.getLocation();
            // Only the entity's location point is tested against the box; Bukkit tests the
            // entity's bounding box, so an entity whose box reaches into the range counts there
            // but not here.
            if (Math.abs(location.getX() - center.getX()) <= x && Math.abs(location.getY() - center.getY()) <= y
                    && Math.abs(location.getZ() - center.getZ()) <= z) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(player -> equals(player.getWorld())).map(Player.class::cast).toList();
    }

    /** The function sees the entity before it enters the world. Only text displays and experience orbs are spawned. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        // Any other entity class throws here, while Paper spawns every spawnable entity type.
        if (type != TextDisplay.class && type != ExperienceOrb.class) {
            throw new IllegalArgumentException("The stand-in spawns no " + type.getSimpleName());
        }
        T entity = type.cast(type == TextDisplay.class ? new TextDisplay(location) : new ExperienceOrb(location));
        if (function != null) {
            function.accept(entity);
        }
        entities.add(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item sits exactly at the given location with no motion, and a line is printed;
        // Bukkit offsets a naturally dropped item a little at random and gives it a small random
        // velocity.
        Item dropped = new Item(location, item);
        entities.add(dropped);
        server.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount() + " at "
                + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return dropped;
    }

    // --- Game rules ---

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return (T) gameRules.getOrDefault(rule, rule.getDefaultValue());
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
