// Stand-in for the Paper API (not served by any registry we reach): entity kinds.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITHER, WARDEN, BLAZE, PILLAGER,
    ARROW, TNT, ITEM, TEXT_DISPLAY, EXPERIENCE_ORB
}
