// Stand-in for WorldGuard (not served by any registry we reach): the flags by name. A name can be
// registered once, and only before WorldGuard is enabled.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

public class FlagRegistry {
    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();
    private volatile boolean initialized;

    public void register(Flag<?> flag) throws FlagConflictException {
        if (initialized) {
            throw new IllegalStateException("New flags cannot be registered at this time");
        }
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
            throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        }
    }

    public Flag<?> get(String name) {
        return flags.get(name.toLowerCase(Locale.ROOT));
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}
