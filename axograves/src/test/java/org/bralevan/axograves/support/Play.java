package org.bralevan.axograves.support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** What the job tests do often: a death that makes a grave, commands, and reading what came back. */
public final class Play {
    public static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private Play() {
    }

    /**
     * The player dies of a fall where they stand, with 10 diamonds in slot 5, an iron helmet and
     * level 5; returns the grave once its head stands there. It first lets the join's compass
     * check (20 ticks after joining) pass, so no compass from it lands in the player's slots.
     */
    public static Grave death(TestServer test, Player player) {
        test.tick(21);
        player.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 10));
        player.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        player.setLevel(5);
        Block block = player.getLocation().getBlock();
        test.server.kill(player, DamageCause.FALL, null);
        test.await(() -> test.plugin.getGraveService().getActiveGraveAt(block).isPresent());
        return test.plugin.getGraveService().getActiveGraveAt(block).get();
    }

    public static void run(TestServer test, CommandSender sender, String line) {
        test.server.getCommandMap().dispatch(sender, line);
    }

    /** A listener of another plug-in. */
    public static void listen(TestServer test, Listener listener) {
        test.server.getPluginManager().registerEvents(listener, test.plugin);
    }

    /** Edits the data folder's config.yml (old and new text in pairs), then `ag reload` at the console. */
    public static void config(TestServer test, String... replacements) {
        Path file = test.runFolder.resolve("plugins/AxoGraves/config.yml");
        try {
            String text = Files.readString(file);
            for (int i = 0; i < replacements.length; i += 2) {
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            Files.writeString(file, text);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        run(test, test.server.getConsoleSender(), "ag reload");
    }

    /** Everything the player was sent, as plain text. */
    public static String said(Player player) {
        return player.getReceivedMessages().stream().map(PLAIN::serialize).collect(Collectors.joining("\n"));
    }

    /** The title of the menu the player has open. */
    public static String menu(Player player) {
        return PLAIN.serialize(player.getOpenInventory().getTopInventory().title());
    }

    /** The plain text of each text display in the world's loaded chunks. */
    public static List<String> holograms(World world) {
        return world.getEntitiesByClass(TextDisplay.class).stream().map(display -> PLAIN.serialize(display.text())).toList();
    }

    /** A grave hologram left behind by a grave that no longer exists. */
    public static TextDisplay strayHologram(Location location) {
        return location.getWorld().spawn(location, TextDisplay.class, display -> display.getPersistentDataContainer()
                .set(new NamespacedKey("axograves", "grave_hologram"), PersistentDataType.STRING, UUID.randomUUID().toString()));
    }

    /** The grave's row in the database, or null. */
    public static Grave stored(TestServer test, Grave grave) {
        return test.plugin.getGraveRepository().findById(grave.getId()).join().orElse(null);
    }
}
