// Stand-in for WorldGuard (not served by any registry we reach): a flag name is already taken.
package com.sk89q.worldguard.protection.flags.registry;

public class FlagConflictException extends Exception {
    public FlagConflictException(String message) {
        super(message);
    }
}
