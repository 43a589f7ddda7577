// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerChangeGameState extends PacketWrapper<WrapperPlayServerChangeGameState> {
    private Reason reason;
    private float value;

    /**
     * Reads nothing from the event in this stub, so reason stays null and value zero; PacketEvents
     * decodes them.
     */
    public WrapperPlayServerChangeGameState(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerChangeGameState(Reason reason, float value) {
        super(PacketType.Play.Server.CHANGE_GAME_STATE);
        this.reason = reason;
        this.value = value;
    }

    public Reason getReason() {
        return reason;
    }

    public float getValue() {
        return value;
    }

    public enum Reason {
        NO_RESPAWN_BLOCK_AVAILABLE, END_RAINING, BEGIN_RAINING, CHANGE_GAME_MODE, WIN_GAME, DEMO_EVENT,
        ARROW_HIT_PLAYER, RAIN_LEVEL_CHANGE, THUNDER_LEVEL_CHANGE, ENABLE_RESPAWN_SCREEN, START_LOADING_CHUNKS
    }
}
