/*
 * Routes keep-alive, resource pack, vehicle move and entity action packets in both directions to
 * per-player checks. After an outgoing keep-alive is written, a transaction marker is sent and the
 * keep-alive id, time and marker are recorded, and incoming keep-alive replies are matched by id.
 * Resource pack pushes and answers that arrive before the player has PlayerData are held in
 * ResourcePackCheck.Early and replayed into that player's check on the next pack event or
 * keep-alive reply once data exists. Held entries are dropped when the user disconnects.
 */
package dev.prisma.ac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.event.UserDisconnectEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.configuration.client.WrapperConfigClientResourcePackStatus;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerResourcePackSend;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientResourcePackStatus;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerKeepAlive;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerResourcePackSend;

import dev.prisma.ac.check.packet.ResourcePackCheck;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.util.Clock;

import java.util.UUID;

public final class ExtraPacketListener extends PacketListenerAbstract {

    private final DataManager dataManager;

    public ExtraPacketListener(DataManager dataManager) {
        super(PacketListenerPriority.MONITOR);
        this.dataManager = dataManager;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Pack sends are matched before the cancellation test; onPackSent does its own check.
        if (event.getPacketType() == PacketType.Play.Server.RESOURCE_PACK_SEND
                || event.getPacketType() == PacketType.Configuration.Server.RESOURCE_PACK_SEND) {
            onPackSent(event);
            return;
        }
        if (event.getPacketType() != PacketType.Play.Server.KEEP_ALIVE || event.isCancelled()) return;
        com.github.retrooper.packetevents.protocol.player.User pingUser = event.getUser();
        PlayerData data = data(pingUser == null ? null : pingUser.getUUID());
        if (data == null) return;
        // The id is read now, while the event is live, and captured for the deferred task.
        long id = new WrapperPlayServerKeepAlive(event).getId();
        // once the keep-alive is written, send a transaction marker and record both
        event.getTasksAfterSend().add(() -> {
            int marker = data.getTransactions().sendMarker();
            data.getPingSpoofCheck().onKeepAliveSent(id, Clock.millis(), marker);
        });
    }

    private void onPackSent(PacketSendEvent event) {
        if (event.isCancelled()) return;
        UUID player = event.getUser() == null ? null : event.getUser().getUUID();
        if (player == null) return;
        // Play and configuration phases carry the pack id in different wrappers.
        UUID pack = event.getPacketType() == PacketType.Play.Server.RESOURCE_PACK_SEND
                ? new WrapperPlayServerResourcePackSend(event).getPackId()
                : new WrapperConfigServerResourcePackSend(event).getPackId();
        // A push without a pack id is ignored.
        if (pack == null) return;
        event.getTasksAfterSend().add(() -> {
            // The time and the PlayerData lookup happen after the send, so data created while the
            // packet was queued is still used.
            long now = Clock.millis();
            PlayerData data = data(player);
            if (data == null) {
                // The push is held with action -1, a value no answer carries because negative
                // actions are dropped in onPackAnswer.
                ResourcePackCheck.Early.hold(player, pack, -1, now);
                return;
            }
            // Held events are replayed before this push so they reach the check in arrival order.
            ResourcePackCheck.Early.replay(player, data.getResourcePackCheck());
            data.getResourcePackCheck().onPush(pack, now);
        });
    }

    @Override
    public void onPacketReceive(PacketReceiveEvent event) {
        PacketTypeCommon type = event.getPacketType();
        boolean play = type == PacketType.Play.Client.RESOURCE_PACK_STATUS;
        if (play || type == PacketType.Configuration.Client.RESOURCE_PACK_STATUS) {
            onPackAnswer(event, play);
            return;
        }
        if (type != PacketType.Play.Client.KEEP_ALIVE
                && type != PacketType.Play.Client.VEHICLE_MOVE
                && type != PacketType.Play.Client.ENTITY_ACTION) return;
        com.github.retrooper.packetevents.protocol.player.User user = event.getUser();
        PlayerData data = data(user == null ? null : user.getUUID());
        if (data == null) return;
        // Keep-alive replies are processed even when cancelled, unlike vehicle moves below.
        if (type == PacketType.Play.Client.KEEP_ALIVE) {
            // apply any held resource pack answers before the keep-alive response
            ResourcePackCheck.Early.replay(data.getUuid(), data.getResourcePackCheck());
            data.getPingSpoofCheck().onKeepAliveResponse(new WrapperPlayClientKeepAlive(event).getId(), Clock.millis());
            return;
        }
        if (type == PacketType.Play.Client.VEHICLE_MOVE) {
            if (event.isCancelled()) return;
            Vector3d pos = new WrapperPlayClientVehicleMove(event).getPosition();
            // A missing or non-finite position is ignored so NaN or infinite values never reach
            // the speed check.
            if (pos == null || !Double.isFinite(pos.getX()) || !Double.isFinite(pos.getZ())) return;
            data.getMountSpeedCheck().onVehicleMove(pos.getX(), pos.getZ());
            return;
        }
        // Of all entity actions, only starting a horse jump is recorded.
        if (new WrapperPlayClientEntityAction(event).getAction()
                == WrapperPlayClientEntityAction.Action.START_JUMPING_WITH_HORSE) {
            data.getMountSpeedCheck().onMountJump(Clock.millis());
        }
    }

    private void onPackAnswer(PacketReceiveEvent event, boolean play) {
        com.github.retrooper.packetevents.protocol.player.User user = event.getUser();
        UUID player = user == null ? null : user.getUUID();
        if (player == null) return;
        UUID pack;
        int action;
        if (play) {
            WrapperPlayClientResourcePackStatus w = new WrapperPlayClientResourcePackStatus(event);
            pack = w.getPackId();
            // The result enum's name is mapped to an action code; a missing result passes null.
            action = ResourcePackCheck.action(w.getResult() == null ? null : w.getResult().name());
        } else {
            WrapperConfigClientResourcePackStatus w = new WrapperConfigClientResourcePackStatus(event);
            pack = w.getPackId();
            action = ResourcePackCheck.action(w.getResult() == null ? null : w.getResult().name());
        }
        // A negative code marks a result the check doesn't track, so nothing is held or applied.
        if (action < 0) return;
        // A missing pack id is replaced with NO_ID so the answer is still counted.
        if (pack == null) pack = ResourcePackCheck.NO_ID;
        long now = Clock.millis();
        PlayerData data = data(player);
        if (data == null) {
            ResourcePackCheck.Early.hold(player, pack, action, now);
            return;
        }
        ResourcePackCheck.Early.replay(player, data.getResourcePackCheck());
        data.getResourcePackCheck().onAnswer(pack, action, now);
    }

    /** Drops resource pack answers still held for the disconnecting user. */
    @Override
    public void onUserDisconnect(UserDisconnectEvent event) {
        UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
        // The uuid may be null here and is passed on as is.
        ResourcePackCheck.Early.forget(uuid);
    }

    private PlayerData data(UUID uuid) {
        return uuid == null ? null : dataManager.get(uuid);
    }
}
