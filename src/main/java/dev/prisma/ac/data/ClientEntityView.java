package dev.prisma.ac.data;

import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side view of every other tracked entity, replaying the vanilla position interpolation
 * under several assumptions about when each update was applied relative to the acks.
 */
public final class ClientEntityView {
    /**
     * Interpolation steps the client uses for a non-snapping position update.
     */
    public static final int STEPS = 3;
    /**
     * Player body dimensions: {@code {heldW, heldH, heldAt, width, height, at, stableSince, crouchAt,
     * engageable}}.
     */
    public static final Map<Integer, double[]> DIMENSIONS = new ConcurrentHashMap<>();

    public static void noteDimensions(int id, double width, double height, long nowMs) {
        noteDimensions(id, width, height, nowMs, true);
    }

    public static void noteDimensions(int id, double width, double height, long nowMs, boolean steady) {
        noteDimensions(id, width, height, nowMs, steady, true);
    }

    public static void noteDimensions(int id, double width, double height, long nowMs, boolean steady,
                                      boolean engageable) {
        double[] prev = DIMENSIONS.get(id);
        double heldW = width;
        double heldH = height;
        double heldAt = nowMs;
        // A shrink keeps the larger previous size for a short while.
        if (prev != null && prev.length >= 3 && (!(width >= prev[0]) || !(height >= prev[1]))
                && nowMs - (long) prev[2] <= 1500L) {
            // The window runs 1500 ms from when the larger size was first held and is not renewed
            // by further shrinks. A NaN size also counts as a shrink.
            heldW = Math.max(width, prev[0]);
            heldH = Math.max(height, prev[1]);
            heldAt = prev[2];
        }
        boolean full = prev != null && prev.length >= 8;
        // Upright means taller than twice the width, e.g. above 1.2 for a width of 0.6.
        boolean upright = height > width * 2.0;
        // Same shape needs an entry from the last 250 ms with the same width, and either the same
        // height or upright both now and before. Only then, and only when steady, does stableSince
        // carry over.
        boolean sameShape = full && nowMs - (long) prev[5] <= 250L && Math.abs(width - prev[3]) < 1e-06
                && (upright && prev[4] > prev[3] * 2.0 || Math.abs(height - prev[4]) < 1e-06);
        double stableSince = sameShape && steady ? prev[6] : nowMs;
        // A height under 2.9 widths stamps crouchAt now (width 0.6: below 1.74). Otherwise the
        // previous stamp carries over, or a far-past value for a first entry.
        double crouchAt = height < width * 2.9 ? nowMs : full ? prev[7] : -1E12;
        // Layout read by dims and nearest; index 8 is 1.0 when engageable and 0.0 otherwise.
        DIMENSIONS.put(id,
                new double[]{heldW, heldH, heldAt, width, height, nowMs, stableSince, crouchAt, engageable ? 1.0 : 0.0});
    }

    /**
     * Mob dimensions, {@code {width, height, at}}.
     */
    public static final Map<Integer, double[]> MOB_DIMENSIONS = new ConcurrentHashMap<>();
    /**
     * Distance from the viewer beyond which mobs turn dormant, blocks.
     */
    public static final double ACTIVE_RANGE = 40.0;
    /**
     * Extra distance past {@link #ACTIVE_RANGE} before an awake mob turns dormant.
     */
    private static final double DORMANT_MARGIN = 4.0;
    /**
     * Number of mobs above which far-away spawns are ignored.
     */
    public static final int MAX_MOBS = 600;

    /**
     * {@link #DIMENSIONS} first, then {@link #MOB_DIMENSIONS}.
     */
    public static double[] dimensionsOf(int id) {
        double[] direct = DIMENSIONS.get(id);
        // A player entry wins over a mob entry with the same id.
        return direct != null ? direct : MOB_DIMENSIONS.get(id);
    }

    public static void noteMobDimensions(int id, double width, double height, long now) {
        MOB_DIMENSIONS.put(id, new double[]{width, height, now});
    }

    /**
     * Drops {@link #MOB_DIMENSIONS} entries older than {@code maxAgeMs}.
     */
    public static void pruneMobDimensions(long now, long maxAgeMs) {
        // Entries exactly maxAgeMs old are kept.
        MOB_DIMENSIONS.entrySet()
                .removeIf(e -> now - (long) e.getValue()[2] > maxAgeMs);
    }

    private static final class Update {
        final long index;

        /**
         * Wire sequence of the packet that produced this sample.
         */
        final long wireSeq;

        final double x, y, z;

        /**
         * Applied directly, without interpolation.
         */
        final boolean snap;

        /**
         * -1 until acknowledged; then wall-clock millis after which the early stream may apply it.
         */
        long earlyAt = -1L;

        Update(long index, long wireSeq, double x, double y, double z, boolean snap) {
            this.index = index;
            this.wireSeq = wireSeq;
            this.x = x;
            this.y = y;
            this.z = z;
            this.snap = snap;
        }
    }

    /**
     * One interpolated application of the shared update queue.
     */
    private static final class Lerp {
        double x, y, z, tx, ty, tz;
        int steps;
        long applied = -1L;
        boolean init;

        /**
         * The first update, or a snap, places the stream directly. Any other restarts a three-step
         * glide from the current displayed position toward the new target. px keeps the previous
         * target, or this update's own position on the first apply.
         */
        void apply(Update u) {
            px = init ? tx : u.x;
            py = init ? ty : u.y;
            pz = init ? tz : u.z;
            if (!init || u.snap) {
                x = u.x;
                y = u.y;
                z = u.z;
                steps = 0;
                init = true;
            } else {
                steps = 3;
            }
            tx = u.x;
            ty = u.y;
            tz = u.z;
            applied = u.index;
        }

        /**
         * Divides the remaining distance by the remaining steps, so the glide is linear and lands
         * exactly on the target: from 0 toward 3 the position goes 1, 2, 3.
         */
        void step() {
            if (steps > 0) {
                x += (tx - x) / steps;
                y += (ty - y) / steps;
                z += (tz - z) / steps;
                steps--;
            }
        }

        /**
         * Snaps the displayed position to its target.
         */
        void settle() {
            if (steps > 0) {
                x = tx;
                y = ty;
                z = tz;
                steps = 0;
            }
        }

        /**
         * The target before the current one.
         */
        double px, py, pz;

    }

    /**
     * One tracked entity: base position plus four interpolated streams.
     */
    public static final class Tracked {
        public final int id;
        /** Players fall back to a 0.6×1.8 box when no dimensions are known. */
        final boolean player;
        /** Set while a mob is outside the viewer's active range. */
        boolean dormant;
        double baseX, baseY, baseZ;
        boolean synced;
        /**
         * Tick before which no boxes are offered.
         */
        long unstableUntil;

        final ArrayDeque<Update> pending = new ArrayDeque<>();
        /**
         * Whether acknowledged updates still wait for their early-apply time.
         */
        boolean held;
        final Lerp late = new Lerp();
        final Lerp early = new Lerp();
        /**
         * Accept updates early or late depending on the parity of the update index.
         */
        final Lerp mixA = new Lerp();
        final Lerp mixB = new Lerp();
        /**
         * Each stream's position before the last step.
         */
        double[] prevLate, prevEarly, prevMixA, prevMixB;

        /**
         * Newest first: {@code {tick, late x, y, z, early x, y, z}}, capped at {@link #HISTORY_TICKS}.
         */
        final ArrayDeque<double[]> history = new ArrayDeque<>();

        Tracked(int id, boolean player) {
            this.id = id;
            this.player = player;
        }
    }

    private final Map<Integer, Tracked> tracked = new HashMap<>();
    private int mobs;
    private double viewerX = Double.NaN, viewerZ = Double.NaN;

    /**
     * Monotonic update order across all entities.
     */
    private long updateCounter;
    private long ticks; // client ticks

    /**
     * Wall-clock millis of the last ack.
     */
    private volatile long lastAckAt;
    /**
     * Highest acknowledged sequence, -1 before the first ack.
     */
    private long lastAckSeq = -1L;
    /**
     * Delay before an acknowledged update applies to the early stream: minimum RTT less a slack.
     */
    private volatile long earlyHoldMs;
    private static final long RTT_SLACK_MS = 10L;
    public static final int HISTORY_TICKS = 30;

    public void setMinRtt(double ms) {
        // Example: a minimum RTT of 45 ms holds for 35 ms. An RTT of 10 ms or less, or NaN, gives
        // no hold.
        earlyHoldMs = ms > RTT_SLACK_MS ? (long) (ms - RTT_SLACK_MS) : 0;
    }

    public synchronized void onSpawn(int id, double x, double y, double z, long wireSeq) {
        onSpawn(id, x, y, z, wireSeq, true);
    }

    public synchronized void onSpawn(int id, double x, double y, double z, long wireSeq, boolean player) {
        // At the cap, a new mob spawn is dropped when it is far from the viewer or when no viewer
        // position is known yet. Players and respawned ids always pass.
        if (!player && mobs >= MAX_MOBS && !tracked.containsKey(id)) {
            boolean far = Double.isNaN(viewerX)
                    || Math.hypot(x - viewerX, z - viewerZ) > ACTIVE_RANGE;
            if (far) return;
        }
        // An id replaced without a destroy still counts as a despawn.
        Tracked old = tracked.get(id);
        if (old != null && !old.player) mobs--;
        if (!player) mobs++;

        // A respawn replaces the whole record, resetting every stream and the pending queue.
        Tracked t = new Tracked(id, player);
        t.baseX = x;
        t.baseY = y;
        t.baseZ = z;

        t.synced = true;
        // The spawn update snaps and bypasses queue and holdAcked, so it waits for the next ack.
        t.pending.add(new Update(++updateCounter, wireSeq, x, y, z, true));
        tracked.put(id, t);
    }

    public synchronized void onDestroy(int[] ids) {

        if (ids == null) return;

        for (int id : ids) {

            Tracked t = tracked.remove(id);
            if (t != null && !t.player) mobs--;

        }
    }

    public synchronized void setViewer(double x, double z) {
        viewerX = x;
        viewerZ = z;
    }

    public synchronized int mobCount() {
        return mobs;
    }

    /**
     * Whether this entity is dormant, i.e. outside the active range.
     */
    public synchronized boolean isDormant(int id) {
        Tracked t = tracked.get(id);
        return t != null && t.dormant;
    }

    public synchronized void onRelativeMove(int id, double dx, double dy, double dz,
                                            long wireSeq) {
        Tracked t = tracked.get(id);
        if (t == null || !t.synced) {
            return; // a delta without a synced baseline is ignored
        }
        t.baseX += dx;
        t.baseY += dy;
        t.baseZ += dz;
        // Relative moves build on the base, so after a desync or dropped updates they are ignored
        // until an absolute move resyncs.
        queue(t, new Update(++updateCounter, wireSeq, t.baseX, t.baseY, t.baseZ, false));
        holdAcked(t);
    }

    /**
     * @param teleport whether the server flagged the move as a teleport
     */
    public synchronized void onAbsolute(
            int id,
            double x,
            double y,
            double z,
            long wireSeq,
            boolean teleport
    ) {
        Tracked t = tracked.get(id);
        if (t == null) return;
        // Manhattan jump: a move of (0.5, 0.6, 0) is 1.1, which marks the entity unstable but
        // still interpolates; above 8 it snaps.
        double jump = Math.abs(x - t.baseX) + Math.abs(y - t.baseY) + Math.abs(z - t.baseZ);
        // Unsynced bases and large jumps are applied without interpolation.
        boolean snap = !t.synced || jump > 8.0;
        t.baseX = x;
        t.baseY = y;
        t.baseZ = z;
        if (teleport || snap || jump > 1.0) {
            // Boxes around a discontinuity are unreliable for a while.
            t.unstableUntil = ticks + 10;
            t.history.clear();
        }
        t.synced = true;
        queue(t, new Update(++updateCounter, wireSeq, x, y, z, snap));
        holdAcked(t);
    }

    /**
     * Places the entity directly at the given early and late positions, spawning it when unknown.
     */
    public synchronized void benchShow(
            int id,
            boolean player,
            double ex,
            double ey,
            double ez,
            double lx,
            double ly,
            double lz
    ) {
        Tracked t = tracked.get(id);
        if (t == null) {
            // The mob cap may refuse the spawn, hence the second lookup.
            onSpawn(id, lx, ly, lz, 0, player);
            t = tracked.get(id);
            if (t == null) return;
        }
        t.baseX = lx;
        t.baseY = ly;
        t.baseZ = lz;
        t.synced = true;
        t.dormant = false;
        // Queued updates are discarded so a later ack cannot move the streams off these positions.
        t.pending.clear();
        hold(t.late, lx, ly, lz);
        hold(t.early, ex, ey, ez);
        // mixA mirrors late and mixB mirrors early.
        hold(t.mixA, lx, ly, lz);
        hold(t.mixB, ex, ey, ez);
        lastAckAt = Clock.millis(); // so isAcking() reports true
    }

    private static void hold(Lerp l, double x, double y, double z) {
        // Keeps the previous target as px, as Lerp.apply does.
        l.px = l.init ? l.tx : x;
        l.py = l.init ? l.ty : y;
        l.pz = l.init ? l.tz : z;
        l.x = x;
        l.y = y;
        l.z = z;
        l.tx = x;
        l.ty = y;
        l.tz = z;
        l.steps = 0;
        l.init = true;
    }

    /**
     * Marks an entity's base position as no longer trustworthy.
     */
    public synchronized void desync(int id) {
        Tracked t = tracked.get(id);
        if (t != null) {
            // Until an absolute move arrives, relative moves are ignored, and that absolute move
            // then snaps.
            t.synced = false;
            t.unstableUntil = ticks + 10;
            t.history.clear();
        }
    }

    public synchronized void clear() {
        tracked.clear();
        // Tick, ack and hold state are kept.
        mobs = 0;
    }

    private static void queue(Tracked t, Update u) {
        t.pending.add(u);
        while (t.pending.size() > 200) { // dropped updates leave the base out of sync
            t.pending.removeFirst();
            t.synced = false;
        }
    }

    public synchronized void onAck(long seq) {
        // The highest sequence is kept for holdAcked, while the replay below uses this seq as
        // received; an older ack re-applies nothing because each stream only takes higher indices.
        lastAckAt = Clock.millis();
        lastAckSeq = Math.max(lastAckSeq, seq);
        for (Tracked t : tracked.values()) apply(t, seq);
    }

    /**
     * An update whose sequence is already acknowledged applies to the early stream after
     * {@link #earlyHoldMs}.
     */
    private void holdAcked(Tracked t) {
        Update u = t.pending.peekLast();
        // Only the newest queued update is checked. If an earlier ack already covers it, early and
        // the mix of its parity get it after earlyHoldMs; late still waits for a later onAck.
        if (u == null || lastAckSeq < 0 || u.wireSeq > lastAckSeq) return;
        long now = Clock.millis();
        u.earlyAt = now + earlyHoldMs;
        t.held = true;
        applyHeld(t, now);
    }

    /**
     * Applies held updates that are due by {@code now}, in order.
     */
    private static void applyHeld(Tracked t, long now) {
        // Finds the newest held update whose time has come. Every held update up to it is then
        // applied, even one whose own time is later, so the early stream keeps index order.
        long due = -1;
        for (Update u : t.pending) {
            if (u.earlyAt >= 0 && u.earlyAt <= now && u.index > t.early.applied) due = u.index;
        }

        boolean left = false;
        for (Update u : t.pending) {
            if (u.earlyAt < 0 || u.index <= t.early.applied) {
                continue;
            }

            if (u.index > due) {
                left = true;
            } else {
                t.early.apply(u);
                Lerp mix = (u.index & 1L) == 1L ? t.mixA : t.mixB;
                if (u.index > mix.applied) mix.apply(u);
            }
        }

        // Stays true while a held update is not yet due, so onClientTick keeps retrying.
        t.held = left;
    }

    /**
     * Example: after an ack of 5, an update with wireSeq 5 reaches early at once but late only on
     * a later, higher ack. An odd index puts it in mixA now and mixB later; an even index does the
     * reverse.
     */
    private static void apply(Tracked t, long seq) {
        for (Update u : t.pending) {
            // Late accepts updates before the acked seq, early up to and including it; the mixed
            // streams alternate by index parity.
            boolean odd = (u.index & 1L) == 1L;

            if (u.index > t.late.applied && u.wireSeq < seq) {
                t.late.apply(u);
            }

            if (u.index > t.early.applied && u.wireSeq <= seq) {
                t.early.apply(u);
            }

            if (u.index > t.mixA.applied && (odd ? u.wireSeq <= seq : u.wireSeq < seq)) {
                t.mixA.apply(u);
            }

            if (u.index > t.mixB.applied && (odd ? u.wireSeq < seq : u.wireSeq <= seq)) {
                t.mixB.apply(u);
            }
        }
        // Updates every stream has applied are no longer needed.
        long done = Math.min(Math.min(t.late.applied, t.early.applied),
                Math.min(t.mixA.applied, t.mixB.applied));
        // Each stream only moves forward by index, so everything at or below the slowest stream
        // can go, and removal stops at the first update some stream still lacks.
        while (!t.pending.isEmpty() && t.pending.peekFirst().index <= done) {
            t.pending.removeFirst();
        }
    }

    public synchronized void onClientTick() {
        ticks++;
        long now = Clock.millis();
        for (Tracked t : tracked.values()) {
            // Due held updates are applied before stepping so they start gliding this tick.
            if (t.held) {
                applyHeld(t, now);
            }
            if (!t.player && !Double.isNaN(viewerX)) {

                // Uses the late target, or the base before late has taken any update.
                double x = t.late.init ? t.late.tx : t.baseX;
                double z = t.late.init ? t.late.tz : t.baseZ;
                double d = Math.hypot(x - viewerX, z - viewerZ);
                // Hysteresis: an awake mob goes dormant only past the extra margin.
                if (d > ACTIVE_RANGE + (t.dormant ? 0 : DORMANT_MARGIN)) {
                    // Example: a mob at 42 blocks stays awake if it is awake and stays dormant if
                    // it is dormant; it sleeps past 44 and wakes within 40. History and previous
                    // positions are dropped so no stale box outlives the sleep.
                    if (!t.dormant) {
                        t.dormant = true;
                        t.history.clear();
                        t.prevLate = null;
                        t.prevEarly = null;
                        t.prevMixA = null;
                        t.prevMixB = null;
                    }
                    // Jump to target so it doesn't glide into view on wake.
                    t.late.settle();
                    t.early.settle();
                    t.mixA.settle();
                    t.mixB.settle();
                    continue;
                }

                if (t.dormant) {

                    t.dormant = false;
                    // A woken mob offers no boxes for at least 10 ticks.
                    t.unstableUntil = Math.max(t.unstableUntil, ticks + 10);
                }
            }

            // Positions are recorded before stepping, so the prev arrays and history hold where
            // each stream was shown before this tick's step.
            if (t.late.init && t.early.init) {
                t.prevLate = new double[]{t.late.x, t.late.y, t.late.z};
                t.prevEarly = new double[]{t.early.x, t.early.y, t.early.z};
                t.prevMixA = new double[]{t.mixA.x, t.mixA.y, t.mixA.z};
                t.prevMixB = new double[]{t.mixB.x, t.mixB.y, t.mixB.z};
                t.history.addFirst(new double[]{ticks, t.late.x, t.late.y, t.late.z,
                        t.early.x, t.early.y, t.early.z});
                while (t.history.size() > HISTORY_TICKS) {
                    t.history.removeLast();
                }
            }
            t.late.step();
            t.early.step();
            t.mixA.step();
            t.mixB.step();
        }
    }

    public boolean isAcking() {
        // Reads the volatile lastAckAt without the lock. True within 3000 ms of the last ack or
        // benchShow.
        return Clock.millis() - lastAckAt < 3000;
    }

    /**
     * Every box each tracked entity may currently be displayed at: the current and target
     * positions of the streams, the late stream's previous target, and each stream's position
     * before the last step.
     */
    public synchronized Map<Integer, List<double[]>> candidates() {
        Map<Integer, List<double[]>> out = new HashMap<>();
        for (Tracked t : tracked.values()) {
            if (!t.synced || t.dormant || ticks < t.unstableUntil) continue;
            if (!t.late.init || !t.early.init || !t.mixA.init || !t.mixB.init) continue;
            double[] wh = dims(t);
            if (wh == null) continue;
            double width = wh[0], height = wh[1];
            // Seven boxes always, plus four once a step has been recorded. The prev arrays are
            // always set together, so checking prevLate covers all four.
            List<double[]> boxes = new ArrayList<>(11);
            boxes.add(box(t.late.x, t.late.y, t.late.z, width, height));
            boxes.add(box(t.early.x, t.early.y, t.early.z, width, height));
            boxes.add(box(t.early.tx, t.early.ty, t.early.tz, width, height));
            boxes.add(box(t.late.tx, t.late.ty, t.late.tz, width, height));
            boxes.add(box(t.late.px, t.late.py, t.late.pz, width, height));
            boxes.add(box(t.mixA.x, t.mixA.y, t.mixA.z, width, height));
            boxes.add(box(t.mixB.x, t.mixB.y, t.mixB.z, width, height));
            if (t.prevLate != null) {
                boxes.add(box(t.prevLate[0], t.prevLate[1], t.prevLate[2], width, height));
                boxes.add(box(t.prevEarly[0], t.prevEarly[1], t.prevEarly[2], width, height));
                boxes.add(box(t.prevMixA[0], t.prevMixA[1], t.prevMixA[2], width, height));
                boxes.add(box(t.prevMixB[0], t.prevMixB[1], t.prevMixB[2], width, height));
            }
            out.put(t.id, boxes);
        }
        return out;
    }

    /**
     * {@code {early x, y, z, spread, late x, y, z}}, or null when no stable position is known.
     */
    public synchronized double[] displayCenter(int id) {
        Tracked t = tracked.get(id);
        if (t != null && t.synced && !t.dormant && ticks >= t.unstableUntil && t.late.init && t.early.init) {
            // Manhattan gap between late and early: late (1, 0, 0) and early (0, 0.5, 0) give 1.5.
            double spread = Math.abs(t.late.x - t.early.x) + Math.abs(t.late.y - t.early.y)
                    + Math.abs(t.late.z - t.early.z);
            return new double[]{t.early.x, t.early.y, t.early.z, spread, t.late.x, t.late.y, t.late.z};
        }
        return null;
    }

    public synchronized double[] nearestToCrosshair(double eyeX, double eyeY, double eyeZ, float yaw, float pitch,
                                                    double maxDistance) {
        return nearest(eyeX, eyeY, eyeZ, yaw, pitch, maxDistance, false);
    }

    public synchronized double[] nearestMobToCrosshair(double eyeX, double eyeY, double eyeZ, float yaw, float pitch,
                                                       double maxDistance) {
        return nearest(eyeX, eyeY, eyeZ, yaw, pitch, maxDistance, true);
    }

    /**
     * {@code {id, angle, distance, count}} of the entity closest to the view direction, or null.
     */
    private double[] nearest(double eyeX, double eyeY, double eyeZ, float yaw, float pitch, double maxDistance,
                             boolean mobs) {
        double ry = Math.toRadians(yaw);
        double rp = Math.toRadians(pitch);
        double[] eye = {eyeX, eyeY, eyeZ};
        // Unit view vector: yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives about (-1, 0, 0), and
        // pitch 90 gives about (0, -1, 0).
        double[] dir = {-Math.sin(ry) * Math.cos(rp), -Math.sin(rp), Math.cos(ry) * Math.cos(rp)};
        int best = -1;
        double bestAngle = Double.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        int count = 0;
        for (Tracked t : tracked.values()) {
            // Here mobs selects the kind and shadows the mob count. Players additionally need a
            // full dimension entry with the engageable flag set.
            if (t.player == mobs || !t.synced || t.dormant || ticks < t.unstableUntil) continue;
            if (!t.late.init || !t.early.init) continue;
            double[] wh;
            if (mobs) {
                wh = dims(t);
                if (wh == null) continue;
            } else {
                double[] known = DIMENSIONS.get(t.id);
                if (known == null || known.length < 9 || known[8] == 0.0) continue;
                wh = dims(t);
            }
            // Box spanning both the early and late positions.
            double half = wh[0] / 2.0;
            double[] min = {Math.min(t.early.x, t.late.x) - half, Math.min(t.early.y, t.late.y),
                    Math.min(t.early.z, t.late.z) - half};
            double[] max = {Math.max(t.early.x, t.late.x) + half, Math.max(t.early.y, t.late.y) + wh[1],
                    Math.max(t.early.z, t.late.z) + half};
            // Distance from the eye to the nearest point of the box, 0 when the eye is inside it.
            double sq = 0.0;
            for (int a = 0; a < 3; a++) {
                double off = Math.max(0.0, Math.max(min[a] - eye[a], eye[a] - max[a]));
                sq += off * off;
            }
            double distance = Math.sqrt(sq);
            if (distance > maxDistance) continue;
            // Counts every entity within range, not just the best.
            count++;
            double angle = angleToBox(eye, dir, min, max);
            // Angles within 1e-9 tie; ties go to the nearer box, then to the lower id.
            boolean same = Math.abs(angle - bestAngle) <= 1e-09;
            if (angle < bestAngle && !same
                    || same && (distance < bestDistance || distance == bestDistance && t.id < best)) {
                best = t.id;
                bestAngle = angle;
                bestDistance = distance;
            }
        }
        return best < 0 ? null : new double[]{best, bestAngle, bestDistance, count};
    }

    /**
     * Angle in degrees between the view ray and the box; 0 when the ray hits it.
     */
    public static double angleToBox(double[] eye, double[] dir, double[] min, double[] max) {
        // Slab test starting at 0, so only boxes ahead of the eye count as hit. On an axis the ray
        // runs parallel to, the eye must lie inside that slab.
        double near = 0.0;
        double far = Double.MAX_VALUE;
        boolean crosses = true;
        for (int a = 0; a < 3 && crosses; a++) {
            if (Math.abs(dir[a]) < 1e-09) {
                crosses = eye[a] >= min[a] && eye[a] <= max[a];
            } else {
                double t1 = (min[a] - eye[a]) / dir[a];
                double t2 = (max[a] - eye[a]) / dir[a];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
                crosses = near <= far;
            }
        }
        if (crosses) return 0.0;
        // Closest box point to the ray point level with the box centre.
        double along = 0.0;
        for (int a = 0; a < 3; a++) {
            along += ((min[a] + max[a]) / 2.0 - eye[a]) * dir[a];
        }
        // A box centre behind the eye projects to the eye itself.
        along = Math.max(0.0, along);
        double dot = 0.0;
        double length = 0.0;
        // The cosine below divides by the offset's length only, so dir must be unit length.
        for (int a = 0; a < 3; a++) {
            double v = Math.max(min[a], Math.min(max[a], eye[a] + dir[a] * along)) - eye[a];
            dot += v * dir[a];
            length += v * v;
        }
        length = Math.sqrt(length);
        if (length < 1e-09) return 0.0;
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot / length))));
    }

    /**
     * Late and early boxes from the history whose age in ticks lies within
     * {@code [minAge, maxAge]}, as {@code {age, minX, minY, minZ, maxX, maxY, maxZ}}.
     */
    public synchronized List<double[]> staleBoxes(int id, int minAge, int maxAge) {
        List<double[]> out = new ArrayList<>();
        Tracked t = tracked.get(id);
        if (t == null || !t.synced || t.dormant || ticks < t.unstableUntil) return out;
        double[] wh = dims(t);
        if (wh == null) return out;
        for (double[] h : t.history) {
            // History is newest first, so ages rise and the loop can stop once past maxAge. An
            // entry recorded in the current tick has age 1.
            int age = (int) (ticks - (long) h[0]) + 1;
            if (age < minAge) continue;
            if (age > maxAge) break;
            double[] a = box(h[1], h[2], h[3], wh[0], wh[1]);
            double[] b = box(h[4], h[5], h[6], wh[0], wh[1]);
            out.add(new double[]{age, a[0], a[1], a[2], a[3], a[4], a[5]});
            out.add(new double[]{age, b[0], b[1], b[2], b[3], b[4], b[5]});
        }
        return out;
    }

    private static double[] dims(Tracked t) {
        double[] player = DIMENSIONS.get(t.id);
        if (player != null) {
            double width = player[0];
            double height = player[1];
            // Upright bodies are given at least a standing height.
            if (height > width * 1.5) {
                // Example: width 0.6 and height 1.5 counts as upright (over 0.9) and is raised to
                // 1.8. During a shrink hold the larger held size is used.
                height = Math.max(height, width * 3.0);
            }
            return new double[]{width, height};
        }
        double[] mob = MOB_DIMENSIONS.get(t.id);
        if (mob != null) {
            return new double[]{mob[0], mob[1]};
        }
        // Mobs without known dimensions yield no box.
        return t.player ? new double[]{0.6, 1.8} : null;
    }

    public synchronized double[] boxDims(int id) {
        double[] known = dimensionsOf(id);
        if (known != null) {
            return new double[]{known[0], known[1]};
        }
        Tracked t = tracked.get(id);
        // Unlike dims, there is no upright adjustment here. Unknown ids get the player default,
        // and only tracked mobs without dimensions get null.
        return t != null && !t.player ? null : new double[]{0.6, 1.8};
    }

    public synchronized boolean isTracked(int id) {
        return tracked.containsKey(id);
    }

    public synchronized boolean isPlayer(int id) {
        Tracked t = tracked.get(id);
        return t != null && t.player;
    }

    /**
     * Removes mobs farther than {@code maxDistance} horizontally from the given point.
     */
    public synchronized void pruneFar(double px, double pz, double maxDistance) {
        Iterator<Tracked> it = tracked.values().iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            if (t.player) continue;
            double x = t.late.init ? t.late.tx : t.baseX;
            double z = t.late.init ? t.late.tz : t.baseZ;
            if (Math.hypot(x - px, z - pz) > maxDistance) {
                it.remove();
                mobs--;
            }
        }
    }

    public synchronized Collection<Integer> ids() {
        // Returns a copy, so callers can iterate without the lock.
        return new ArrayList<>(tracked.keySet());
    }

    public synchronized double[] debugLate(int id) {
        Tracked t = tracked.get(id);
        return t == null ? null : new double[]{t.late.x, t.late.y, t.late.z};
    }

    private static double[] box(double x, double y, double z, double width, double height) {
        double half = width / 2.0;
        return new double[]{x - half, y, z - half, x + half, y + height, z + half};
    }

    /**
     * Drops entities whose backlog of unapplied updates has grown too large.
     */
    public synchronized void prune() {
        Iterator<Tracked> it = tracked.values().iterator();
        while (it.hasNext()) {
            Tracked t = it.next();
            // This sits below the 200 cap in queue. Pending only shrinks when acks apply updates.
            if (t.pending.size() > 150) {
                it.remove();
                if (!t.player) mobs--;
            }
        }
    }
}
