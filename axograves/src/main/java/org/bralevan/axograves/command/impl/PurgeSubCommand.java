/*
 * Runs the purge subcommand. It asks the repository to purge expired graves and, once that
 * finishes, scans every loaded world for grave holograms that no active grave backs and removes
 * them. The hologram count is reported only when it is non-zero, followed by the configured
 * success message carrying the purged count from the repository. Holograms are matched in two
 * ways: by a grave id stored in their persistent data, or, for unmarked ones, by the text they
 * display.
 */
package org.bralevan.axograves.command.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axograves.command.SubCommand;
import org.bralevan.axograves.config.MessageService;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bralevan.axograves.util.ColorUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

public class PurgeSubCommand implements SubCommand {
    private final GraveRepository repository;
    private final GraveService graveService;
    private final MessageService messageService;

    public PurgeSubCommand(GraveRepository repository, GraveService graveService, MessageService messageService) {
        this.repository = repository;
        this.graveService = graveService;
        this.messageService = messageService;
    }

    @Override
    public String getName() {
        return "purge";
    }

    @Override
    public String getPermission() {
        return "axograves.admin.purge";
    }

    @Override
    public String getDescription() {
        return "Purgar todas las tumbas expiradas de la base de datos y hologramas huérfanos.";
    }

    @Override
    public String getUsage() {
        return "/ag purge";
    }

    @Override
    public boolean isPlayerOnly() {
        return false;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        repository.purgeExpired().thenAccept(count -> {
            // Cleanup runs inside the purge callback, so both messages are sent only after the
            // purge completes, with the hologram line first.
            int removedHolograms = cleanOrphanHolograms();
            if (removedHolograms > 0) {
                sender.sendMessage(ColorUtil.parse("<green>Se eliminaron <gold>" + removedHolograms + "</gold> hologramas huérfanos del mundo.</green>"));
            }
            messageService.sendMessage(sender, "commands.purge.success", Map.of("count", String.valueOf(count)));
        });
    }

    /**
     * Returns how many TextDisplay entities were removed; returns 0 when there is no grave service
     * to check against.
     */
    private int cleanOrphanHolograms() {
        if (graveService == null) return 0;
        int count = 0;
        // Holograms carrying a string under this key are judged by that id alone; the text
        // fallback below is never reached for them.
        NamespacedKey hologramKey = new NamespacedKey("axograves", "grave_hologram");
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntitiesByClass(TextDisplay.class)) {
                if (entity instanceof TextDisplay td && td.isValid()) {
                    String graveIdStr = td.getPersistentDataContainer().get(hologramKey, PersistentDataType.STRING);

                    if (graveIdStr != null) {
                        try {
                            UUID graveId = UUID.fromString(graveIdStr);
                            // A valid id whose grave is no longer active marks the hologram as
                            // orphaned.
                            if (graveService.getActiveGrave(graveId).isEmpty()) {
                                td.remove();
                                count++;
                            }
                        } catch (Exception ignored) {
                            // Invalid UUID means there's no grave for it, remove it
                            td.remove();
                            count++;
                        }
                        // Marked holograms never fall through to the text check, even when they
                        // are kept.
                        continue;
                    }

                    // Fallback for unmarked holograms: detect them by their text keywords
                    if (td.text() != null) {
                        String plain = PlainTextComponentSerializer.plainText().serialize(td.text());
                        // Unmarked displays count as grave holograms only if their plain text
                        // contains one of these phrases; any other TextDisplay is never touched.
                        if (plain.contains("TUMBA DE") || plain.contains("Murió por:") || plain.contains("Desaparece en:")) {
                            // Keep it only if any active grave is within 3 blocks of it
                            boolean hasActiveGraveNearby = false;
                            Location loc = td.getLocation();
                            for (Grave g : graveService.getAllActiveGraves()) {
                                // The world check comes first because Location.distanceSquared
                                // throws when the two worlds differ. The 9.0 bound is compared
                                // against a squared distance, e.g. a hologram 2 blocks above the
                                // grave gives 4.0 and is kept.
                                if (g.getLocation().getWorld() != null && g.getLocation().getWorld().equals(loc.getWorld())
                                        && g.getLocation().distanceSquared(loc) < 9.0) {
                                    hasActiveGraveNearby = true;
                                    break;
                                }
                            }
                            if (!hasActiveGraveNearby) {
                                td.remove();
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
