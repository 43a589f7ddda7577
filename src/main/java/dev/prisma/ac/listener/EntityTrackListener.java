/*
 * Mirrors outgoing server packets into per-player state at monitor priority. Attribute and effect
 * packets for the player's own entity record a state send, and spawn, move, teleport, passenger
 * and destroy packets update the client entity view and several checks. onPacketSend calls
 * trackState first and only reaches trackEntity when trackState returns false, which happens just
 * for packets outside its three types. Both methods read the player's last sent transaction
 * sequence, and some branches queue a transaction send to run after the packet is written. Handled
 * packets for users without PlayerData are consumed without any effect.
 */
package dev.prisma.ac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMoveAndRotation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRemoveEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerUpdateAttributes;

import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TransactionTracker;
import dev.prisma.ac.util.Clock;

import java.util.UUID;

public final class EntityTrackListener extends PacketListenerAbstract {

    private final DataManager dataManager;

    /**
     * A null type, or any error thrown while testing the type hierarchy, counts as not living, so
     * spawn handling never sees an exception from this test.
     */
    static boolean isLiving(EntityType type) {
        try {
            return type != null && EntityTypes.isTypeInstanceOf(type, EntityTypes.LIVINGENTITY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public EntityTrackListener(DataManager dataManager) {
        // MONITOR is the last listener priority, so the packet is read here after other listeners
        // have had their chance to cancel or change it.
        super(PacketListenerPriority.MONITOR);
        this.dataManager = dataManager;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // A cancelled packet never reaches the client, so it must not change the mirrored state.
        if (event.isCancelled()) return;
        UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
        if (uuid == null) return;
        // trackState returns true for all three of its packet types, even when it skips them, so
        // those packets never reach trackEntity.
        if (trackState(event, uuid)) return;
        trackEntity(event, uuid);
    }

    /**
     * Handles attribute and effect packets aimed at the player's own entity. Returns true for these
     * packet types so the caller skips entity tracking.
     */
    boolean trackState(PacketSendEvent event, UUID uuid) {
        com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon type = event.getPacketType();
        if (type != PacketType.Play.Server.UPDATE_ATTRIBUTES
                && type != PacketType.Play.Server.ENTITY_EFFECT
                && type != PacketType.Play.Server.REMOVE_ENTITY_EFFECT) return false;
        PlayerData data = dataManager.get(uuid);
        // Returning true still stops the caller from passing this packet to trackEntity, which
        // would not handle its type anyway.
        if (data == null) return true;
        int id;
        try {
            if (type == PacketType.Play.Server.UPDATE_ATTRIBUTES) {
                id = new WrapperPlayServerUpdateAttributes(event).getEntityId();
            } else if (type == PacketType.Play.Server.ENTITY_EFFECT) {
                id = new WrapperPlayServerEntityEffect(event).getEntityId();
            } else {
                id = new WrapperPlayServerRemoveEntityEffect(event).getEntityId();
            }
        } catch (Throwable unreadable) {
            // A packet that can't be parsed is dropped from tracking rather than failing the send.
            return true;
        }
        // Only packets aimed at the player's own entity id count; an effect applied to a nearby
        // mob returns here and leaves state sync untouched.
        if (id != data.getEntityId()) return true;
        TransactionTracker tx = data.getTransactions();
        // The sequence recorded is the last one sent before this packet, while the transaction
        // queued below is sent after the packet is written and so follows it on the wire.
        data.getStateSync().onStateSent(Clock.millis(), tx.lastSentSeq());
        // Errors from the deferred send are swallowed so they can't disturb the send pipeline.
        event.getTasksAfterSend().add(() -> {
            try {
                tx.send();
            } catch (Throwable ignored) {
            }
        });
        return true;
    }

    /** Mirrors world-entity packets into the tracked-entity view. */
    boolean trackEntity(PacketSendEvent event, UUID uuid) {
        PacketTypeCommon type = event.getPacketType();
        // The three chunk types are accepted here even though they never touch the entity view;
        // they only feed the backtrack check.
        if (type != PacketType.Play.Server.SPAWN_ENTITY
                && type != PacketType.Play.Server.DESTROY_ENTITIES
                && type != PacketType.Play.Server.ENTITY_RELATIVE_MOVE
                && type != PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION
                && type != PacketType.Play.Server.ENTITY_TELEPORT
                && type != PacketType.Play.Server.ENTITY_POSITION_SYNC
                && type != PacketType.Play.Server.SET_PASSENGERS
                && type != PacketType.Play.Server.CHUNK_DATA
                && type != PacketType.Play.Server.CHUNK_BATCH_BEGIN
                && type != PacketType.Play.Server.MAP_CHUNK_BULK) return false;
        PlayerData data = dataManager.get(uuid);
        if (data == null) return true;
        ClientEntityView view = data.getEntityView();
        // Every view mutation below is stamped with the last sent transaction sequence.
        long seq = data.getTransactions().lastSentSeq();
        try {
            if (type == PacketType.Play.Server.CHUNK_DATA || type == PacketType.Play.Server.CHUNK_BATCH_BEGIN
                    || type == PacketType.Play.Server.MAP_CHUNK_BULK) {
                // Chunk packets only pass the current time to the backtrack check.
                data.getBacktrackCheck().onHeavyInbound(Clock.millis());
            } else if (type == PacketType.Play.Server.SPAWN_ENTITY) {
                WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(event);
                com.github.retrooper.packetevents.protocol.entity.type.EntityType entityType = spawn.getEntityType();
                // Players are added to the view with the last flag true and other living entities
                // with false; non-living entities such as items are not tracked at all but still
                // reach the checks below.
                boolean player = entityType == com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.PLAYER;
                if (player) {
                    Vector3d pos = spawn.getPosition();
                    view.onSpawn(spawn.getEntityId(), pos.getX(), pos.getY(), pos.getZ(), seq, true);
                } else if (isLiving(entityType)) {
                    Vector3d pos = spawn.getPosition();
                    view.onSpawn(spawn.getEntityId(), pos.getX(), pos.getY(), pos.getZ(), seq, false);
                }
                // Every spawn, living or not, is passed on to these checks; the vehicle check gets
                // the type's key, or null when the type is unknown.
                data.getAutoCrystalCheck().onEntitySpawn(spawn.getEntityId());
                data.getSeenEntities().onSpawn(spawn.getEntityId(),
                        entityType == com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.ENDER_DRAGON);
                data.getVehicleOneHitCheck().onEntitySpawn(spawn.getEntityId(),
                        entityType == null ? null : entityType.getName().getKey());
                // End crystal spawns also hand their position to the auto crystal check.
                if (spawn.getEntityType() == com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.END_CRYSTAL) {
                    Vector3d pos = spawn.getPosition();
                    data.getAutoCrystalCheck().onCrystalSpawn(spawn.getEntityId(), pos.getX(), pos.getY(), pos.getZ());
                    // Follow the crystal spawn with a transaction and flush it right away.
                    com.github.retrooper.packetevents.protocol.player.User user = event.getUser();
                    event.getTasksAfterSend().add(() -> {
                        try {
                            data.getTransactions().send();
                            user.flushPackets();
                        } catch (Throwable ignored) {
                        }
                    });
                }
            } else if (type == PacketType.Play.Server.SET_PASSENGERS) {
                int[] riders = new WrapperPlayServerSetPassengers(event).getPassengers();
                // Each entity that is made a passenger loses its tracked position, since its
                // movement now follows the vehicle; a null array is skipped.
                if (riders != null) for (int rider : riders) view.desync(rider);
            } else if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
                int[] destroyed = new WrapperPlayServerDestroyEntities(event).getEntityIds();
                // The view and both checks receive the array as read, which may be null;
                // seen-entity tracking receives one timestamp shared by every destroyed id.
                view.onDestroy(destroyed);
                data.getAutoCrystalCheck().onEntityDestroy(destroyed);
                data.getVehicleOneHitCheck().onEntityDestroy(destroyed);
                if (destroyed != null) {
                    long now = Clock.millis();
                    for (int id : destroyed) data.getSeenEntities().onDestroy(id, now);
                }
            } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE) {
                WrapperPlayServerEntityRelativeMove move = new WrapperPlayServerEntityRelativeMove(event);
                // Deltas are applied only to entities the view already tracks, while the auto
                // crystal check sees the move of every entity.
                if (view.isTracked(move.getEntityId()))
                    view.onRelativeMove(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ(), seq);
                data.getAutoCrystalCheck().onEntityMove(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ());
            } else if (type == PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION) {
                WrapperPlayServerEntityRelativeMoveAndRotation move = new WrapperPlayServerEntityRelativeMoveAndRotation(event);
                if (view.isTracked(move.getEntityId()))
                    view.onRelativeMove(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ(), seq);
                data.getAutoCrystalCheck().onEntityMove(move.getEntityId(), move.getDeltaX(), move.getDeltaY(), move.getDeltaZ());
            } else if (type == PacketType.Play.Server.ENTITY_TELEPORT) {
                WrapperPlayServerEntityTeleport tp = new WrapperPlayServerEntityTeleport(event);
                if (view.isTracked(tp.getEntityId())) {
                    // relative position flags: the tracked position can't be updated reliably, so desync
                    com.github.retrooper.packetevents.protocol.teleport.RelativeFlag flags = null;
                    // If the relative flags can't be read, flags stays null and the teleport is
                    // handled as absolute.
                    try {
                        flags = tp.getRelativeFlags();
                    } catch (Throwable ignored) {
                    }
                    // A relative flag on any axis desyncs the entity; flags that only cover
                    // rotation still allow an absolute update.
                    if (flags != null && (flags.has(RelativeFlag.X) || flags.has(RelativeFlag.Y) || flags.has(RelativeFlag.Z))) {
                        view.desync(tp.getEntityId());
                    } else {
                        Vector3d pos = tp.getPosition();
                        // Teleports pass true as the last argument, position syncs below pass
                        // false.
                        view.onAbsolute(tp.getEntityId(), pos.getX(), pos.getY(), pos.getZ(), seq, true);
                    }
                }
                // The crystal check gets teleports even for entities the view doesn't track.
                Vector3d tpPos = tp.getPosition();
                if (tpPos != null) data.getAutoCrystalCheck().onEntityTeleport(tp.getEntityId(), tpPos.getX(), tpPos.getY(), tpPos.getZ());
            } else {
                // Only ENTITY_POSITION_SYNC reaches this branch, because every other type was
                // filtered out or handled above.
                WrapperPlayServerEntityPositionSync sync = new WrapperPlayServerEntityPositionSync(event);
                if (view.isTracked(sync.getId())) {
                    Vector3d pos = sync.getValues().getPosition();
                    view.onAbsolute(sync.getId(), pos.getX(), pos.getY(), pos.getZ(), seq, false);
                }
                Vector3d syncPos = sync.getValues().getPosition();
                if (syncPos != null) data.getAutoCrystalCheck().onEntityTeleport(sync.getId(), syncPos.getX(), syncPos.getY(), syncPos.getZ());
            }
        } catch (Throwable ignored) {
        }
        // Any parse or update failure stops the current branch, but view changes already made in
        // that branch remain.
        return true;
    }

}
