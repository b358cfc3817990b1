package org.bralevan.axograves.util;

import org.bralevan.axograves.utils.PluginPermissions;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Permission checks shared by commands, listeners and menus. The admin and teleport checks go
 * through PluginPermissions, so their legacy nodes are accepted too.
 */
public final class PermissionUtil {

    public static final String LIST = "axograves.command.list";
    public static final String USE = "axograves.use";
    public static final String LOOT = "axograves.loot";
    public static final String ADMIN_BYPASS = "axograves.admin.bypass";

    private PermissionUtil() {
    }

    public static boolean isAdmin(CommandSender sender) {
        return PluginPermissions.canAdmin(sender);
    }

    /**
     * Admins may run every subcommand, whatever its own node.
     */
    public static boolean hasSubCommandPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || isAdmin(sender);
    }

    public static boolean canListGraves(CommandSender sender) {
        return sender.hasPermission(LIST);
    }

    public static boolean canUseGraves(Player player) {
        return player.hasPermission(USE);
    }

    public static boolean canLoot(Player player) {
        return player.hasPermission(LOOT);
    }

    /**
     * Lets a player open, claim and teleport to graves owned by others.
     */
    public static boolean hasAdminBypass(Player player) {
        return player.hasPermission(ADMIN_BYPASS) || isAdmin(player);
    }

    public static boolean canTeleportToGrave(Player player) {
        return PluginPermissions.canTeleport(player);
    }
}
