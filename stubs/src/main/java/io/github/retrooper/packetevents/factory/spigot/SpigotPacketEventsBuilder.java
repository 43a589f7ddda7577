// Stand-in for PacketEvents (see README): only what Prisma calls.
package io.github.retrooper.packetevents.factory.spigot;

import com.github.retrooper.packetevents.PacketEventsAPI;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI build(Object plugin) {
        return new PacketEventsAPI(plugin);
    }
}
