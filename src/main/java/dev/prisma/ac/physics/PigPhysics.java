package dev.prisma.ac.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pig riding speed and its boost curve, shared with the strider's lanes.
 */
public final class PigPhysics {
    public static final int PROTOCOL = StriderPhysics.PROTOCOL;

    /** How many boost counts past the current one are offered. */
    static final int AHEAD = 3;

    private PigPhysics() {
    }

    public static boolean isPig(String entityType) {
        return "PIG".equals(entityType);
    }

    /**
     * The boost multiplier at a counter: a sine over the boost's lifetime of
     * {@code maxSpin}+1 counts, and 1 outside it.
     */
    public static float boostFactor(int counter, int maxSpin) {
        // Example: with maxSpin 10, counter 5 gives sin(π/2) = 1, the peak factor of 2.15.
        if (maxSpin <= 0 || counter <= 0 || counter > maxSpin + 1) return 1.0f;
        return 1.0f + 1.15f * BoatPhysics.sin((float) counter / (float) maxSpin * (float) Math.PI);
    }

    /** {@code movementSpeed × 0.225 × boost}. */
    public static float riddenSpeed(double movementSpeed, float factor) {
        return (float) (movementSpeed * 0.225 * factor);
    }

    /** The speeds a pig may wear at the given spin, unboosted speed first. */
    public static List<Float> speeds(double movementSpeed, int counter, int maxSpin) {
        return speedsOf(movementSpeed * 0.225, counter, maxSpin);
    }

    /** The boost curve over one base lane, shared with the strider. */
    static List<Float> speedsOf(double lane, int counter, int maxSpin) {
        // Room for the unboosted speed plus at most AHEAD + 1 boosted counts.
        List<Float> out = new ArrayList<>(5);
        out.add(laneSpeed(lane, 1.0f));
        if (maxSpin > 0) {
            // Counts start at 1 even for a counter of 0, and never pass maxSpin + 1.
            for (int c = Math.max(1, counter); c <= counter + AHEAD && c <= maxSpin + 1; c++) {
                Float s = laneSpeed(lane, boostFactor(c, maxSpin));
                // A boosted speed equal to one already listed, including the unboosted one, is not
                // added again.
                if (!out.contains(s)) out.add(s);
            }
        }
        return out;
    }

    /** A lane's speed scaled by a boost factor. */
    static float laneSpeed(double lane, float factor) {
        return (float) (lane * factor);
    }

    /**
     * Guesses the boost counter when it cannot be read: after a miss it offers
     * extra mounts at a coarse grid of counts, then around the count of the
     * judged mount, and rests after repeated misses. A hit keeps the matching
     * counts and advances them one per call.
     */
    public static final class Phantom {
        /** Grid spacing, and half-width of the search around a centre. */
        static final int STEP = 16;
        /** Around-searches allowed to miss before resting. */
        static final int TRIES = 3;
        /** Calls to rest after those misses. */
        static final int REST = 40;
        /** Slack below the lowest confirmed count when raising the floor. */
        static final int MARGIN = 48;

        /** What the last {@link #mounts} call offered. */
        private static final int NONE = 0;
        private static final int GRID = 1;
        private static final int AROUND = 2;

        private int total;
        private double[] lanes = {Double.NaN};
        /** The modifier mode of each cached lane. */
        private int[] modes = {0};
        private List<Integer> counts = Collections.emptyList();
        private boolean missed;
        private boolean spent;
        private int rest;
        private int offered;
        private int[] around;
        private int tries;
        /**
         * 0 until a hit raises it; from then on it climbs by one per mounts call, like the
         * counter.
         */
        private int floor;
        /** mode << 32 | speed bits → counts offered at that lane speed. */
        private final Map<Long, List<Integer>> tried = new LinkedHashMap<>();

        /** Forgets every guess and count. */
        public void reset() {
            counts = Collections.emptyList();
            missed = false;
            spent = false;
            rest = 0;
            offered = 0;
            around = null;
            tries = 0;
            floor = 0;
            tried.clear();
        }

        /** The counts currently believed to match. */
        public List<Integer> counts() {
            return counts;
        }

        /** Single pig lane at the given movement speed. */
        public List<HorsePhysics.Mount> mounts(List<HorsePhysics.Mount> sampled, int maxSpin, double movementSpeed) {
            return mounts(sampled, maxSpin, new double[]{movementSpeed * 0.225}, new int[]{StriderPhysics.ADD_VALUE});
        }

        /** The sampled mounts plus those steered to every speed offered for the guessed counts. */
        public List<HorsePhysics.Mount> mounts(List<HorsePhysics.Mount> sampled, int maxSpin,
                                               double[] laneList, int[] laneModes) {
            // Cleared on every call, so verdict can only match what the latest call offered.
            tried.clear();
            offered = 0;
            if (maxSpin != total || !Arrays.equals(laneList, lanes) || !Arrays.equals(laneModes, modes)) {
                // A different boost length or lane set starts the search over.
                reset();
                total = maxSpin;
                lanes = laneList.clone();
                modes = laneModes.clone();
            }
            // Believed counts advance one per call. Any past maxSpin + 1 drop, and losing them all
            // ends the episode until reset.
            if (!counts.isEmpty()) {
                List<Integer> moved = new ArrayList<>(counts.size());
                for (int c : counts) {
                    if (c + 1 <= maxSpin + 1) moved.add(c + 1);
                }
                if (moved.isEmpty()) spent = true;
                counts = moved;
            }
            // Once the floor passes the boost's last count, the episode is spent.
            if (floor > 0 && ++floor > maxSpin + 1) spent = true;
            // Search centres advance with the counter too.
            if (around != null) {
                for (int i = 0; i < around.length; i++) around[i]++;
            }

            // All advancing happens above these returns, so counts keep pace with calls even when
            // nothing is offered or a lane is unread.
            if (maxSpin <= 0 || sampled.isEmpty() || unread()) return sampled;
            if (!counts.isEmpty()) {
                for (int c : counts) offer(c);
            } else if (missed && !spent) {
                if (around != null) {
                    for (int center : around) {
                        for (int c = center - STEP; c <= center + STEP; c++) offer(c);
                    }
                    offered = AROUND;
                } else if (rest > 0) {
                    // Resting offers nothing, and verdict ignores a miss made while nothing was
                    // offered.
                    rest--;
                } else {
                    // Coarse grid over the whole boost.
                    for (int c = 1; c <= maxSpin + 1; c += STEP) offer(c);
                    offered = GRID;
                }
            }
            if (tried.isEmpty()) return sampled;

            HorsePhysics.Mount base = sampled.get(0);
            List<HorsePhysics.Mount> out = new ArrayList<>(sampled.size() + tried.size());
            out.addAll(sampled);
            for (Long key : tried.keySet()) {
                // The low 32 bits hold the speed's float bits and the high 32 bits hold the mode,
                // as built by key.
                HorsePhysics.Mount m = base.steered(Float.intBitsToFloat((int) key.longValue()), (int) (key.longValue() >>> 32));
                if (!out.contains(m)) out.add(m);
            }
            return out;
        }

        private void offer(int count) {
            // Counts below 1, below the floor, or past the boost's last count are never offered.
            if (count < 1 || count < floor || count > total + 1) return;
            float factor = boostFactor(count, total);
            for (int i = 0; i < lanes.length; i++) {
                // Counts whose lanes give the same float speed share one entry, so one judged
                // mount can stand for several counts.
                List<Integer> list = tried.computeIfAbsent(key(modes[i], laneSpeed(lanes[i], factor)), k -> new ArrayList<>(2));
                if (!list.contains(count)) list.add(count);
            }
        }

        private boolean unread() {
            for (double lane : lanes) {
                if (Double.isNaN(lane)) return true;
            }
            return lanes.length == 0;
        }

        private static long key(int mode, float speed) {
            return ((long) mode << 32) | (Float.floatToIntBits(speed) & 0xFFFFFFFFL);
        }

        /** Feeds back how the last offered mounts were judged. */
        public void verdict(HorsePhysics.Verdict v, double tolerance) {
            if (!v.judged) return;
            // Uses the key form that offer builds; null when the judged mount was not one offered
            // in the last call.
            List<Integer> found = v.mount == null ? null : tried.get(key(v.mount.strider, v.mount.speed));
            if (v.offset <= tolerance) {
                missed = false;
                around = null;
                tries = 0;
                rest = 0;
                // A hit on an offered speed pins its counts and raises the floor below them.
                if (found != null) {
                    counts = found;
                    int low = Integer.MAX_VALUE;
                    // Each count is measured from its nearer end of the boost. Example: total 200
                    // with a hit at 100 gives low 100 and a floor of 52. Near either end the floor
                    // stays 1.
                    for (int c : found) low = Math.min(low, Math.min(c, total - c));
                    floor = Math.max(floor, Math.max(1, low - MARGIN));
                }
                return;
            }
            missed = true;
            if (!counts.isEmpty()) {
                // The pinned counts failed; start searching again.
                counts = Collections.emptyList();
                around = null;
                tries = 0;
                return;
            }
            if (offered == NONE) return;
            // AROUND misses count toward TRIES. The third one rests the search for REST calls,
            // after which the grid runs again.
            if (offered == AROUND && ++tries >= TRIES) {
                around = null;
                tries = 0;
                rest = REST;
                return;
            }
            // Example: total 60 and a judged mount offered for count 17 give centres 17 and 43,
            // each searched ±STEP. Without a match the centres are 0 and total.
            int center = found == null ? 0 : found.get(0);
            // Search around the count and its mirror within the boost.
            around = new int[]{center, total - center};
        }
    }
}
