// Stand-in for the Paper API (not served by any registry we reach): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    protected final Block block;
    private final Material type;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return type;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) {
            return false;
        }
        block.setType(type, applyPhysics);
        return true;
    }
}
