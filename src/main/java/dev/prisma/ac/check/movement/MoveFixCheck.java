package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.physics.ExactEngine;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Movement that does not follow the yaw the client sent. Two judgements: the
 * yaw that the acceleration obeyed, as rebuilt by {@link ExactEngine}, kept
 * apart from the sent one across a sliding window of ticks; and the direction
 * of the keys changing sector on the same tick the view turns across a sector
 * edge, again and again on the same side.
 */
public final class MoveFixCheck extends Check implements ExactEngine.YawListener {

    /** Capacity of the sliding window of judged ticks. */
    private static final int WINDOW = 64;
    /** Gap, in degrees, between the sent yaw and the yaw of the movement. */
    private static final double DEFAULT_MIN_GAP = 2.0;
    /** Error of the acceleration against the sent yaw. */
    private static final double DEFAULT_MIN_ERROR = 3.0e-4;
    /** Ticks off the sent yaw needed inside the window. */
    private static final double DEFAULT_MIN_SILENT = 3.0;
    /** Length of the sliding window, in judged ticks. */
    private static final double DEFAULT_WINDOW = 10.0;
    /** Degrees added to each end of a channel. */
    private static final double DEFAULT_SLACK = 0.25;
    /** Smallest turn of the view that can count against the keys. */
    private static final double DEFAULT_MIN_TURN = 0.5;
    /** Largest turn of the view that still earns proof. */
    private static final double DEFAULT_MAX_TURN = 15.0;
    /** Proof needed before the check fails. */
    private static final double DEFAULT_PROOF = 5.0;
    /** Proof lost on every tick with keys pressed. */
    private static final double DEFAULT_FADE = 0.002;
    /** Proof earned by a turn that stays in the channel. */
    private static final double DEFAULT_HIT = 1.0;
    /** Proof lost when the channel is left. */
    private static final double DEFAULT_MISS = 1.0;
    /** Degrees the channel widens on each tick the keys do not change. */
    private static final double DEFAULT_DRIFT = 0.1;
    /** Buffer ceiling for the yaw of the movement. */
    private static final double MAX_BUFFER = 1.0;

    /** A chain of key changes judged against one configured sector edge. */
    private static final class Track {

        final String key;
        final double fallback;

        /** Sector edge from the configuration, read again every tick. */
        double e;
        /** Channel the chain must stay in. */
        double lo;
        double hi;
        /** Length of the chain, zero when none is open. */
        int chain;
        /** Sign of the key turns in the chain. */
        int sign;
        /**
         * Proof, hits and misses outlive closed chains. Only the fade, a miss or a failure lowers
         * them.
         */
        double proof;

        int hits;
        int misses;

        Track(String key, double fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    private final Track[] tracks = {
            new Track("edge", 22.5),
            new Track("edge2", 30.0)
    };

    private final boolean[] silent = new boolean[WINDOW];
    private int silentNext;
    private int silentCount;

    private boolean havePrev;
    private float prevYaw;
    private double prevPhi;

    /** Receives debug events, when set. */
    public static volatile Consumer<double[]> testEvents;

    public MoveFixCheck(PlayerData data) {
        super(data, "Aim", "movefix");
        data.getExactEngine().setYawListener(this);
    }

    @Override
    public void onMove(ExactEngine.YawSample s) {
        // While one of these states holds, the baseline of the keys is dropped and every chain
        // closes, so judging restarts from a fresh first tick.
        if (!isEnabled() || data.isBedrockClient() || data.viewTurnedByServer()
                || data.isInVehicle() || data.isGliding() || data.isSpectator()
                || data.getContext().riptiding || data.inRiptideWindow()) {
            havePrev = false;
            closeAll(5);
            return;
        }
        if (!s.keysKnown) {
            // Without the inputs there is no direction of the keys to judge.
            havePrev = false;
            closeAll(5);
            return;
        }
        // Only judged samples feed the window of the acceleration, but the keys are compared on
        // every sample whose inputs are known.
        if (s.judged) {
            yawOfMovement(s);
        }
        keysFollowYaw(s);
    }

    // ---- the movement does not follow the yaw, from the acceleration ---------

    /** Counts the ticks whose acceleration obeyed a yaw away from the sent one
     * inside a sliding window, and flags when enough of them gather. */
    private void yawOfMovement(ExactEngine.YawSample s) {
        if (!s.clean) {
            return;
        }
        // The volatile field is read once, so a change between the null test and the call cannot
        // reach the call.
        Consumer<double[]> t = testEvents;
        if (t != null) {
            t.accept(new double[]{0, s.gap, s.error, s.accel});
        }
        // A NaN gap leaves the window untouched, though it has already been sent to the debug
        // consumer.
        if (Double.isNaN(s.gap)) {
            return;
        }
        boolean off = Math.abs(s.gap) >= setting("minGap", DEFAULT_MIN_GAP)
                && s.error >= setting("minError", DEFAULT_MIN_ERROR);
        // The configured window is clamped to 2..64 slots, the size of the array.
        int n = Math.max(2, Math.min(silent.length,
                (int) setting("window", DEFAULT_WINDOW)));
        // The modulo keeps the index in range when the configured window shrank since the last
        // tick.
        silent[silentNext % n] = off;
        silentNext = (silentNext + 1) % n;
        // Until the window fills, only the slots written since the last reset are counted, because
        // writing starts again at slot 0.
        silentCount = Math.min(n, silentCount + 1);
        if (!off) {
            decreaseBuffer(setting("decay", 0.02));
            return;
        }
        int count = 0;
        for (int i = 0; i < silentCount; i++) {
            if (silent[i]) {
                count++;
            }
        }
        // The setting is truncated, so 3.9 still needs only 3 ticks. With the defaults, 3 off
        // ticks among the last 10 judged ones add to the buffer.
        if (count < (int) setting("minSilent", DEFAULT_MIN_SILENT)) {
            return;
        }
        // The window is emptied so that the same ticks do not flag again.
        Arrays.fill(silent, false);
        silentCount = 0;
        silentNext = 0;
        increaseBuffer(1.0, setting("maxBuffer", MAX_BUFFER),
                Lang.t("si muove con uno yaw diverso da quello inviato: ", "moves with a yaw different from the one sent: ")
                        + round(s.gap) + Lang.t(" gradi (", " degrees (") + count + "/" + n + ")");
    }

    // ---- the angle of the keys, from the two yaws that close the tick --------

    /** Compares the turn of the keys with the turn of the view between two
     * consecutive ticks, for every configured sector edge. */
    private void keysFollowYaw(ExactEngine.YawSample s) {
        boolean keys = s.forward != 0.0F || s.strafe != 0.0F;
        if (!keys) {
            havePrev = false;
            closeAll(1);
            return;
        }
        // Angle of the pressed keys relative to the yaw.
        double phi = Math.toDegrees(Math.atan2(-Math.signum(s.strafe), Math.signum(s.forward)));
        float yaw = s.yaw;
        if (!havePrev) {
            // The first tick only takes the baseline.
            havePrev = true;
            prevYaw = yaw;
            prevPhi = phi;
            closeAll(5);
            return;
        }
        // Wrapping keeps the turn in [-180, 180): keys moving from 180 to -135 give -315, which
        // wraps to 45.
        double turnKeys = wrap(phi - prevPhi);
        double turnYaw = wrap(yaw - prevYaw);
        // The channel is built from the yaw and key angle at the start of the tick, so these are
        // saved before being overwritten.
        float lastYaw = prevYaw;
        double lastPhi = prevPhi;
        prevYaw = yaw;
        prevPhi = phi;
        double fade = setting("fade", DEFAULT_FADE);
        for (int i = 0; i < tracks.length; i++) {
            Track t = tracks[i];
            // The edge is read every tick so a changed setting applies at once. Outside (0, 45) a
            // half-width of e or 45 - e would not be positive, so the track is closed.
            t.e = setting(t.key, t.fallback);
            if (t.e <= 0.0 || t.e >= 45.0) {
                close(t, i, 5);
                continue;
            }
            // Proof fades only on ticks with keys pressed and a baseline taken.
            t.proof = Math.max(0.0, t.proof - fade);
            step(t, i, phi, yaw, turnKeys, turnYaw, lastYaw, lastPhi);
        }
    }

    private void step(Track t, int index, double phi, float yaw, double turnKeys, double turnYaw,
            float lastYaw, double lastPhi) {
        double slack = setting("slack", DEFAULT_SLACK);
        Consumer<double[]> t2 = testEvents;
        if (Math.abs(turnKeys) < 1.0e-6) {
            // Keys unchanged: the channel widens by the drift and must still
            // meet the sector the keys are in now.
            if (t.chain > 0) {
                double drift = setting("drift", DEFAULT_DRIFT);
                t.lo -= drift;
                t.hi += drift;
                // Cardinal sectors span twice e and diagonal ones twice (45 - e). With e = 30 that
                // is 60 and 30 degrees, and 4 of each cover 360.
                double half = cardinal(phi) ? t.e : 45.0 - t.e;
                if (!narrow(t, yaw + phi - half - slack, yaw + phi + half + slack)) {
                    miss(t, index);
                    close(t, index, 3);
                }
            }
            return;
        }
        int sign = turnKeys > 0.0 ? 1 : -1;
        // A single step of the keys, 45 degrees.
        boolean adjacent = Math.abs(Math.abs(turnKeys) - 45.0) < 1.0e-3;
        // The view turns the other way than the keys.
        boolean against = Math.abs(turnYaw) >= setting("minTurn", DEFAULT_MIN_TURN)
                && (turnYaw > 0.0) == (sign < 0);
        if (adjacent && against) {
            // The sector edge swept by the view during the tick forms the channel.
            double edge = lastPhi + sign * (cardinal(lastPhi) ? t.e : 45.0 - t.e);
            // These are the world angles of that edge before and after the tick. With lastYaw 100,
            // a turn of -3 and an edge of 22.5, a = 122.5 and b = 119.5, so the channel is
            // 119.25..122.75 with the default slack.
            double a = lastYaw + edge;
            double b = lastYaw + turnYaw + edge;
            double lo = Math.min(a, b) - slack;
            double hi = Math.max(a, b) + slack;
            boolean consistent = false;
            // Only a chain turning the same way can be narrowed; any other case starts a new chain
            // of one, which earns no proof.
            if (t.chain > 0 && sign == t.sign) {
                consistent = narrow(t, lo, hi);
            }
            if (consistent) {
                t.chain++;
                // Turns above maxTurn still lengthen the chain but add no proof.
                if (Math.abs(turnYaw) <= setting("maxTurn", DEFAULT_MAX_TURN)) {
                    t.proof += DEFAULT_HIT;
                    t.hits++;
                }
            } else {
                // A reversed direction closes the chain without a miss; leaving the channel costs
                // one.
                if (t.chain > 0 && sign != t.sign) {
                    close(t, index, 6);
                } else {
                    if (t.chain > 0) {
                        miss(t, index);
                    }
                    close(t, index, 4);
                }
                t.chain = 1;
                t.sign = sign;
                t.lo = lo;
                t.hi = hi;
            }
            if (t2 != null) {
                t2.accept(new double[]{2, t.chain, turnYaw, t.hi - t.lo, t.proof, index});
            }
            if (t.proof >= setting("proof", DEFAULT_PROOF)) {
                if (t2 != null) {
                    t2.accept(new double[]{4, t.proof, index});
                }
                // The message is built before the counters are cleared, because it reports them.
                String info = Lang.t("i tasti seguono lo yaw: ", "the keys follow the yaw: ") + t.hits
                        + Lang.t(" cambi di settore nel tick del confine, ", " sector changes in the tick of the edge, ")
                        + t.misses + Lang.t(" fuori (confini a ", " off (edges at ") + round(t.e) + Lang.t(" gradi)", " degrees)");
                t.proof = 0.0;
                t.hits = 0;
                t.misses = 0;
                fail(info);
            }
            return;
        }
        // Any other change of keys closes the chain but keeps its proof.
        close(t, index, 2);
    }

    private void miss(Track t, int index) {
        t.proof = Math.max(0.0, t.proof - setting("miss", DEFAULT_MISS));
        t.misses++;
        Consumer<double[]> t2 = testEvents;
        if (t2 != null) {
            t2.accept(new double[]{3, t.proof, index});
        }
    }

    private static boolean cardinal(double phi) {
        // IEEEremainder yields a value in [-45, 45], so 0, 90, -90 and 180 count as cardinal and
        // 45 or -135 do not.
        return Math.abs(Math.IEEEremainder(phi, 90.0)) < 1.0e-3;
    }

    /** Intersects the channel with the range, shifted by whole turns towards
     * it; false if they do not overlap, leaving the channel as it was. */
    private static boolean narrow(Track t, double lo, double hi) {
        double centre = (t.lo + t.hi) / 2.0;
        // This is the whole number of turns that brings the range centre closest to the channel
        // centre: a channel centred at 370 against a range centred at 10 shifts the range by 360.
        double shift = Math.rint((centre - (lo + hi) / 2.0) / 360.0) * 360.0;
        lo += shift;
        hi += shift;
        double l = Math.max(t.lo, lo);
        double h = Math.min(t.hi, hi);
        if (l > h) {
            return false;
        }
        t.lo = l;
        t.hi = h;
        return true;
    }

    private void closeAll(int why) {
        for (int i = 0; i < tracks.length; i++) {
            close(tracks[i], i, why);
        }
    }

    private static void close(Track t, int index, int why) {
        // The debug event fires only for an open chain, but the chain is always zeroed. Proof is
        // kept.
        if (t.chain > 0) {
            Consumer<double[]> t2 = testEvents;
            if (t2 != null) {
                // why: 1 no keys, 2 no single-step turn against the view,
                // 3 out of channel, 4 restarted, 5 nothing to judge, 6 reversed.
                t2.accept(new double[]{1, t.chain, why, index});
            }
        }
        t.chain = 0;
    }

    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so one correction lands in [-180, 180): 190
        // gives -170 and 180 gives -180.
        double a = degrees % 360.0;
        if (a >= 180.0) {
            a -= 360.0;
        } else if (a < -180.0) {
            a += 360.0;
        }
        return a;
    }

    private static double round(double v) {
        // Rounds to one decimal for messages, so 2.36 gives 2.4.
        return Math.round(v * 10.0) / 10.0;
    }

}
