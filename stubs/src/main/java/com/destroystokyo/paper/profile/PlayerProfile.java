// Stand-in for the Paper API (not served by any registry we reach): a player's profile. The
// stand-in has no skin service, so a profile never has textures and updating it adds none.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasTextures() {
        return false;
    }

    /** Completes off the main thread, as Paper's lookup does; with no skin service, nothing is added. */
    public CompletableFuture<PlayerProfile> update() {
        return CompletableFuture.supplyAsync(() -> new PlayerProfile(id, name));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlayerProfile that && Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
