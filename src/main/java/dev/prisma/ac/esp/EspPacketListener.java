package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.waypoint.TrackedWaypoint;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint;

import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Outgoing filter stages in order: anti-xray, spawn holds, fake stats, shields, waypoints, then
 * tab-list removals.
 */
public final class EspPacketListener extends PacketListenerAbstract {

    private final DataManager dataManager;

    private final AntiXrayCore<?> antiXray;

    private final FakeStatsFilter stats;

    private final TabGuard visibility;

    private final ShieldWatch shields = new ShieldWatch();

    public interface TabGuard {
        boolean isEnabled();

        boolean consumeTabRemove(UUID viewer, UUID target);

        default boolean holdSpawn(PacketSendEvent event, UUID viewer, PlayerData data) {
            return false;
        }

        default LocatorBarDirection.Filter waypoints() {
            return null;
        }
    }

    public EspPacketListener(DataManager dataManager, AntiXrayCore<?> antiXray, FakeStatsFilter stats,
                             TabGuard visibility) {
        super(PacketListenerPriority.HIGH);
        this.dataManager = dataManager;
        this.antiXray = antiXray;
        this.stats = stats;
        this.visibility = visibility;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.isCancelled() || event.getUser() == null) {
            return;
        }
        UUID uuid = event.getUser().getUUID();
        if (uuid == null) {
            return;
        }

        // Anti-xray may cancel the packet, and then no later stage runs.
        antiXray.onPacketSend(event, uuid);
        if (event.isCancelled()) {
            return;
        }

        PlayerData data = this.dataManager.get(uuid);

        if (this.visibility != null && event.getPacketType() == PacketType.Play.Server.SPAWN_ENTITY) {
            // A throw from holdSpawn is swallowed and the packet goes on unchanged. The same
            // applies to the stats, shield and waypoint stages below.
            try {
                if (this.visibility.holdSpawn(event, uuid, data)) {
                    event.setCancelled(true);
                    return;
                }
            } catch (Throwable ignored) {

            }
        }

        // Without PlayerData, the user's own entity id is used.
        int self = data != null ? data.getEntityId() : event.getUser().getEntityId();

        try {
            // The vehicle id is read only if the stats filter asks for it, and is -1 without data.
            this.stats.onPacketSend(event, uuid, self, () -> data == null ? -1 : data.getContext().vehicleId);
        } catch (Throwable ignored) {

        }

        try {
            this.shields.onPacketSend(event, uuid, data);
        } catch (Throwable ignored) {

        }

        if (event.getPacketType() == PacketType.Play.Server.WAYPOINT && this.visibility != null) {
            try {
                LocatorBarDirection.Filter waypoints = this.visibility.waypoints();
                if (waypoints != null) {
                    LocatorBarDirection.Filter.Verdict verdict =
                            waypoint(new WrapperPlayServerWaypoint(event), uuid, waypoints);
                    if (verdict == LocatorBarDirection.Filter.Verdict.DROP) {
                        event.setCancelled(true);
                        return;
                    }
                    if (verdict == LocatorBarDirection.Filter.Verdict.AS_TRACK) {
                        // waypoint() rewrote the operation to TRACK, so the packet must be encoded
                        // again.
                        event.markForReEncode(true);
                    }
                }
            } catch (Throwable ignored) {

            }
        }

        // Ids the guard consumes are stripped. If all are consumed the packet is cancelled;
        // otherwise only the remaining ids are sent.
        if (event.getPacketType() == PacketType.Play.Server.PLAYER_INFO_REMOVE
                && this.visibility != null && this.visibility.isEnabled()) {
            WrapperPlayServerPlayerInfoRemove w = new WrapperPlayServerPlayerInfoRemove(event);
            List<UUID> ids = w.getProfileIds();
            List<UUID> keep = new ArrayList<>(ids.size());
            for (UUID id : ids) {
                if (!this.visibility.consumeTabRemove(uuid, id)) {
                    keep.add(id);
                }
            }
            if (keep.size() != ids.size()) {
                if (keep.isEmpty()) {
                    event.setCancelled(true);
                } else {
                    w.setProfileIds(keep);
                    event.markForReEncode(true);
                }
            }
        }
    }

    /**
     * Only waypoints identified by a UUID are filtered; all others PASS. Any operation other than
     * TRACK or UPDATE is handed over as UNTRACK.
     */
    public static LocatorBarDirection.Filter.Verdict waypoint(WrapperPlayServerWaypoint w, UUID viewer,
                                                              LocatorBarDirection.Filter waypoints) {
        TrackedWaypoint point = w.getWaypoint();
        if (point == null || point.getIdentifier() == null || !point.getIdentifier().isLeft()) {
            return LocatorBarDirection.Filter.Verdict.PASS;
        }

        UUID target = (UUID) point.getIdentifier().getLeft();
        WrapperPlayServerWaypoint.Operation operation = w.getOperation();
        LocatorBarDirection.Op op = operation == WrapperPlayServerWaypoint.Operation.TRACK
                ? LocatorBarDirection.Op.TRACK
                : operation == WrapperPlayServerWaypoint.Operation.UPDATE
                ? LocatorBarDirection.Op.UPDATE
                : LocatorBarDirection.Op.UNTRACK;
        LocatorBarDirection.Filter.Verdict verdict = waypoints.onServer(viewer, target, op);
        // The wrapper is changed in place. The caller must re-encode on AS_TRACK.
        if (verdict == LocatorBarDirection.Filter.Verdict.AS_TRACK) {
            w.setOperation(WrapperPlayServerWaypoint.Operation.TRACK);
            op = LocatorBarDirection.Op.TRACK;
        }
        // The icon is recorded only for TRACK packets that are not dropped, including ones turned
        // into TRACK just above.
        if (verdict != LocatorBarDirection.Filter.Verdict.DROP
                && op == LocatorBarDirection.Op.TRACK && point.getIcon() != null) {
            waypoints.icon(target, point.getIcon());
        }
        return verdict;
    }
}
