/*
 * Keeps a live view of which entity ids are spawned, when ids were destroyed, and which ids were
 * spawned as dragons, so canTarget can judge whether an id is a plausible target. onJoinGame wipes
 * all state and marks the view complete, while overflowing the live cap wipes the id sets and
 * marks it incomplete.
 */
package dev.prisma.ac.data;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SeenEntities {
    private static final int MAX_ALIVE = 20_000;
    private final Set<Integer> alive = ConcurrentHashMap.newKeySet();
    private final Set<Integer> dragons = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Long> removedAt = new ConcurrentHashMap<>();
    private volatile boolean complete;

    public void onSpawn(int id, boolean dragon) {
        // Past 20,000 live ids both sets are dropped and complete is cleared, since the view no
        // longer covers every spawn.
        if (alive.size() >= MAX_ALIVE) { alive.clear(); dragons.clear(); complete = false; }
        alive.add(id);
        removedAt.remove(id);
        if (dragon) dragons.add(id); else dragons.remove(id);
    }

    public void onDestroy(int id, long now) {
        if (alive.remove(id)) {
            removedAt.put(id, now);
            dragons.remove(id);
        }
        // Over 1024 entries, removal times older than 10,000 ms are pruned.
        if (removedAt.size() > 1024) removedAt.values().removeIf(t -> now - t > 10_000L);
    }

    public void addAll(Iterable<int[]> idAndDragon) {
        for (int[] e : idAndDragon) onSpawn(e[0], e.length > 1 && e[1] != 0);
    }

    public void markComplete() {
        complete = true;
    }

    public void onJoinGame() {
        alive.clear();
        dragons.clear();
        removedAt.clear();
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean canTarget(int id, long now, long graceMs) {
        if (alive.contains(id)) return true;
        Long gone = removedAt.get(id);
        if (gone != null && now - gone <= graceMs) return true;
        if (!dragons.isEmpty()) {
            // Ids 1 to 8 above a dragon's id also count; dragon 100 covers 101 through 108.
            for (int k = 1; k <= 8; k++) if (dragons.contains(id - k)) return true;
        }
        return false;
    }
}
