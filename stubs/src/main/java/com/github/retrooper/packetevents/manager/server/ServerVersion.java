// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.manager.server;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

public enum ServerVersion {
    /**
     * PacketEvents lists every supported release; only these two exist here.
     */
    V_1_21_2(768, "1.21.2"), V_1_21_11(774, "1.21.11");

    private final int protocol;
    private final String release;

    ServerVersion(int protocol, String release) {
        this.protocol = protocol;
        this.release = release;
    }

    public int getProtocolVersion() {
        return protocol;
    }

    public String getReleaseName() {
        return release;
    }

    public boolean isNewerThanOrEquals(ServerVersion other) {
        return protocol >= other.protocol;
    }

    public ClientVersion toClientVersion() {
        return ClientVersion.getById(protocol);
    }
}
