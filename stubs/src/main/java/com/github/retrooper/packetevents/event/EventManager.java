// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds the listeners by priority and runs them; a failing listener is logged and skipped. */
public class EventManager {
    private final List<PacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

    public synchronized PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        int i = 0;
        // Stable: equal priorities keep their registration order.
        while (i < listeners.size() && listeners.get(i).getPriority().compareTo(listener.getPriority()) <= 0) i++;
        listeners.add(i, listener);
        return listener;
    }

    public synchronized void unregisterAllListeners() {
        listeners.clear();
    }

    public void callEvent(PacketReceiveEvent event) {
        each(l -> l.onPacketReceive(event));
        event.settle();
    }

    public void callEvent(PacketSendEvent event) {
        each(l -> l.onPacketSend(event));
        event.settle();
    }

    public void callEvent(UserDisconnectEvent event) {
        each(l -> l.onUserDisconnect(event));
    }

    private void each(Consumer<PacketListenerAbstract> call) {
        for (PacketListenerAbstract l : listeners) {
            try {
                call.accept(l);
            } catch (Throwable t) {
                Logger.getLogger("PacketEvents").log(Level.WARNING,
                        "Listener " + l.getClass().getName() + " failed", t);
            }
        }
    }
}
