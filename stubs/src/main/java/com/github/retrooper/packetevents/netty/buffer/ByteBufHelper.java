// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.netty.buffer;

public final class ByteBufHelper {
    private ByteBufHelper() {
    }

    /** Bytes in a packet payload (the stand-in's payload is a byte array; none counts as 0). */
    public static int readableBytes(Object buffer) {
        // PacketEvents reads the netty ByteBuf's readable bytes instead.
        return buffer instanceof byte[] b ? b.length : 0;
    }
}
