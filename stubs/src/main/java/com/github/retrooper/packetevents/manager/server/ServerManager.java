// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.manager.server;

public class ServerManager {
    /** The stand-in server speaks the newest release known here. */
    public ServerVersion getVersion() {
        // PacketEvents reports the running server's version here instead.
        ServerVersion[] all = ServerVersion.values();
        return all[all.length - 1];
    }
}
