/*
 * Checks whether a command sender may use admin, info or teleport actions, granting each when the
 * sender holds either the axograves node or the matching maxgrave node.
 */
package org.bralevan.axograves.utils;

import org.bukkit.command.CommandSender;

public final class PluginPermissions {
    public static final String ADMIN = "axograves.admin";
    public static final String INFO = "axograves.info";
    public static final String TELEPORT = "axograves.tp";

    // Legacy permission nodes, accepted alongside the current ones.
    private static final String LEGACY_ADMIN = "maxgrave.admin";
    private static final String LEGACY_INFO = "maxgrave.info";
    private static final String LEGACY_TELEPORT = "maxgrave.tp";

    private PluginPermissions() {
    }

    public static boolean canAdmin(CommandSender sender) {
        // The legacy node is checked only when the current node is missing.
        return sender.hasPermission(ADMIN) || sender.hasPermission(LEGACY_ADMIN);
    }

    public static boolean canInfo(CommandSender sender) {
        return sender.hasPermission(INFO) || sender.hasPermission(LEGACY_INFO);
    }

    public static boolean canTeleport(CommandSender sender) {
        return sender.hasPermission(TELEPORT) || sender.hasPermission(LEGACY_TELEPORT);
    }
}
