/*
 * Registers as a Bukkit listener that keeps a reference to the plugin and has a handler bound to
 * player join events.
 */
package org.bralevan.axograves.listeners;

import org.bralevan.axograves.AxoGraves;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class ConnectionEventHandler implements Listener {

    private final AxoGraves plugin;

    public ConnectionEventHandler(AxoGraves plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
    }
}
