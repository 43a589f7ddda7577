package dev.prisma.ac.staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-viewer filters of the alert stream: who is muted, for how much longer,
 * who is followed. A map of maps viewer -> (target -> deadline). It decides
 * only which viewer gets shown an alert.
 * Lazy expiry: expired mutes are dropped when read or handled.
 */
public final class AlertFilters {

    /** viewer -> (target -> deadline epoch ms). */
    private final Map<UUID, Map<UUID, Long>> mutes = new HashMap<>();
    /** viewer -> followed target. One single: following one person. */
    private final Map<UUID, UUID> focus = new HashMap<>();

    /** Mutes target for viewer until the given deadline (epoch ms). */
    public void mute(UUID viewer, UUID target, long until) {
        // A second mute for the same viewer and target replaces the deadline, even with an earlier
        // one; the old deadline is not kept.
        mutes.computeIfAbsent(viewer, key -> new HashMap<>()).put(target, until);
    }

    /** Removes the mute. true if it was present. */
    public boolean unmute(UUID viewer, UUID target) {
        Map<UUID, Long> mine = mutes.get(viewer);
        // False both when the viewer never muted anyone and when the target is not muted. The
        // viewer's inner map stays in place even when it becomes empty.
        return mine != null && mine.remove(target) != null;
    }

    /** Follows target; null removes the follow. */
    public void focus(UUID viewer, UUID target) {
        if (target == null) focus.remove(viewer);
        else focus.put(viewer, target);
    }

    /** Followed target, or null. */
    public UUID focusOf(UUID viewer) {
        return focus.get(viewer);
    }

    /**
     * Active mutes of viewer as target -> remaining ms. Lazy pass:
     * expired ones get removed from the map.
     */
    public Map<UUID, Long> mutesOf(UUID viewer, long now) {
        Map<UUID, Long> out = new HashMap<>();
        Map<UUID, Long> mine = mutes.get(viewer);
        if (mine == null) return out;
        // A deadline equal to now counts as expired, the same boundary as wants. With until 10000:
        // now 10000 removes it, now 9000 reports 1000 ms.
        mine.values().removeIf(until -> until <= now);
        mine.forEach((target, until) -> out.put(target, until - now));
        return out;
    }

    /**
     * Should viewer receive an alert of target? No if it follows someone
     * else or mutes target (focus is checked first). Expired mute:
     * lazily dropped, and the alert passes.
     */
    public boolean wants(UUID viewer, UUID target, long now) {
        UUID followed = focus.get(viewer);
        // Focus wins over mutes. Following X hides everyone else, muted or not, and X still has to
        // pass the mute check below.
        if (followed != null && !followed.equals(target)) return false;
        Map<UUID, Long> mine = mutes.get(viewer);
        if (mine == null) return true;
        Long until = mine.get(target);
        if (until == null) return true;
        if (until <= now) {
            mine.remove(target);
            return true;
        }
        return false;
    }

    /** Forgets everything about viewer. */
    public void forgetViewer(UUID viewer) {
        mutes.remove(viewer);
        focus.remove(viewer);
    }
}
