// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * What the stand-in server calls: connections, client packets in, server packets out. Listeners
 * run only while an API is set and initialized; without one packets pass untouched.
 * "who" is a User or the server's player (org.bukkit.entity.Player).
 */
public final class ServerHooks {
    private static final Map<UUID, User> USERS = new ConcurrentHashMap<>();
    private static final Map<User, Object> PLAYERS = new ConcurrentHashMap<>();
    private static volatile BiConsumer<Object, PacketWrapper<?>> output = (who, packet) -> { };
    private static volatile Consumer<Object> closer = who -> { };

    private ServerHooks() {
    }

    /** Where packets that went out land: (player, or the User before it has one; packet). */
    public static void setOutput(BiConsumer<Object, PacketWrapper<?>> sink) {
        output = sink;
    }

    /** Called when a User's connection is closed (User#closeConnection): (player or User). */
    public static void setCloser(Consumer<Object> onClose) {
        closer = onClose;
    }

    /** A client connects; the User starts in the given state (CONFIGURATION before the player exists). */
    public static User connect(UUID uuid, String name, ClientVersion version, InetSocketAddress address,
                               Object channel, ConnectionState state) {
        User user = new User(channel, state, version, new UserProfile(uuid, name), address);
        USERS.put(uuid, user);
        return user;
    }

    /** The client's player now exists: link it, switch to PLAY. */
    public static void link(User user, Object player, int entityId) {
        user.setEntityId(entityId);
        user.setConnectionState(ConnectionState.PLAY);
        PLAYERS.put(user, player);
    }

    /** connect + link in one step; channel: the server's network channel of the client. */
    public static User join(Object player, UUID uuid, String name, int entityId, ClientVersion version,
                            InetSocketAddress address, Object channel) {
        User user = connect(uuid, name, version, address, channel, ConnectionState.PLAY);
        link(user, player, entityId);
        return user;
    }

    /** The connection ended: UserDisconnectEvent to the listeners, then the User is forgotten. */
    public static void quit(Object who) {
        User user = user(who);
        if (user == null) return;
        PacketEventsAPI api = live();
        if (api != null) api.getEventManager().callEvent(new UserDisconnectEvent(user));
        USERS.remove(user.getUUID(), user);
        PLAYERS.remove(user);
    }

    public static User user(Object who) {
        if (who instanceof User u) return u;
        if (who instanceof Player p) return USERS.get(p.getUniqueId());
        return null;
    }

    public static Object player(User user) {
        return user == null ? null : PLAYERS.get(user);
    }

    /**
     * A client packet arrives: receive listeners by priority. The event tells whether it was
     * cancelled, and getWrapper() is the packet as the listeners left it.
     */
    public static PacketReceiveEvent receive(Object who, PacketWrapper<?> packet) {
        User user = user(who);
        Object player = playerOf(user, who);
        PacketEventsAPI api = live();
        PacketReceiveEvent event = new PacketReceiveEvent(user, player, packet,
                api == null || api.getSettings().reEncodeByDefault());
        if (api != null) api.getEventManager().callEvent(event);
        return event;
    }

    /**
     * A server packet to a client: send listeners unless silently, then out, then the event's tasks
     * after send. False when cancelled or the connection is closed. May be called from any thread.
     */
    public static boolean send(Object who, PacketWrapper<?> packet, boolean silently) {
        User user = user(who);
        if (user != null && !user.isOpen()) return false;
        Object player = playerOf(user, who);
        PacketEventsAPI api = live();
        Object target = player != null ? player : user;
        if (silently || api == null) {
            output.accept(target, packet);
            return true;
        }
        PacketSendEvent event = new PacketSendEvent(user, player, packet, api.getSettings().reEncodeByDefault());
        api.getEventManager().callEvent(event);
        if (event.isCancelled()) return false;
        output.accept(target, event.getWrapper());
        for (Runnable task : event.getTasksAfterSend()) {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger("PacketEvents").log(Level.WARNING, "Task after send failed", t);
            }
        }
        return true;
    }

    /** User#closeConnection landed here. */
    public static void closed(User user) {
        Object player = PLAYERS.get(user);
        closer.accept(player != null ? player : user);
    }

    /** The linked player, else who itself when it is not a bare User. */
    private static Object playerOf(User user, Object who) {
        Object linked = user == null ? null : PLAYERS.get(user);
        return linked != null ? linked : who instanceof User ? null : who;
    }

    private static PacketEventsAPI live() {
        PacketEventsAPI api = PacketEvents.getAPI();
        return api != null && api.isInitialized() ? api : null;
    }
}
