// Stand-in for the Paper API (not served by any registry we reach): typed key/value data kept on
// items, blocks and entities.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * In Paper this is an interface; in this stub each key remembers the exact type object it was set
 * with.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    private final Map<NamespacedKey, PersistentDataType<?, ?>> types = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
        types.put(key, type);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A key stored under another type gives null here, whereas Paper's get throws
        // IllegalArgumentException for that case.
        if (!has(key, type)) {
            return null;
        }
        return type.getComplexType().cast(values.get(key));
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return types.get(key) == type;
    }

    public boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
        types.remove(key);
    }

    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The stored type of a key, for copying and serialising. */
    public PersistentDataType<?, ?> getType(NamespacedKey key) {
        return types.get(key);
    }

    public Object getRaw(NamespacedKey key) {
        return values.get(key);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        for (NamespacedKey key : values.keySet()) {
            copy.set(key, (PersistentDataType) types.get(key), values.get(key));
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.equals(that.values) && types.equals(that.types);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
