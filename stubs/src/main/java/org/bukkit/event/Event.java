// Stand-in for the Paper API (not served by any registry we reach): something that happens on the
// server, handed to the listeners registered for it.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** The stand-in fires every event where it is called, whatever the flag. */
    public Event(boolean isAsync) {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
