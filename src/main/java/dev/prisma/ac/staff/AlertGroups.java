package dev.prisma.ac.staff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Grouping of repeated flags for the same player and check:
 * with a window > 0, the first flag of a group is broadcast on its own and
 * the following ones become a single summary line per window.
 */
public final class AlertGroups {

    /** One window closing for a player/check group. */
    public record Summary(UUID uuid, String name, String check, String category,
                          int count, long spanMs, String lastInfo, double vl, int ping) {}

    private static final class Group {
        final UUID uuid;
        final String check;
        final String category;
        String name;
        long start;
        /** Flags since the last rollover. */
        int count;
        /** Flags not broadcast individually since the last rollover. */
        int pending;
        String info;
        double vl;
        int ping;

        Group(UUID uuid, String check, String category) {
            this.uuid = uuid;
            this.check = check;
            this.category = category;
        }
    }

    private final Map<String, Group> groups = new HashMap<>();

    /**
     * Buffers a flag. Returns true when the flag opens a new group and should
     * be broadcast on its own. With windowMs <= 0 every flag broadcasts and
     * it's always true. The last name, info, VL and ping seen are kept for the summary.
     */
    public boolean onFlag(UUID uuid, String name, String check, String category,
                          String info, double vl, int ping, long now, long windowMs) {
        // No group is created here, so flush and size never see flags sent with a zero window.
        if (windowMs <= 0) return true;
        // A UUID string has a fixed 36-character form, so a player/check pair maps to exactly one
        // key.
        String key = uuid + "/" + check;
        Group g = groups.get(key);
        boolean transition = g == null;
        if (transition) {
            g = new Group(uuid, check, category);
            g.start = now;
            groups.put(key, g);
        } else {
            // The opening flag was already broadcast, so it is counted but not pending. One
            // opening flag plus 3 more gives count 4 and pending 3, and the summary says x4.
            g.pending++;
        }
        g.count++;
        g.name = name;
        g.info = info;
        g.vl = vl;
        g.ping = ping;
        return transition;
    }

    /**
     * Closes the windows expired at time now. Groups with pending flags give
     * a summary and roll over start and count. Groups with nothing pending
     * are dropped.
     */
    public List<Summary> flush(long now, long windowMs) {
        List<Summary> out = new ArrayList<>();
        Iterator<Group> it = groups.values().iterator();
        while (it.hasNext()) {
            Group g = it.next();
            // The window runs from start. With windowMs <= 0, every group counts as expired.
            if (now - g.start < windowMs) continue;
            // Dropping an idle group means the player's next flag on this check opens a new group
            // and is broadcast on its own again.
            if (g.pending == 0) {
                it.remove();
                continue;
            }
            out.add(new Summary(g.uuid, g.name, g.check, g.category, g.count,
                    now - g.start, g.info, g.vl, g.ping));
            // Opens the next window.
            g.start = now;
            // The group is kept, so flags in the new window are pending and go into the next
            // summary. Count now covers only that window.
            g.count = 0;
            g.pending = 0;
        }
        return out;
    }

    /** Forgets everything about a player. */
    public void forget(UUID uuid) {
        groups.values().removeIf(g -> g.uuid.equals(uuid));
    }

    public int size() {
        return groups.size();
    }
}
