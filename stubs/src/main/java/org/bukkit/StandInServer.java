// The stand-in Paper server's console (not a game server): starts the server, installs the chosen
// stand-in plug-ins, loads every jar of its plugins folder, ticks 20 times a second and reads one
// line at a time from standard input: a console command, or a verb by which a person plays the
// server's players and admin. `help` lists the verbs.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import io.papermc.paper.plugin.configuration.PluginMeta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axohologram.AxoHologram;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Skull;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {
    private static final String HELP = """
            Verbs (anything else runs as a console command, e.g. `ag info`):
              join <player> [op] | quit <player> | perm <player> <node> <true|false> | meta <player> <key> <value>
              as <player> <command line> | tab <player|console> <partial line>
              give <player> <MATERIAL> [amount] [slot] | hold <player> <slot> | xp <player> <level> | inv <player>
              tp <player> <world> <x> <y> <z> | sneak <player> <on|off>
              die <player> <DAMAGE_CAUSE> [<player>|<ENTITY_TYPE>] | respawn <player>
              rightclick <player> [<x> <y> <z>] | leftclick <player> [<x> <y> <z>] | break <player> <x> <y> <z>
              explode <world> <x> <y> <z> [block]
              click <player> <raw slot> [left|right|shift] | close <player> | view <player>
              block <world> <x> <y> <z> | setblock <world> <x> <y> <z> <MATERIAL> | entities <world>
              gamerule <world> keepInventory <true|false> | unload <world> <cx> <cz> | load <world> <cx> <cz>
              particles <player> | region <name> <world> <x1> <y1> <z1> <x2> <y2> <z2> create-grave <allow|deny>
              wait <ticks> | stop""";
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server;
    private boolean running = true;

    private StandInServer(Server server) {
        this.server = server;
    }

    /**
     * Options: --run DIR (run folder, default "run"), --plugin JAR (copied into DIR/plugins first),
     * --with NAME,... (stand-ins installed: WorldGuard, WorldEdit, FastAsyncWorldEdit, AxoHologram).
     */
    public static void main(String[] args) throws Exception {
        File runFolder = new File("run");
        List<File> jars = new ArrayList<>();
        Set<String> installed = new HashSet<>();
        // A last option with no value after it is skipped, not rejected.
        for (int i = 0; i < args.length - 1; i += 2) {
            switch (args[i]) {
                case "--run" -> runFolder = new File(args[i + 1]);
                case "--plugin" -> jars.add(new File(args[i + 1]));
                case "--with" -> installed.addAll(Arrays.asList(args[i + 1].split(",")));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Server server = new Server(runFolder, System.out);
        for (File jar : jars) {
            Files.copy(jar.toPath(), new File(server.getPluginsFolder(), jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        installStandIns(server, installed);
        File[] pluginJars = server.getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : pluginJars == null ? new File[0] : pluginJars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        server.print("Done! The stand-in server is running; type `help` for the verbs.");
        new StandInServer(server).run();
    }

    /** Installs the stand-ins of the named plug-ins, before the jars load, as a soft dependency wants. */
    public static void installStandIns(Server server, Set<String> names) {
        for (String name : names) {
            Plugin plugin = switch (name) {
                case "WorldGuard" -> new WorldGuardPlugin();
                case "AxoHologram" -> new AxoHologram();
                // WorldEdit and FastAsyncWorldEdit become empty plug-ins: a dependency finds a
                // plug-in by that name, but none of its features.
                case "WorldEdit", "FastAsyncWorldEdit" -> new JavaPlugin() {
                };
                default -> throw new IllegalArgumentException("No stand-in for " + name);
            };
            server.install(plugin, new PluginMeta(name, "stand-in", plugin.getClass().getName()), StandInServer.class.getClassLoader());
        }
    }

    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // End of input.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.setMainThread(Thread.currentThread());
        long next = System.nanoTime();
        while (running) {
            String line;
            while (running && (line = lines.poll()) != null) {
                handle(line.stripLeading());
            }
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        }
        server.shutdown();
        server.print("Server stopped.");
    }

    private void handle(String line) {
        // Blank lines and lines starting with # do nothing here, so piped-in input can hold notes;
        // Paper's console has no such skip.
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        String[] w = line.trim().split(" +");
        try {
            if (!verb(w, line)) {
                server.getCommandMap().dispatch(server.getConsoleSender(), withoutSlash(line).trim());
            }
        } catch (RuntimeException exception) {
            server.print("Cannot do that: " + exception);
        }
    }

    private boolean verb(String[] w, String line) {
        // A first word that names a verb never reaches the command map, so help, give, tp,
        // gamerule and stop run here rather than as the Paper commands of those names.
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "help" -> server.print(HELP);
            case "stop" -> running = false;
            case "wait" -> {
                for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                    server.tick();
                    sleep();
                }
            }
            case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(w[1]));
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "meta" -> player(w[1]).setMetadata(w[2], new MetadataValue(null, w[3]));
            case "as" -> {
                String command = line.split(" +", 3)[2];
                server.getCommandMap().dispatch(player(w[1]), withoutSlash(command));
            }
            case "tab" -> {
                CommandSender sender = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(w[1]);
                String partial = line.replaceFirst("^\\S+ +\\S+ ", "");
                server.print("suggestions: " + server.getCommandMap().tabComplete(sender, withoutSlash(partial)));
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                if (w.length > 4) {
                    player(w[1]).getInventory().setItem(Integer.parseInt(w[4]), item);
                } else {
                    player(w[1]).getInventory().addItem(item);
                }
            }
            case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "xp" -> {
                player(w[1]).setLevel(Integer.parseInt(w[2]));
                player(w[1]).setExp(0F);
            }
            case "inv" -> printInventory(player(w[1]));
            case "tp" -> player(w[1]).teleport(location(world(w[2]), w, 3));
            case "sneak" -> player(w[1]).setSneaking(w[2].equalsIgnoreCase("on"));
            case "die" -> {
                Player player = player(w[1]);
                Entity killer = null;
                if (w.length > 3) {
                    Player killerPlayer = server.getPlayerExact(w[3]);
                    killer = killerPlayer != null ? killerPlayer
                            : server.mob(EntityType.valueOf(w[3].toUpperCase(Locale.ROOT)), player.getLocation());
                }
                server.kill(player, EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT)), killer);
            }
            case "respawn" -> server.respawn(player(w[1]));
            case "rightclick", "leftclick" -> {
                Player player = player(w[1]);
                Block block = w.length > 4 ? location(player.getWorld(), w, 2).getBlock() : null;
                server.interact(player, w[0].equalsIgnoreCase("rightclick"), block);
            }
            case "break" -> server.breakBlock(player(w[1]), location(player(w[1]).getWorld(), w, 2).getBlock());
            case "explode" -> server.explode(location(world(w[1]), w, 2), w.length > 5 && w[5].equalsIgnoreCase("block"));
            case "click" -> {
                ClickType type = w.length > 3 ? switch (w[3].toLowerCase(Locale.ROOT)) {
                    case "right" -> ClickType.RIGHT;
                    case "shift" -> ClickType.SHIFT_LEFT;
                    default -> ClickType.LEFT;
                } : ClickType.LEFT;
                if (!server.click(player(w[1]), Integer.parseInt(w[2]), type)) {
                    server.print(w[1] + " has no menu open");
                }
            }
            case "close" -> player(w[1]).closeInventory();
            case "view" -> printView(player(w[1]));
            case "block" -> printBlock(location(world(w[1]), w, 2).getBlock());
            case "setblock" -> location(world(w[1]), w, 2).getBlock().setType(Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
            case "entities" -> printEntities(world(w[1]));
            // The rule name in w[2] is not read, so any name sets keepInventory; Paper's gamerule
            // command rejects unknown rules.
            case "gamerule" -> world(w[1]).setGameRule(GameRule.KEEP_INVENTORY, Boolean.parseBoolean(w[3]));
            case "unload" -> server.print(world(w[1]).unloadChunk(Integer.parseInt(w[2]), Integer.parseInt(w[3])) ? "unloaded" : "was not loaded");
            case "load" -> server.print(world(w[1]).loadChunk(Integer.parseInt(w[2]), Integer.parseInt(w[3])) ? "loaded" : "was loaded already");
            case "particles" -> player(w[1]).takeParticles().forEach(particle -> server.print("  " + particle));
            case "region" -> defineRegion(w);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void defineRegion(String[] w) {
        WorldGuard worldGuard = WorldGuard.getInstance();
        StateFlag flag = (StateFlag) worldGuard.getFlagRegistry().get(w[9]);
        if (flag == null) {
            throw new IllegalArgumentException("No flag " + w[9] + " is registered");
        }
        ProtectedRegion region = new ProtectedRegion(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]),
                Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]), Integer.parseInt(w[8]));
        region.setFlag(flag, StateFlag.State.valueOf(w[10].toUpperCase(Locale.ROOT)));
        worldGuard.getPlatform().getRegionContainer().addRegion(region);
        server.print("region " + w[1] + " defined");
    }

    private void printInventory(Player player) {
        server.print(player.getName() + ": level " + player.getLevel() + ", progress " + player.getExp()
                + ", held slot " + player.getInventory().getHeldItemSlot());
        printSlots(player.getInventory());
    }

    private void printView(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getHolder() == player) {
            server.print(player.getName() + " has no menu open");
            return;
        }
        server.print(player.getName() + " sees \"" + PLAIN.serialize(top.title()) + "\" (" + top.getSize() + " slots)");
        printSlots(top);
    }

    /** Each slot that holds an item, with its number. */
    private void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                server.print("  " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private void printBlock(Block block) {
        BlockState state = block.getState();
        String detail = "";
        if (state instanceof Skull skull) {
            detail = " owner=" + (skull.getPlayerProfile() != null ? skull.getPlayerProfile().getName() : null)
                    + " data=" + skull.getPersistentDataContainer().getKeys();
        }
        server.print(block + detail);
    }

    private void printEntities(World world) {
        for (Entity entity : world.getEntities()) {
            Location at = entity.getLocation();
            String where = String.format(Locale.ROOT, " at %.1f %.1f %.1f", at.getX(), at.getY(), at.getZ());
            if (entity instanceof TextDisplay display) {
                String tags = display.getPersistentDataContainer().isEmpty() ? "" : " " + display.getPersistentDataContainer().getKeys();
                server.print("  text display" + where + tags + ": " + PLAIN.serialize(display.text()).replace("\n", " / "));
            } else if (entity instanceof Item item) {
                server.print("  item" + where + ": " + describe(item.getItemStack()));
            } else if (entity instanceof ExperienceOrb orb) {
                server.print("  experience orb" + where + ": " + orb.getExperience() + " EXP");
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.displayName() != null) {
            text.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        }
        if (meta != null && meta.lore() != null) {
            for (Component lore : meta.lore()) {
                text.append(" | ").append(PLAIN.serialize(lore));
            }
        }
        return text.toString();
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Location location(World world, String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    /** A command line as typed in chat, with its leading slash, or without it. */
    private static String withoutSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }

    private static void sleep() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
