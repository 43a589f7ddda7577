// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a listener, with its priority and ignoreCancelled flag. */
public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<?> eventType;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.eventType = method.getParameterTypes()[0];
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    public boolean isIgnoringCancelled() { return ignoreCancelled; }

    /**
     * Calls the method if the event is of its parameter type (a list is shared with subclasses)
     * and, when it ignores cancelled events, the event is not cancelled.
     */
    public void callEvent(Event event) throws Throwable {
        if (!eventType.isInstance(event)) return;
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            // The handler's own exception is rethrown here, while Bukkit's callEvent declares
            // EventException and reports handler failures wrapped in it.
            throw e.getCause();
        }
    }
}
