// Stand-in for the Paper API (not served by any registry we reach): particle kinds.
package org.bukkit;

public enum Particle {
    SOUL_FIRE_FLAME,
    FLAME,
    HAPPY_VILLAGER,
    DUST,
    SOUL,
    END_ROD,
    ENCHANT,
    PORTAL,
    WITCH,
    TOTEM_OF_UNDYING,
    SMOKE,
    HEART;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
