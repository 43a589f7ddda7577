package dev.prisma.ac.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;

import java.util.UUID;

/**
 * Watches every server teleport packet on its way to the client and
 * reports its id and rotation to the player's BadPacketsCheck.
 *
 * <p>Registered at MONITOR priority, so it sees the packet as finally
 * sent; cancelled packets are ignored.</p>
 */
public final class TeleportMonitor extends PacketListenerAbstract {

    private final DataManager dataManager;

    public TeleportMonitor(DataManager dataManager) {
        super(PacketListenerPriority.MONITOR);
        this.dataManager = dataManager;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // A packet cancelled by an earlier listener is not sent, so its id and rotation are not
        // reported.
        if (event.getPacketType()
                != PacketType.Play.Server.PLAYER_POSITION_AND_LOOK
                || event.isCancelled()) return;
        // No user, no UUID or no PlayerData means there is nothing to report to.
        UUID uuid = event.getUser() == null ? null : event.getUser().getUUID();
        PlayerData data = uuid == null ? null : dataManager.get(uuid);
        if (data == null) return;

        // Any failure, whether reading the packet or inside onTeleportSent, is caught here so the
        // listener never throws on the send path.
        try {
            WrapperPlayServerPlayerPositionAndLook teleport =
                    new WrapperPlayServerPlayerPositionAndLook(event);
            // The rotation is absolute only when neither yaw nor pitch
            // is relative.
            boolean absolute = !teleport.isRelativeFlag(RelativeFlag.YAW)
                    && !teleport.isRelativeFlag(RelativeFlag.PITCH);
            // Yaw and pitch are passed as sent; absolute tells the check whether they are target
            // angles or offsets.
            data.getBadPacketsCheck().onTeleportSent(
                    teleport.getTeleportId(),
                    teleport.getYaw(),
                    teleport.getPitch(),
                    absolute);
        }
        catch (Throwable parseTrouble) {
            // A packet that cannot be read is skipped.
        }
    }
}
