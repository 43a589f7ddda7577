// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientAnimation extends PacketWrapper<WrapperPlayClientAnimation> {
    private InteractionHand hand;

    /**
     * Nothing is decoded here, unlike PacketEvents, which reads the packet's fields.
     */
    public WrapperPlayClientAnimation(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }
}
