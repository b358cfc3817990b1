/*
 * Allows a new grave unless the single-active limit is on and the player already has one.
 */
package org.bralevan.axograves.grave;

public final class CreationPolicy {

    private CreationPolicy() {
    }

    public static boolean canCreate(boolean singleActiveLimitEnabled, boolean playerHasActiveGrave) {
        return !singleActiveLimitEnabled || !playerHasActiveGrave;
    }

}
