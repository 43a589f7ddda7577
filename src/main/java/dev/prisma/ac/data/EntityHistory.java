package dev.prisma.ac.data;

import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Recent bounding boxes of tracked entities, keyed by entity id, newest last.
 */
public final class EntityHistory {

    /** Samples kept per entity. */
    private static final int MAX_SAMPLES = 32;

    /** Longest look-back {@link #boxesWithin} serves. */
    private static final long KEEP_MS = 1500L;

    /** id to [receivedAtMillis, minX, minY, minZ, maxX, maxY, maxZ], newest last. */
    private final Map<Integer, Deque<double[]>> samples = new HashMap<>();
    /**
     * Counts endTick calls; only used to run the stale-entity sweep on every 100th call.
     */
    private int ticks;

    public void record(int entityId, double minX, double minY, double minZ,
                       double maxX, double maxY, double maxZ) {
        long now = Clock.millis();
        Deque<double[]> list = samples.computeIfAbsent(entityId, k -> new ArrayDeque<>());
        // Slot 0 holds the receive time in millis as a double. Once the deque passes MAX_SAMPLES
        // the oldest entry is dropped, so at most 32 are kept whatever their age.
        list.addLast(new double[]{now, minX, minY, minZ, maxX, maxY, maxZ});
        while (list.size() > MAX_SAMPLES) list.removeFirst();
    }

    /**
     * Every 100 ticks: forget any entity whose newest sample is older than 5 s.
     */
    public void endTick() {
        if (++ticks % 100 != 0) return;
        long cutoff = Clock.millis() - 5000L;
        Iterator<Map.Entry<Integer, Deque<double[]>>> it = samples.entrySet().iterator();
        while (it.hasNext()) {
            Deque<double[]> list = it.next().getValue();
            // Only a stale newest sample removes the entity. Older samples of a live entity are
            // trimmed by MAX_SAMPLES, not here.
            if (list.isEmpty() || list.peekLast()[0] < cutoff) it.remove();
        }
    }

    /**
     * Boxes sampled within the last {@code windowMs} (capped at {@link #KEEP_MS}), each followed by its swept
     * union with the sample before it.
     */
    public List<double[]> boxesWithin(int entityId, long windowMs) {
        Deque<double[]> list = samples.get(entityId);
        List<double[]> out = new ArrayList<>();
        if (list == null || list.isEmpty()) return out;
        // A longer window is clamped, so asking for 3000 ms looks back 1500 ms. A negative window
        // puts the cutoff after now and returns an empty list.
        long cutoff = Clock.millis() - Math.min(windowMs, KEEP_MS);
        double[] previous = null;
        for (double[] s : list) {
            // A sample older than the cutoff is not returned but still becomes previous. This lets
            // the first in-window box also be joined with the sample just before the window.
            if (s[0] < cutoff) { previous = s; continue; }
            out.add(new double[]{s[1], s[2], s[3], s[4], s[5], s[6]});
            if (previous != null) {
                // Swept union of two boxes. For example, X 0..0.6 followed by X 1..1.6 gives X
                // 0..1.6.
                out.add(new double[]{Math.min(previous[1], s[1]), Math.min(previous[2], s[2]),
                        Math.min(previous[3], s[3]), Math.max(previous[4], s[4]),
                        Math.max(previous[5], s[5]), Math.max(previous[6], s[6])});
            }
            previous = s;
        }
        return out;
    }

    /**
     * Boxes sampled during [fromMs, toMs] plus swept unions of neighbouring samples touching that range; when none
     * match, the last sample before the range.
     */
    public List<double[]> boxesBetween(int entityId, long fromMs, long toMs) {
        Deque<double[]> list = samples.get(entityId);
        List<double[]> out = new ArrayList<>();
        if (list == null || list.isEmpty()) return out;
        double[] previous = null;
        for (double[] s : list) {
            // Both range ends are inclusive.
            boolean in = s[0] >= fromMs && s[0] <= toMs;
            boolean prevIn = previous != null && previous[0] >= fromMs && previous[0] <= toMs;
            // Both neighbours fall outside, one before and one after the range. Their union is
            // then the only box covering the range.
            boolean straddles = previous != null && previous[0] < fromMs && s[0] > toMs;
            if (in) out.add(new double[]{s[1], s[2], s[3], s[4], s[5], s[6]});
            // A union is added when either end lies in the range, so a pair running from inside to
            // past toMs still contributes.
            if (previous != null && (in || prevIn || straddles)) {
                out.add(new double[]{Math.min(previous[1], s[1]), Math.min(previous[2], s[2]),
                        Math.min(previous[3], s[3]), Math.max(previous[4], s[4]),
                        Math.max(previous[5], s[5]), Math.max(previous[6], s[6])});
            }
            previous = s;
        }
        // Only when every sample predates fromMs. If the samples all come after toMs, the result
        // stays empty.
        if (out.isEmpty() && previous != null && previous[0] < fromMs) {
            out.add(new double[]{previous[1], previous[2], previous[3], previous[4], previous[5], previous[6]});
        }
        return out;
    }

    /** Raw samples oldest first: [receivedAtMillis, minX, minY, minZ, maxX, maxY, maxZ]. */
    public List<double[]> samples(int entityId) {
        Deque<double[]> list = samples.get(entityId);
        // The list is new, but it holds the stored arrays themselves, so writing into them alters
        // the history.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

}
