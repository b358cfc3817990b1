package org.bralevan.axograves.grave.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bralevan.axograves.death.DeathInfo;
import org.bukkit.Location;

/**
 * Represents a grave containing a player's dropped items after death.
 * <p>
 * Each grave contains metadata about the death (who, when, where, how),
 * the items that were dropped, and their original inventory slot positions.
 * </p>
 */
public class Grave {

    private final UUID id;
    private final UUID ownerUuid;
    private final String ownerName;
    private volatile Location location;
    private final Instant createdAt;
    private final Instant expiresAt;
    private final DeathInfo deathInfo;
    private final List<GraveItem> items;
    private volatile int storedExperience;
    private volatile GraveState state;
    private volatile UUID textDisplayUuid;

    public Grave(
            UUID id,
            UUID ownerUuid,
            String ownerName,
            Location location,
            Instant createdAt,
            Instant expiresAt,
            DeathInfo deathInfo,
            List<GraveItem> items,
            int storedExperience,
            GraveState state
    ) {
        this.id = Objects.requireNonNull(id, "Grave ID cannot be null");
        this.ownerUuid = Objects.requireNonNull(ownerUuid, "Owner UUID cannot be null");
        this.ownerName = ownerName != null ? ownerName : "Unknown";
        // Location is mutable, so it is copied on the way in and out; changing the caller's object
        // never moves the grave.
        this.location = Objects.requireNonNull(location, "Location cannot be null").clone();
        this.createdAt = createdAt != null ? createdAt : Instant.now();
        // A null expiry means the grave never expires: isExpired stays false and
        // getRemainingSeconds returns Long.MAX_VALUE.
        this.expiresAt = expiresAt;
        this.deathInfo = deathInfo != null ? deathInfo : DeathInfo.unknown();
        // Use CopyOnWriteArrayList for thread-safe iteration
        this.items = new CopyOnWriteArrayList<>(items != null ? items : Collections.emptyList());
        // Negative experience is stored as zero, e.g. -5 becomes 0.
        this.storedExperience = Math.max(0, storedExperience);
        this.state = state != null ? state : GraveState.ACTIVE;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = Objects.requireNonNull(location, "Location cannot be null").clone();
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public DeathInfo getDeathInfo() {
        return deathInfo;
    }

    public List<GraveItem> getItems() {
        // Returns a snapshot, so changes to the returned list do not touch the grave; use
        // setItems, removeItem or replaceItem instead.
        return new ArrayList<>(items);
    }

    public void setItems(List<GraveItem> newItems) {
        // Clear and addAll are two separate writes, so a reader between them sees an empty list.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
    }

    public void removeItem(GraveItem item) {
        items.remove(item);
    }

    public void replaceItem(GraveItem oldItem, GraveItem newItem) {
        // Matching uses GraveItem.equals, which compares slot and serialized bytes, and only the
        // first match is replaced. If nothing matches, the new item is appended.
        int index = items.indexOf(oldItem);
        if (index != -1) {
            items.set(index, newItem);
        } else {
            items.add(newItem);
        }
    }

    public int getStoredExperience() {
        return storedExperience;
    }

    public void setStoredExperience(int storedExperience) {
        this.storedExperience = Math.max(0, storedExperience);
    }

    public GraveState getState() {
        return state;
    }

    public void setState(GraveState state) {
        this.state = state;
    }

    public UUID getTextDisplayUuid() {
        return textDisplayUuid;
    }

    public void setTextDisplayUuid(UUID textDisplayUuid) {
        this.textDisplayUuid = textDisplayUuid;
    }

    /**
     * Checks if this grave has expired based on its expiration timestamp.
     *
     * @return true if the grave has expired, false if it's still active
     */
    public boolean isExpired() {
        if (expiresAt == null) {
            return false;
        }
        // At exactly expiresAt the grave is not yet expired; it becomes expired only after that
        // instant.
        return Instant.now().isAfter(expiresAt);
    }

    /**
     * Gets the remaining time in seconds until this grave expires.
     * Returns Long.MAX_VALUE if the grave never expires.
     *
     * @return Remaining seconds until expiration, or Long.MAX_VALUE
     */
    public long getRemainingSeconds() {
        if (expiresAt == null) {
            return Long.MAX_VALUE;
        }
        // Both instants are cut to whole seconds, e.g. expiry 100.9s and now 99.2s gives 1. A past
        // expiry gives 0.
        long sec = expiresAt.getEpochSecond() - Instant.now().getEpochSecond();
        return Math.max(0, sec);
    }

    /**
     * Checks if this grave contains no items and no experience.
     *
     * @return true if the grave is empty, false otherwise
     */
    public boolean isEmpty() {
        // True for an empty item list with zero experience. Each item may be deserialized to check
        // for air.
        return items.stream().allMatch(GraveItem::isEmpty) && storedExperience <= 0;
    }

    public int getNonEmptyItemCount() {
        return (int) items.stream()
                .filter(item -> !item.isEmpty())
                .count();
    }

    public boolean isOwner(UUID uuid) {
        return this.ownerUuid.equals(uuid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Grave grave = (Grave) o;
        // Identity is the ID alone, so changing state, items or location keeps hash-based lookups
        // valid.
        return id.equals(grave.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
