package org.bralevan.axograves.grave.model;

/**
 * Represents the current state of a grave in its lifecycle.
 */
public enum GraveState {

    /**
     * Grave is active.
     */
    ACTIVE,

    /**
     * Grave is currently being claimed.
     */
    CLAIMING,

    /**
     * Grave has been claimed.
     */
    CLAIMED,

    /**
     * Grave has expired.
     */
    EXPIRED,

    /**
     * Grave has been removed.
     */
    REMOVED
}
