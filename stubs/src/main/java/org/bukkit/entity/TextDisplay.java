// Stand-in for the Paper API (not served by any registry we reach): a floating text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;

/**
 * Holds the text, alignment, shadow and background as plain fields, and a null text becomes empty.
 */
public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean shadowed;
    private Color backgroundColor;

    public TextDisplay(Location location) {
        super(EntityType.TEXT_DISPLAY, location);
    }

    public Component text() {
        return text;
    }

    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
    }


    public void setAlignment(TextAlignment alignment) {
        this.alignment = alignment;
    }


    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }


    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
