package dev.prisma.ac.data;

import java.util.ArrayList;
import java.util.List;

/**
 * a velocity sent to the client that waits for its transaction to be acknowledged before it is graded.
 */
public final class PendingVelocity {

    /**
     * only SET entries supersede older ones and can be matched early. ADD entries are only ticked,
     * graded and counted.
     */
    public enum Kind { SET, ADD }

    /** length of the loose window, in moves. */
    private static final int FALLBACK_WINDOW = 20;
    /** moves counted after the first move carrying the confirmation. */
    private static final int MOVES_AFTER_CONFIRM = 2;

    public static final int LOOSE_WINDOW = 20;

    public final Kind kind;
    public final double x, y, z;
    private volatile long exactMove = -1L;

    /**
     * an ack of beforeSeq opens the window. an ack of afterSeq confirms the velocity.
     */
    private final long beforeSeq;   // lastSentSeq() at creation
    private final long afterSeq;

    private boolean active, closing, graded, fallback, superseded;
    private int movesSinceCreated;
    private int movesAfterConfirm;
    private int ticksAfterConfirm;

    private double bestOffset = Double.MAX_VALUE;
    private double bestTaken;
    private boolean bestKnown;
    private boolean bestGround, bestJumped, bestSprint;
    private int bestGroundRun;
    private long bestMove = -1L;

    private double minSlow = 1.0;

    private boolean mixed;
    private boolean enforced;
    private volatile boolean concurrent;
    private volatile boolean early;

    private double[] start;
    private boolean startGround;
    private long startMove;

    PendingVelocity(Kind kind, double x, double y, double z, long beforeSeq, boolean fallback) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.beforeSeq = beforeSeq;
        // assumes the next transaction sent after the velocity carries beforeSeq + 1.
        this.afterSeq = beforeSeq + 1;
        this.fallback = fallback;
    }

    /** advances the entry once per client move: counts moves and opens or closes the window
     *  depending on the acked transactions. without a working tracker the loose window is used. */
    void tick(TransactionTracker tracker) {
        movesSinceCreated++;
        // transactions stopped coming back: switch to the loose window
        if (!fallback && !tracker.isWorking() && movesSinceCreated > 40) {
            fallback = true;
        }
        if (graded) {
            active = false;
            closing = false;
            return;
        }
        // stale: force it to close
        if (movesSinceCreated > 60) {
            active = false;
            closing = true;
            return;
        }
        // loose window
        if (fallback) {
            active = true;
            // loose: active from creation, and also closing from move 20 on until cleanup() grades
            // it.
            closing = movesSinceCreated >= FALLBACK_WINDOW;
            return;
        }
        long acked = tracker.ackedSeq();
        if (acked >= afterSeq) {
            // confirmed: active on the first and second moves after the confirm ack. closing from
            // the second on, so exactly two moves are graded.
            movesAfterConfirm++;
            active = movesAfterConfirm <= MOVES_AFTER_CONFIRM;
            closing = movesAfterConfirm >= MOVES_AFTER_CONFIRM;
        } else {
            // between the two acks the entry is active but never closing.
            active = acked >= beforeSeq;
            closing = false;
        }
    }

    /**
     * closes a confirmed entry two ticks after its confirmation was acked when no move has been
     * matched against it yet.
     */
    void tickEnd(TransactionTracker tracker) {
        if (graded || closing || fallback || early || !tracker.isWorking()) return;
        // only entries that saw no confirmed move and received no offer.
        if (movesAfterConfirm > 0 || bestOffset != Double.MAX_VALUE) return;
        if (tracker.ackedSeq() < afterSeq) return;
        ticksAfterConfirm++;
        if (ticksAfterConfirm >= 2) {
            active = false;
            closing = true;
        }
    }

    public boolean isActive()         { return active; }

    /** active under loose (unconfirmed) rules */
    public boolean isFallback()       { return fallback; }
    public boolean isSuperseded()     { return superseded; }
    public boolean isFirstConfirmedMove() { return !fallback && movesAfterConfirm == 1; }
    public boolean isClosing()        { return closing; }

    public long getBeforeSeq()        { return beforeSeq; }

    public double horizontal()        { return Math.hypot(x, z); }

    /**
     * a lower offset wins. this overload forgets the move details, so getBestMove() returns -1.
     */
    public void offer(double offset, double taken) {
        if (offset < bestOffset) {
            bestOffset = offset;
            bestTaken = taken;
            bestKnown = false;
            bestMove = -1L;
        }
    }
    public void offer(double offset, double taken, boolean groundAtStart,
                      boolean jumped, int groundRun, boolean sprint) {
        offer(offset, taken, groundAtStart, jumped, groundRun, sprint, -1L);
    }

    public void offer(double offset, double taken, boolean groundAtStart,
                      boolean jumped, int groundRun, boolean sprint, long move) {
        if (offset < bestOffset) {
            bestMove = move;
            bestOffset = offset;
            bestTaken = taken;
            bestKnown = true;
            bestGround = groundAtStart;
            bestJumped = jumped;
            bestGroundRun = groundRun;
            bestSprint = sprint;
        }
    }

    public boolean isBestKnown()      { return bestKnown; }
    public boolean isBestGround()     { return bestGround; }
    public boolean isBestJumped()     { return bestJumped; }
    public int getBestGroundRun()     { return bestGroundRun; }
    public boolean isBestSprint()     { return bestSprint; }
    /**
     * -1 unless the best offer came with move details.
     */
    public long getBestMove()         { return bestKnown ? bestMove : -1L; }

    /** remembers the first exact move */
    public void noteExactMove(long move) {
        if (exactMove < 0L) {
            exactMove = move;
        }
    }

    public long getExactMove()        { return exactMove; }

    public void markMixed()        { mixed = true; }
    public void markConcurrent()   { concurrent = true; }
    /**
     * mixed entries count as concurrent too.
     */
    public boolean isConcurrent()  { return concurrent || mixed; }
    public boolean isMixed()          { return mixed; }

    /** records the start state once */
    public void noteStart(double x, double y, double z, double vx, double vy, double vz,
                          boolean onGround, long move) {
        if (start == null) {
            start = new double[] { x, y, z, vx, vy, vz };
            startGround = onGround;
            startMove = move;
        }
    }

    /** tracks the lowest slow factor seen */
    public void noteSlow(double factor) { minSlow = Math.min(minSlow, factor); }

    /** start state {x, y, z, vx, vy, vz}, or null if none was recorded */
    public double[] getStart()        { return start; }
    public boolean isStartGround()    { return startGround; }
    public long getStartMove()        { return startMove; }
    public double getMinSlow()        { return minSlow; }

    /** allows a single enforcement per entry. */
    public synchronized boolean claimEnforcement() {
        if (enforced) return false;
        enforced = true;
        return true;
    }

    public boolean isGraded()         { return graded; }
    public boolean isEarly()          { return early; }

    public double getBestOffset()     { return bestOffset; }

    public double getBestTaken()      { return bestTaken; }

    /**
     * holds the velocities awaiting confirmation.
     */
    public static final class Queue {

        private final List<PendingVelocity> list = new ArrayList<>();

        public synchronized void add(Kind kind, double x, double y, double z,
                                     TransactionTracker tracker) {
            add(kind, x, y, z, tracker, false);
        }

        /**
         * a new SET supersedes older confirmed-path SETs whose confirmation isn't acked yet.
         */
        public synchronized void add(Kind kind, double x, double y, double z,
                                     TransactionTracker tracker, boolean unreliable) {
            // only confirmed-path SETs still waiting for their confirmation ack are superseded.
            // loose entries and ADDs are left alone.
            if (kind == Kind.SET) {
                for (PendingVelocity old : list) {
                    if (old.kind == Kind.SET && !old.fallback
                            && tracker.ackedSeq() < old.afterSeq) {
                        old.superseded = true;
                    }
                }
            }
            // bounded: drop the oldest entry
            if (list.size() >= 8) list.remove(0);
            // unreliable entries start in the loose window
            list.add(new PendingVelocity(kind, x, y, z, tracker.lastSentSeq(),
                    !tracker.isWorking() || unreliable));
        }

        /** called once per client move. */
        synchronized void tick(TransactionTracker tracker) {
            for (PendingVelocity p : list) p.tick(tracker);
        }

        /** returns whether any entry is closing. */
        synchronized boolean tickEnd(TransactionTracker tracker) {
            boolean any = false;
            for (PendingVelocity p : list) {
                p.tickEnd(tracker);
                any |= p.closing;
            }
            return any;
        }

        /**
         * finds a SET the move already matches although the transaction sent before it is still
         * unacked, unless a SET that could already apply explains the move as well. the match is
         * marked early and made active; every ungraded entry switches to the loose window.
         */
        public synchronized PendingVelocity findEarly(double x, double y, double z,
                                                      TransactionTracker tracker,
                                                      double yTol, double hTol) {
            long acked = tracker.ackedSeq();
            for (PendingVelocity p : list) {
                // SETs with y below 0.1 are never matched early.
                if (p.kind != Kind.SET || p.graded || p.early || p.y < 0.1) continue;
                // early means the client cannot have applied it yet.
                if (acked >= p.beforeSeq) continue;
                if (Math.abs(y - p.y) > yTol || Math.hypot(x - p.x, z - p.z) > hTol) continue;
                if (explainedByPossible(x, y, z, acked, yTol, hTol)) continue;
                p.early = true;
                // every ungraded entry, not only the match, switches to the loose window for good.
                for (PendingVelocity q : list) if (!q.graded) q.fallback = true;
                p.active = true;
                p.closing = false;
                return p;
            }
            return null;
        }

        private boolean explainedByPossible(double x, double y, double z, long acked,
                                            double yTol, double hTol) {
            for (PendingVelocity q : list) {
                // graded entries count too. any SET whose beforeSeq was acked could already apply.
                if (q.kind != Kind.SET || acked < q.beforeSeq) continue;
                if (Math.abs(y - q.y) <= yTol && Math.hypot(x - q.x, z - q.z) <= hTol) {
                    return true;
                }
            }
            return false;
        }

        public synchronized List<PendingVelocity> active() {
            List<PendingVelocity> out = new ArrayList<>(2);
            for (PendingVelocity p : list) if (p.active) out.add(p);
            return out;
        }

        public synchronized List<PendingVelocity> closing() {
            List<PendingVelocity> out = new ArrayList<>(1);
            for (PendingVelocity p : list) if (p.closing) out.add(p);
            return out;
        }

        /** entries created within the last FALLBACK_WINDOW moves. */
        public synchronized List<PendingVelocity> recent() {
            List<PendingVelocity> out = new ArrayList<>(2);
            for (PendingVelocity p : list) {
                if (p.movesSinceCreated <= FALLBACK_WINDOW) out.add(p);
            }
            return out;
        }

        synchronized void cleanup() {
            for (PendingVelocity p : list) {
                // closing entries are graded here. they stay listed until past FALLBACK_WINDOW
                // moves, so recent() still returns them.
                if (p.closing) {
                    p.graded = true;
                    p.closing = false;
                    p.active = false;
                }
            }
            // graded entries are dropped once past the loose window
            list.removeIf(p -> p.graded && p.movesSinceCreated > FALLBACK_WINDOW);
        }

        public synchronized boolean hasUngraded() {
            for (PendingVelocity p : list) if (!p.graded) return true;
            return false;
        }

        public synchronized boolean isEmpty() {
            return list.isEmpty();
        }

        /** largest {horizontal, y} among the ungraded entries. */
        public synchronized double[] maxUngraded() {
            // starts at 0, so the result is never negative and is {0, 0} when nothing is ungraded.
            double h = 0, y = 0;
            for (PendingVelocity p : list) if (!p.graded) {
                h = Math.max(h, p.horizontal());
                y = Math.max(y, p.y);
            }
            return new double[] { h, y };
        }

        /** drops all entries. */
        public synchronized void clear() {
            list.clear();
        }
    }
}
