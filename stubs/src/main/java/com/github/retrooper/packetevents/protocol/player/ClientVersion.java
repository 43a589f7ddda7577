// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.player;

/** Client releases by protocol number, oldest first. */
public enum ClientVersion {
    /**
     * Releases older than 1.16.5 are absent, though PacketEvents lists them, so getById gives
     * UNKNOWN for any protocol below 754.
     */
    V_1_16_5(754, "1.16.5"), V_1_17(755, "1.17"), V_1_20(763, "1.20"), V_1_21(767, "1.21"),
    V_1_21_2(768, "1.21.2"), V_1_21_4(769, "1.21.4"), V_1_21_5(770, "1.21.5"), V_1_21_6(771, "1.21.6"),
    V_1_21_7(772, "1.21.7"), V_1_21_9(773, "1.21.9"), V_1_21_11(774, "1.21.11"), V_26_1(775, "26.1"),
    UNKNOWN(-1, "unknown");

    private final int protocol;
    private final String release;

    ClientVersion(int protocol, String release) {
        this.protocol = protocol;
        this.release = release;
    }

    public int getProtocolVersion() {
        return protocol;
    }

    public String getReleaseName() {
        return release;
    }

    public boolean isNewerThanOrEquals(ClientVersion other) {
        return protocol >= other.protocol;
    }

    public boolean isOlderThan(ClientVersion other) {
        return protocol < other.protocol;
    }

    /** The newest known release not newer than this protocol, or UNKNOWN. */
    public static ClientVersion getById(int protocol) {
        ClientVersion best = UNKNOWN;
        for (ClientVersion v : values()) {
            if (v != UNKNOWN && v.protocol <= protocol && v.protocol > best.protocol) best = v;
        }
        return best;
    }
}
