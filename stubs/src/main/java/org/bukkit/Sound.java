// Stand-in for the Paper API (not served by any registry we reach): the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP,
    UI_BUTTON_CLICK,
    ENTITY_PLAYER_LEVELUP
}
