// Stand-in for ViaVersion (see README): the protocol each connected client speaks.
package com.viaversion.viaversion.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ViaAPI {
    private final Map<UUID, Integer> versions = new ConcurrentHashMap<>();

    /** The client's protocol version, -1 for a player not connected. */
    public int getPlayerVersion(UUID uuid) { return versions.getOrDefault(uuid, -1); }

    /** The server: a client connected with this protocol, or left (0). */
    public void setPlayerVersion(UUID uuid, int protocol) {
        if (protocol > 0) versions.put(uuid, protocol);
        else versions.remove(uuid);
    }
}
