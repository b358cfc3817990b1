// Stand-in for the Paper API (not served by any registry we reach): the plug-ins, their listeners
// and the permissions their plugin.yml declares.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    /** A declared permission: who has it by default, and the children it grants. */
    public record Permission(String defaultValue, Map<String, Boolean> children) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Set<HandlerList> handlerLists = ConcurrentHashMap.newKeySet();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }


    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.print("[" + plugin.getName() + "] Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), exception);
        }
        plugin.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlerLists.forEach(list -> list.unregister(plugin));
        server.getCommandMap().unregister(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException here, not IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        handlerLists.addAll(HandlerList.registerAll(listener, plugin));
    }

    public void callEvent(Event event) {
        HandlerList.call(event);
    }

    // --- Permissions declared in plugin.yml ---

    public void declarePermission(String node, Permission permission) {
        permissions.put(node.toLowerCase(Locale.ROOT), permission);
    }

    public boolean isPermissionDeclared(String node) {
        return permissions.containsKey(node.toLowerCase(Locale.ROOT));
    }

    /** Adds the declared permissions whose default applies to an operator or a non-operator. */
    public void applyDefaults(Map<String, Boolean> effective, boolean op) {
        permissions.forEach((node, permission) -> {
            String value = permission.defaultValue() == null ? "op" : permission.defaultValue().toLowerCase(Locale.ROOT);
            // Paper's permission defaults also accept spellings such as "isop", "operator" and
            // "notoperator", which this stub treats as false.
            boolean granted = switch (value) {
                case "true" -> true;
                case "op" -> op;
                case "not op", "notop", "!op" -> !op;
                default -> false;
            };
            if (granted) {
                applyNode(effective, node, true);
            }
        });
    }

    /** Sets a node and, through its declared children, the nodes it implies. */
    public void applyNode(Map<String, Boolean> effective, String node, boolean value) {
        effective.put(node, value);
        Permission permission = permissions.get(node);
        if (permission != null) {
            permission.children().forEach((child, childValue) -> applyNode(effective, child.toLowerCase(Locale.ROOT), childValue == value));
        }
    }
}
