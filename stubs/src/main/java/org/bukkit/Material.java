// Stand-in for the Paper API (not served by any registry we reach): the materials the plug-in and
// the stand-in's console use, with whether each is a block, solid, and its stack size.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(Kind.GAS), CAVE_AIR(Kind.GAS), VOID_AIR(Kind.GAS),
    WATER(Kind.LIQUID), LAVA(Kind.LIQUID),
    FIRE(Kind.OPEN), SOUL_FIRE(Kind.OPEN), SWEET_BERRY_BUSH(Kind.OPEN), WITHER_ROSE(Kind.OPEN), TORCH(Kind.OPEN),
    SHORT_GRASS(Kind.OPEN), POWDER_SNOW(Kind.OPEN),
    STONE(Kind.SOLID), DIRT(Kind.SOLID), GRASS_BLOCK(Kind.SOLID), BEDROCK(Kind.SOLID), COBBLESTONE(Kind.SOLID),
    SAND(Kind.SOLID), GRAVEL(Kind.SOLID), OAK_LOG(Kind.SOLID), OAK_PLANKS(Kind.SOLID), GLASS(Kind.SOLID),
    NETHERRACK(Kind.SOLID), END_STONE(Kind.SOLID), OBSIDIAN(Kind.SOLID), MAGMA_BLOCK(Kind.SOLID),
    CACTUS(Kind.SOLID), CAMPFIRE(Kind.SOLID), SOUL_CAMPFIRE(Kind.SOLID), CHEST(Kind.SOLID), TNT(Kind.SOLID),
    PLAYER_HEAD(Kind.SOLID), PLAYER_WALL_HEAD(Kind.SOLID), BARRIER(Kind.SOLID),
    COMPASS(Kind.ITEM), RECOVERY_COMPASS(Kind.ITEM), BOOK(Kind.ITEM), EXPERIENCE_BOTTLE(Kind.ITEM),
    NETHER_STAR(Kind.ITEM), ARROW(Kind.ITEM), DIAMOND(Kind.ITEM), IRON_INGOT(Kind.ITEM), GOLD_INGOT(Kind.ITEM),
    BREAD(Kind.ITEM), STICK(Kind.ITEM), GOLDEN_APPLE(Kind.ITEM), GRAY_STAINED_GLASS_PANE(Kind.ITEM),
    ENDER_PEARL(Kind.STACK16), SNOWBALL(Kind.STACK16),
    DIAMOND_SWORD(Kind.TOOL), IRON_SWORD(Kind.TOOL), DIAMOND_PICKAXE(Kind.TOOL), BOW(Kind.TOOL), SHIELD(Kind.TOOL),
    TOTEM_OF_UNDYING(Kind.TOOL), DIAMOND_HELMET(Kind.TOOL), DIAMOND_CHESTPLATE(Kind.TOOL),
    DIAMOND_LEGGINGS(Kind.TOOL), DIAMOND_BOOTS(Kind.TOOL), IRON_HELMET(Kind.TOOL), IRON_CHESTPLATE(Kind.TOOL),
    IRON_LEGGINGS(Kind.TOOL), IRON_BOOTS(Kind.TOOL), ELYTRA(Kind.TOOL);

    private enum Kind { GAS, LIQUID, OPEN, SOLID, ITEM, STACK16, TOOL }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return kind == Kind.GAS;
    }


    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isLiquid() {
        return kind == Kind.LIQUID;
    }

    public int getMaxStackSize() {
        return kind == Kind.TOOL ? 1 : kind == Kind.STACK16 ? 16 : 64;
    }

    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Unlike Bukkit, this also trims the ends and strips the minecraft: prefix in any letter
        // case.
        String normalized = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
