// Stand-in for Floodgate (see README): only what Prisma calls, over the players the server let in as Bedrock.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FloodgateApi {
    private static volatile FloodgateApi instance;
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    /** Set by the stand-in plugin "floodgate" while it is enabled, else null. */
    public static FloodgateApi getInstance() { return instance; }
    public static void setInstance(FloodgateApi api) { instance = api; }

    public boolean isFloodgatePlayer(UUID uuid) { return players.contains(uuid); }

    /** The server: a Bedrock player came in through Floodgate (true) or left (false). */
    public void setPlayer(UUID uuid, boolean online) {
        if (online) players.add(uuid);
        else players.remove(uuid);
    }
}
