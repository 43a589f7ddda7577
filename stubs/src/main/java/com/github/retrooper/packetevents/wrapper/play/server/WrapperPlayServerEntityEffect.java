// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** An effect on an entity: its key (e.g. "speed"), amplifier, duration in ticks. */
public class WrapperPlayServerEntityEffect extends PacketWrapper<WrapperPlayServerEntityEffect> {
    private int entityId;
    private String effect;
    private int amplifier;
    private int duration;

    /**
     * Reads nothing from the event in this stub, so effect stays null and the ints zero;
     * PacketEvents decodes the fields from the packet.
     */
    public WrapperPlayServerEntityEffect(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityEffect(int entityId, String effect, int amplifier, int duration) {
        super(PacketType.Play.Server.ENTITY_EFFECT);
        this.entityId = entityId;
        this.effect = effect;
        this.amplifier = amplifier;
        this.duration = duration;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public int getDuration() {
        return duration;
    }
}
