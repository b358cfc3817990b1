// Stand-in for the Paper API (not served by any registry we reach): a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
