// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerExplosion extends PacketWrapper<WrapperPlayServerExplosion> {
    private Vector3d position;
    private Vector3d knockback;

    /**
     * Nothing is read from the event here, so both vectors stay null; PacketEvents decodes them
     * from the packet.
     */
    public WrapperPlayServerExplosion(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerExplosion(Vector3d position, Vector3d knockback) {
        super(PacketType.Play.Server.EXPLOSION);
        this.position = position;
        this.knockback = knockback;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Vector3d getKnockback() {
        return knockback;
    }
}
