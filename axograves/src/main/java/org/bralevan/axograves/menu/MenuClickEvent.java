/*
 * Pairs a menu action with the grave it targets, which may be null; graveIdOptional wraps that id.
 */
package org.bralevan.axograves.menu;

import java.util.Optional;
import java.util.UUID;

public record MenuClickEvent(MenuAction action, UUID graveId) {

    public Optional<UUID> graveIdOptional() {
        return Optional.ofNullable(graveId);
    }
}
