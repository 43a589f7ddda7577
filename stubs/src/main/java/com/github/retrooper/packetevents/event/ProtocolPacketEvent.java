// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Carries one packet as a wrapper object. {@code new WrapperXxx(event)} copies its fields; after
 * markForReEncode(true) the last wrapper so built (and maybe changed) becomes the packet.
 */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final Object player;
    private PacketWrapper<?> packet;
    private PacketWrapper<?> lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    protected ProtocolPacketEvent(User user, Object player, PacketWrapper<?> packet, boolean reEncode) {
        this.user = user;
        this.player = player;
        this.packet = packet;
        this.reEncode = reEncode;
    }

    public User getUser() {
        return user;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
        if (reEncode && lastUsedWrapper != null) packet = lastUsedWrapper;
    }

    public boolean needsReEncode() {
        return reEncode;
    }

    /** The packet's payload; wrappers built by the server carry none unless it sets one. */
    public Object getByteBuf() {
        return packet.getBuffer();
    }

    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        lastUsedWrapper = wrapper;
    }

    /** The packet as it stands (rewritten by listeners that re-encoded it). */
    public PacketWrapper<?> getWrapper() {
        return packet;
    }

    void settle() {
        // On re-encode, PacketEvents writes the last used wrapper back into the packet's bytes;
        // this stub has no bytes and swaps in the wrapper object itself.
        if (reEncode && lastUsedWrapper != null) packet = lastUsedWrapper;
    }
}
