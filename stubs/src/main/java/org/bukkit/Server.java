// Stand-in for the Paper server (not served by any registry we reach): a plain host that loads
// plug-ins from their jars as Paper would, keeps worlds, players, tasks and commands, and performs
// what the console's players and admin do (see StandInServer). It is not a game server.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.command.CommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

public class Server {
    private final File pluginsFolder;
    /** The players who have joined, kept across restarts as a Paper server keeps them. */
    private final File userCache;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new ConcurrentHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final List<Plugin> loadOrder = new ArrayList<>();
    private volatile Thread mainThread = Thread.currentThread();

    public Server(File runFolder, PrintStream out) {
        this.pluginsFolder = new File(runFolder, "plugins");
        this.userCache = new File(runFolder, "usercache.yml");
        this.out = out;
        pluginsFolder.mkdirs();
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(userCache);
        for (String id : cache.getKeys(false)) {
            known.put(UUID.fromString(id), new OfflinePlayer(UUID.fromString(id), cache.getString(id)));
        }
        for (World.Environment environment : World.Environment.values()) {
            String name = switch (environment) {
                case NORMAL -> "world";
                case NETHER -> "world_nether";
                case THE_END -> "world_the_end";
            };
            worlds.put(name, new World(this, name, environment));
        }
        Bukkit.setServer(this);
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    // --- Threads and ticks ---

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    /** One tick of the main thread. */
    public void tick() {
        // Runs only scheduled tasks; unlike a Paper tick, no world, entity or player updates
        // happen.
        scheduler.mainThreadHeartbeat();
    }

    // --- Plug-ins ---

    /** Loads a plug-in jar (or classes folder) through its plugin.yml and calls onLoad. */
    public Plugin loadPlugin(File location) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[]{location.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(location + " has no plugin.yml");
        }
        Map<String, Object> yaml;
        try (InputStream input = descriptor.openStream()) {
            yaml = new Yaml().load(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A missing name, version or main becomes the text null here, where Paper rejects the
        // plugin.yml.
        PluginMeta meta = new PluginMeta(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")),
                String.valueOf(yaml.get("main")));
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, body) -> declarePermission(String.valueOf(node), body));
        }
        Class<?> mainClass = Class.forName(meta.getMainClass(), true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        return install(plugin, meta, loader);
    }

    private void declarePermission(String node, Object body) {
        String defaultValue = "op";
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (body instanceof Map<?, ?> map) {
            if (map.get("default") != null) {
                defaultValue = String.valueOf(map.get("default"));
            }
            if (map.get("children") instanceof Map<?, ?> childMap) {
                childMap.forEach((child, value) -> children.put(String.valueOf(child), Boolean.TRUE.equals(value)));
            }
        }
        pluginManager.declarePermission(node, new PluginManager.Permission(defaultValue, children));
    }

    /** Installs a plug-in (one of the stand-ins, or one loaded from a jar) and calls onLoad. */
    public <T extends Plugin> T install(T plugin, PluginMeta meta, ClassLoader loader) {
        plugin.init(this, meta, new File(pluginsFolder, meta.getName()), loader);
        pluginManager.addPlugin(plugin);
        loadOrder.add(plugin);
        print("[" + meta.getName() + "] Loading " + meta.getName() + " v" + meta.getVersion());
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugins() {
        loadOrder.forEach(pluginManager::enablePlugin);
    }

    public void shutdown() {
        for (Player player : List.copyOf(online.values())) {
            quit(player);
        }
        for (int i = loadOrder.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loadOrder.get(i));
        }
        Bukkit.setServer(null);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    // --- Worlds, players, inventories ---

    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Player getPlayer(UUID uniqueId) {
        return online.get(uniqueId);
    }

    public Player getPlayerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        return known.getOrDefault(uniqueId, new OfflinePlayer(uniqueId, null));
    }

    /** Offline-mode identity: the UUID follows from the name. */
    public OfflinePlayer getOfflinePlayer(String name) {
        // In online mode Paper looks unknown names up remotely instead of deriving the UUID.
        return known.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseGet(() -> new OfflinePlayer(offlineUuid(name), name));
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    // --- What players and the admin do ---

    public Player join(String name, boolean op) {
        UUID uniqueId = getOfflinePlayer(name).getUniqueId();
        // Each join builds a new Player at the main world's spawn, where Paper restores the saved
        // position and inventory.
        Player player = new Player(this, uniqueId, name, getWorld("world").getSpawnLocation());
        player.setOp(op);
        if (known.put(uniqueId, new OfflinePlayer(uniqueId, name)) == null) {
            YamlConfiguration cache = YamlConfiguration.loadConfiguration(userCache);
            cache.set(uniqueId.toString(), name);
            try {
                cache.save(userCache);
            } catch (IOException exception) {
                print("Cannot save " + userCache + ": " + exception.getMessage());
            }
        }
        online.put(uniqueId, player);
        print(name + " joined the game" + (op ? " (op)" : ""));
        // Only the join event fires; Paper fires its login events first.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    /**
     * The player dies of the cause; the killer (a player or a mob, may be null) dealt the last
     * damage, through an arrow for PROJECTILE and lit TNT for the explosions.
     */
    public void kill(Player player, EntityDamageEvent.DamageCause cause, Entity killer) {
        Location location = player.getLocation();
        EntityDamageEvent damage;
        if (killer == null) {
            damage = new EntityDamageEvent(player, cause, 20);
        } else {
            Entity damager = switch (cause) {
                case PROJECTILE -> new Projectile(killer.getLocation(), (LivingEntity) killer);
                case ENTITY_EXPLOSION, BLOCK_EXPLOSION -> new TNTPrimed(location, killer);
                default -> killer;
            };
            damage = new EntityDamageByEntityEvent(damager, player, cause, 20);
        }
        // The damage event is only stored as the last cause, never fired, whereas Paper fires it
        // before the death.
        player.setLastDamageCause(damage);
        player.setKiller(killer instanceof Player killerPlayer ? killerPlayer : null);
        boolean keepInventory = Boolean.TRUE.equals(location.getWorld().getGameRuleValue(GameRule.KEEP_INVENTORY));
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null) {
                    drops.add(item);
                }
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, keepInventory ? 0 : Math.min(100, player.getLevel() * 7), keepInventory);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + " did not die: the death was cancelled");
            return;
        }
        player.setDead(true);
        player.closeInventory();
        print(player.getName() + " died (" + cause + (killer != null ? " by " + describe(killer) : "") + ")");
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
        }
        if (!event.getKeepLevel()) {
            player.setLevel(event.getNewLevel());
            player.setExp(event.getNewExp());
            player.setTotalExperience(event.getNewTotalExp());
        }
        for (ItemStack drop : event.getDrops()) {
            location.getWorld().dropItemNaturally(location, drop);
        }
        if (event.getDroppedExp() > 0) {
            print("[" + location.getWorld().getName() + "] " + event.getDroppedExp() + " experience dropped");
        }
    }

    private static String describe(Entity entity) {
        return entity instanceof Player player ? player.getName() : entity.getType().name();
    }

    /** A mob of the type, standing next to the player, to act as a killer. */
    public LivingEntity mob(EntityType type, Location near) {
        return new LivingEntity(type, near.clone().add(2, 0, 0));
    }

    public void respawn(Player player) {
        // Fires only PlayerPostRespawnEvent and always uses the main world's spawn; Paper first
        // fires PlayerRespawnEvent and may use a bed or anchor.
        player.setDead(false);
        player.teleport(getWorld("world").getSpawnLocation());
        print(player.getName() + " respawned");
        pluginManager.callEvent(new PlayerPostRespawnEvent(player));
    }

    /** A click with the main hand, on the block, or at the air when the block is null. */
    public PlayerInteractEvent interact(Player player, boolean right, Block block) {
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack hand = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        return event;
    }

    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print(player.getName() + " could not break " + block);
            return false;
        }
        // The block turns to air without dropping anything, where a survival break in Paper drops
        // its items.
        block.setType(Material.AIR);
        print(player.getName() + " broke " + block.getX() + " " + block.getY() + " " + block.getZ());
        return true;
    }

    /** An explosion of radius 2, by lit TNT or, with byBlock, by a block; it spares bedrock. */
    public List<Block> explode(Location center, boolean byBlock) {
        List<Block> blocks = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block block = center.getWorld().getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    // Unlike a real explosion, which weighs blast resistance so obsidian survives
                    // too, this clears every non-air block but bedrock within distance 2.
                    if (!block.getType().isAir() && block.getType() != Material.BEDROCK && dx * dx + dy * dy + dz * dz <= 4) {
                        blocks.add(block);
                    }
                }
            }
        }
        boolean cancelled;
        if (byBlock) {
            BlockExplodeEvent event = new BlockExplodeEvent(center.getBlock(), blocks);
            pluginManager.callEvent(event);
            cancelled = event.isCancelled();
        } else {
            EntityExplodeEvent event = new EntityExplodeEvent(new TNTPrimed(center, null), center, blocks);
            pluginManager.callEvent(event);
            cancelled = event.isCancelled();
        }
        if (cancelled) {
            return List.of();
        }
        blocks.forEach(block -> block.setType(Material.AIR));
        print("explosion at " + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ() + " destroyed " + blocks.size() + " blocks");
        return blocks;
    }

    /** A click on a raw slot of the player's open view; false when nothing is open. */
    public boolean click(Player player, int rawSlot, ClickType type) {
        if (player.getOpenInventory().getTopInventory().getHolder() == player) {
            return false;
        }
        // Only fires the event; unlike Paper, an uncancelled click moves no items here.
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, type));
        return true;
    }
}
