/*
 * Works out how many graves a player may have. Ops and holders of the admin or unlimited
 * permission get -1. Otherwise the largest number in any granted "axograves.limit.<n>" permission
 * wins, and with none the configured "grave.limit" applies, which is itself -1 when unset.
 */
package org.bralevan.axograves.grave.limit;

import org.bralevan.axograves.config.ConfigManager;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class GraveLimitResolver {

    private final ConfigManager configManager;

    public GraveLimitResolver(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public int resolveLimit(Player player) {
        int defaultLimit = configManager.getConfig().getInt("grave.limit", -1);

        if (player == null) {
            return defaultLimit;
        }

        // This runs before the numeric scan, so an unlimited grant beats any numbered limit the
        // player also holds.
        if (player.isOp() || player.hasPermission("axograves.admin") || player.hasPermission("axograves.limit.unlimited")) {
            return -1;
        }

        int maxPermLimit = -1;

        // Only granted permissions count, and suffixes that are not integers are skipped. With
        // limit.3 and limit.10 both granted, the result is 10.
        for (PermissionAttachmentInfo attachment : player.getEffectivePermissions()) {
            if (!attachment.getValue()) continue;

            String perm = attachment.getPermission().toLowerCase();
            if (perm.startsWith("axograves.limit.")) {
                String amountStr = perm.substring("axograves.limit.".length());
                try {
                    int amount = Integer.parseInt(amountStr);
                    if (amount > maxPermLimit) {
                        maxPermLimit = amount;
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        // Only -1 means that no number was found, so a granted limit.0 returns 0 rather than the
        // default.
        if (maxPermLimit != -1) {
            return maxPermLimit;
        }

        return defaultLimit;
    }
}
