// Stand-in for the Paper API (not served by any registry we reach): a player known by name and
// UUID, online or not.
package org.bukkit;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final UUID uniqueId;
    private final String name;

    public OfflinePlayer(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(uniqueId, name);
    }

    public Player getPlayer() {
        return Bukkit.getPlayer(uniqueId);
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }
}
