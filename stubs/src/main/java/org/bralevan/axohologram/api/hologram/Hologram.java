// Stand-in for the AxoHologram plug-in (not served by any registry we reach): one hologram, its
// lines in MiniMessage and how it is drawn as a text display.
package org.bralevan.axohologram.api.hologram;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.TextDisplay;

public class Hologram {
    private final String id;
    private Location location;
    private List<String> lines;
    private boolean persistent;
    private Display.Billboard billboard = Display.Billboard.CENTER;
    private TextDisplay.TextAlignment alignment = TextDisplay.TextAlignment.CENTER;
    private boolean textShadow;
    private Color backgroundColor;
    private TextDisplay display;

    public Hologram(String id, Location location, List<String> lines) {
        this.id = id;
        this.location = location.clone();
        this.lines = List.copyOf(lines);
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Moves the hologram; with update, a shown one is redrawn at once. */
    public void setLocation(Location location, boolean update) {
        this.location = location.clone();
        if (update) {
            render(false);
        }
    }


    public void setLines(List<String> lines) {
        this.lines = List.copyOf(lines);
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setBillboard(Display.Billboard billboard) {
        this.billboard = billboard;
    }

    public void setAlignment(TextDisplay.TextAlignment alignment) {
        this.alignment = alignment;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Draws the hologram; unless spawn is set, only one already shown is redrawn. */
    public void render(boolean spawn) {
        Component text = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            text = text.append(i > 0 ? Component.newline() : Component.empty()).append(MiniMessage.miniMessage().deserialize(lines.get(i)));
        }
        if (display == null || !display.isValid()) {
            if (!spawn || !location.isChunkLoaded()) {
                return;
            }
            display = location.getWorld().spawn(location, TextDisplay.class, null);
        }
        display.teleport(location);
        display.text(text);
        display.setPersistent(persistent);
        display.setBillboard(billboard);
        display.setAlignment(alignment);
        display.setShadowed(textShadow);
        display.setBackgroundColor(backgroundColor);
    }

    public void hide() {
        if (display != null) {
            display.remove();
            display = null;
        }
    }
}
