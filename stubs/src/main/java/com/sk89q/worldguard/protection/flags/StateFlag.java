// Stand-in for WorldGuard (not served by any registry we reach): a flag that allows or denies.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    /** The default is not applied: a query answers only from the regions that set the flag. */
    public StateFlag(String name, boolean def) {
        super(name);
    }
}
