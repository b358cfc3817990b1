// Stand-in for the Paper API (not served by any registry we reach): an item's name, lore, flags,
// glint and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * In Paper, ItemMeta is an interface whose objects come from the server's item factory; this stub
 * is a concrete class that keeps every value in its own fields and can be built with new.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainer container = new PersistentDataContainer();

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }


    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean glintOverride) {
        this.glintOverride = glintOverride;
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    /** True when nothing is set, as on a fresh item. */
    public boolean isEmpty() {
        return equals(blank());
    }

    /** A new meta of the same kind with nothing set. */
    protected ItemMeta blank() {
        return new ItemMeta();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.container = container.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && other instanceof ItemMeta that
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && Objects.equals(glintOverride, that.glintOverride) && flags.equals(that.flags)
                && container.equals(that.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride, flags);
    }
}
