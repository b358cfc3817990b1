// Stand-in for the Paper API (not served by any registry we reach): an ARGB colour.
package org.bukkit;

/**
 * With no equals override, same-channel colours are unequal here; Bukkit's Color compares them by
 * value.
 */
public final class Color {
    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int channel : new int[]{alpha, red, green, blue}) {
            if (channel < 0 || channel > 255) {
                throw new IllegalArgumentException("Colour channel out of range: " + channel);
            }
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }





    @Override
    public String toString() {
        return "Color[a=" + alpha + ",r=" + red + ",g=" + green + ",b=" + blue + "]";
    }
}
