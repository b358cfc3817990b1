// Stand-in for WorldEdit (not served by any registry we reach): a position in a named world.
package com.sk89q.worldedit.util;

public record Location(String worldName, double x, double y, double z) {
}
