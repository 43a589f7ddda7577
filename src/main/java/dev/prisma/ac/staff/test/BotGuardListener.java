package dev.prisma.ac.staff.test;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import dev.prisma.ac.gui.Lang;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Guard for a bot that borrows another player's identity.
 *
 * When the real player owning the borrowed uuid spawns near the receiver, or is
 * removed from the receiver's player list, the bot's fake entity is despawned for
 * that receiver and the bot is told about the conflict.
 */
public final class BotGuardListener extends PacketListenerAbstract {

    public BotGuardListener() {
        // LOWEST runs before the other listeners, including InfoTracker at MONITOR, so the guard
        // reacts before later listeners see or cancel the packet.
        super(PacketListenerPriority.LOWEST);
    }

    @Override
    public void onPacketSend(PacketSendEvent e) {
        PacketTypeCommon t = e.getPacketType();
        if (t != PacketType.Play.Server.SPAWN_ENTITY
                && t != PacketType.Play.Server.PLAYER_INFO_REMOVE) return;
        // The user, or its uuid, can be missing; such packets are ignored.
        UUID receiver = e.getUser() == null ? null : e.getUser().getUUID();
        if (receiver == null) return;

        AuraBot bot = AuraBot.of(receiver);
        if (bot == null || !bot.borrowed()) return; // no bot, or not using a borrowed identity

        User user = e.getUser();
        if (t == PacketType.Play.Server.SPAWN_ENTITY) {
            // A real spawn that carries the borrowed uuid with another entity id: the
            // receiver would see two entities under one player identity.
            WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(e);
            // Only some spawn packets carry a uuid, and spawns of the bot's own entity id are left
            // alone.
            Optional<UUID> id = spawn.getUUID();
            if (id.isPresent() && id.get().equals(bot.uuid())
                    && spawn.getEntityId() != bot.entityId()) {
                // This is sent silently, so the destroy does not pass back through the listeners.
                user.sendPacketSilently(new WrapperPlayServerDestroyEntities(bot.entityId()));
                bot.conflict(Lang.t("il giocatore di cui aveva l'identita' e' arrivato vicino",
                        "the player whose identity it was using came close"));
            }
            return;
        }

        // An entry removal carrying the borrowed uuid: let the removal through,
        // then despawn the bot once it has been sent.
        WrapperPlayServerPlayerInfoRemove remove = new WrapperPlayServerPlayerInfoRemove(e);
        List<UUID> ids = remove.getProfileIds();
        if (ids == null || !ids.contains(bot.uuid())) return;
        // This runs only after the removal has gone out. The task calls bot.entityId() at that
        // point, not at queue time.
        e.getTasksAfterSend().add(() -> {
            try {
                user.sendPacketSilently(new WrapperPlayServerDestroyEntities(bot.entityId()));
            } catch (Throwable ignored) {
                // the user may already be gone
            }
        });
        // The conflict is reported at once, before the queued destroy runs.
        bot.conflict(Lang.t("il giocatore di cui aveva l'identita' e' uscito",
                "the player whose identity it was using left"));
    }

    /**
     * Profile ids each receiver currently has in its player list, as seen from the
     * player info packets sent to it.
     */
    private static final Map<UUID, Set<UUID>> KNOWN = new ConcurrentHashMap<>();

    /**
     * Returns false for a null receiver, or for one that never received an ADD_PLAYER update.
     */
    public static boolean knows(UUID receiver, UUID player) {
        Set<UUID> set = receiver == null ? null : KNOWN.get(receiver);
        return set != null && set.contains(player);
    }

    /**
     * InfoTracker never drops a receiver's entry on its own, so each entry stays until this is
     * called.
     */
    public static void forget(UUID receiver) {
        if (receiver != null) KNOWN.remove(receiver);
    }

    /**
     * Keeps {@code KNOWN} in sync with the player info adds and removals that are
     * actually sent to each receiver.
     */
    public static final class InfoTracker extends PacketListenerAbstract {
        public InfoTracker() {
            // MONITOR runs last, after any cancellation is decided. That is why cancelled packets
            // are skipped below: only what reaches the client is tracked.
            super(PacketListenerPriority.MONITOR);
        }

        @Override
        public void onPacketSend(PacketSendEvent e) {
            if (e.isCancelled() || e.getUser() == null || e.getUser().getUUID() == null) return;
            UUID receiver = e.getUser().getUUID();
            PacketTypeCommon t = e.getPacketType();
            if (t == PacketType.Play.Server.PLAYER_INFO_UPDATE) {
                WrapperPlayServerPlayerInfoUpdate up = new WrapperPlayServerPlayerInfoUpdate(e);
                // Updates that only change latency, display name or similar carry known uuids but
                // do not add entries.
                if (up.getActions().contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER)) {
                    Set<UUID> set = KNOWN.computeIfAbsent(receiver,
                            k -> ConcurrentHashMap.newKeySet());
                    for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo pi : up.getEntries())
                        if (pi.getProfileId() != null) set.add(pi.getProfileId());
                }
            } else if (t == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
                List<UUID> list =
                        new WrapperPlayServerPlayerInfoRemove(e).getProfileIds();
                Set<UUID> set = KNOWN.get(receiver);
                // A removal for a receiver with no set is ignored. An emptied set stays in the
                // map.
                if (set != null && list != null) set.removeAll(list);
            }
        }
    }
}
