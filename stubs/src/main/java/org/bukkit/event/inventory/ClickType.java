// Stand-in for the Paper API (not served by any registry we reach): how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }


}
