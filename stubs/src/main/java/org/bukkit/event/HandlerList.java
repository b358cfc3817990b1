// Stand-in for the Paper API (not served by any registry we reach): the listeners of one event
// type, called in priority order.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Keeps one event type's registrations sorted by priority and invokes each handler reflectively on
 * dispatch. An event type's list is found by walking up its superclasses to a static
 * getHandlerList.
 */
public class HandlerList {
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    void register(Plugin plugin, Listener listener, Method method, EventHandler handler) {
        method.setAccessible(true);
        registrations.add(new Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    public void unregister(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    void dispatch(Event event) {
        for (Registration registration : registrations) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException exception) {
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + registration.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /**
     * Registers every {@link EventHandler} method of the listener with its event's handler list.
     */
    public static Set<HandlerList> registerAll(Listener listener, Plugin plugin) {
        Set<HandlerList> lists = new HashSet<>();
        // This finds only public methods, inherited ones included, whereas Bukkit also registers
        // non-public handlers declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            HandlerList list = handlerListOf(method.getParameterTypes()[0]);
            list.register(plugin, listener, method, handler);
            lists.add(list);
        }
        return lists;
    }

    public static void call(Event event) {
        event.getHandlers().dispatch(event);
    }

    private static HandlerList handlerListOf(Class<?> eventType) {
        for (Class<?> type = eventType; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Look in the superclass.
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
        throw new IllegalArgumentException(eventType.getName() + " has no static getHandlerList method");
    }
}
