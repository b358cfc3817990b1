// Stand-in for the Paper API (not served by any registry we reach): a player's profile. The
// stand-in has no skin service, so a profile never has textures and completing it adds none.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import java.util.UUID;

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

    public boolean complete() {
        return id != null && name != null;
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
