// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, handed out in priority order (LOWEST first). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] sorted = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    /**
     * Unlike Bukkit's HandlerList, which throws IllegalStateException for an already registered
     * listener, this adds it again, so it would run twice.
     */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        bake();
    }

    public void unregister(Listener listener) { remove(r -> r.getListener() == listener); }

    public void unregister(Plugin plugin) { remove(r -> r.getPlugin() == plugin); }

    private synchronized void remove(Predicate<RegisteredListener> which) {
        if (listeners.removeIf(which)) bake();
    }

    private void bake() {
        // List.sort is stable, so registration order holds inside one priority.
        List<RegisteredListener> copy = new ArrayList<>(listeners);
        copy.sort(Comparator.comparing(RegisteredListener::getPriority));
        sorted = copy.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() { return sorted; }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.unregister(plugin);
    }
}
