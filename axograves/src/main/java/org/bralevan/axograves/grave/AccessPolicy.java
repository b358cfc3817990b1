/*
 * Returns true only when public player-kill access is enabled and a player did the killing.
 */
package org.bralevan.axograves.grave;

public final class AccessPolicy {

    private AccessPolicy() {
    }

    public static boolean resolveVisibility(boolean publicPlayerKillAccessEnabled, boolean killedByPlayer) {
        return publicPlayerKillAccessEnabled && killedByPlayer;
    }

}
