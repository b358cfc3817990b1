// Stand-in for WorldGuard (not served by any registry we reach): a player as regions see them.
package com.sk89q.worldguard;

import java.util.UUID;

import org.bukkit.entity.Player;

public class LocalPlayer {
    private final Player player;

    public LocalPlayer(Player player) {
        this.player = player;
    }

    public String getName() {
        return player.getName();
    }

    public UUID getUniqueId() {
        return player.getUniqueId();
    }
}
