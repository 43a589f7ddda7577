// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.ServerHooks;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.net.InetSocketAddress;
import java.util.UUID;

/** One client connection; linked to the server's player by UUID and entity id. */
public class User {
    private final Object channel;
    private final UserProfile profile;
    private final InetSocketAddress address;
    private volatile ConnectionState state;
    private volatile ClientVersion clientVersion;
    private volatile int entityId = -1;
    private volatile int minWorldHeight = -64;
    private volatile boolean open = true;

    public User(Object channel, ConnectionState state, ClientVersion clientVersion, UserProfile profile,
                InetSocketAddress address) {
        this.channel = channel;
        this.state = state;
        this.clientVersion = clientVersion;
        this.profile = profile;
        this.address = address;
    }

    public Object getChannel() {
        return channel;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getUUID();
    }

    public String getName() {
        return profile.getName();
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    /** The phase packets to the client are encoded for (the same as the incoming one here). */
    public ConnectionState getEncoderState() {
        return state;
    }

    public void setConnectionState(ConnectionState state) {
        this.state = state;
    }

    /** Bottom of the world the client is in (the server sets it on join and world change). */
    public int getMinWorldHeight() {
        return minWorldHeight;
    }

    public void setMinWorldHeight(int minWorldHeight) {
        this.minWorldHeight = minWorldHeight;
    }

    public boolean isOpen() {
        return open;
    }

    /** Through the send listeners, then out. */
    public void sendPacket(PacketWrapper<?> packet) {
        ServerHooks.send(this, packet, false);
    }

    /** Straight out, past the send listeners. */
    public void sendPacketSilently(PacketWrapper<?> packet) {
        ServerHooks.send(this, packet, true);
    }

    /** Nothing is held back here, so a write goes out as a send does. */
    public void writePacket(PacketWrapper<?> packet) {
        ServerHooks.send(this, packet, false);
    }

    /** Writes are not buffered, so there is nothing left to push out. */
    public void flushPackets() {
    }

    /**
     * No channel is closed here, unlike PacketEvents. The first call marks the user closed and
     * tells ServerHooks; later calls do nothing.
     */
    public void closeConnection() {
        if (!open) return;
        open = false;
        ServerHooks.closed(this);
    }
}
