// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerPlayerAbilities extends PacketWrapper<WrapperPlayServerPlayerAbilities> {
    private boolean flying;
    private boolean flightAllowed;

    /**
     * Both flags stay false here, since the event is not read; PacketEvents decodes them from the
     * packet.
     */
    public WrapperPlayServerPlayerAbilities(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerPlayerAbilities(boolean flying, boolean flightAllowed) {
        super(PacketType.Play.Server.PLAYER_ABILITIES);
        this.flying = flying;
        this.flightAllowed = flightAllowed;
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isFlightAllowed() {
        return flightAllowed;
    }
}
