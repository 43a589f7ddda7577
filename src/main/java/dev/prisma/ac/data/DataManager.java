/*
 * Keeps one PlayerData per tracked uuid in a concurrent map. create always installs a new
 * instance, get and remove ignore a null uuid, and all hands out the map's live values view rather
 * than a copy. clear empties the map in one step.
 */
package dev.prisma.ac.data;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The PlayerData of every online player, read from netty threads as well as the main one. */
public final class DataManager {

    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    /** Always a fresh instance: a stale entry left for the same uuid is replaced. */
    public PlayerData create(UUID uuid, String name) {
        PlayerData data = new PlayerData(uuid, name);
        players.put(uuid, data);
        return data;
    }

    /** Null when the player is not tracked. */
    public PlayerData get(UUID uuid) {
        // The null guard is needed because ConcurrentHashMap rejects null keys with an exception.
        return uuid == null ? null : players.get(uuid);
    }

    /** The live view, safe to iterate while players join and quit. */
    public Collection<PlayerData> all() {
        return players.values();
    }

    public void remove(UUID uuid) {
        // Same null guard as get; removing an untracked uuid does nothing.
        if (uuid != null) players.remove(uuid);
    }

    public void clear() {
        players.clear();
    }
}
