// Stand-in for the Paper API (not served by any registry we reach): something that happens on the
// server, handed to the listeners registered for it.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
