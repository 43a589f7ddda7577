/*
 * Geometry for attack checks. window returns a millisecond range set around an arrival time and
 * ping. miss takes the smallest miss over candidate rotations, eye heights and boxes.
 * displayCenters rebuilds possible target positions at an attack tick. It pins older position
 * updates at their pong tick, tries every tick combination for the newest ones within their pong
 * bounds, and replays each choice through simulate. simulate snaps to the first update and eases
 * toward later ones over three ticks.
 */
package dev.prisma.ac.check.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongToIntFunction;

public final class HitboxResolver {

    private HitboxResolver() {}

    /**
     * Example: ping 100 gives jitter 60 + 15 = 75, so the range runs from arrivedAt - 425 to
     * arrivedAt + 25. A negative ping counts as 0, giving arrivedAt - 310 to arrivedAt + 110.
     */
    public static long[] window(long arrivedAt, int pingMs) {
        int ping = Math.max(0, pingMs);
        long jitter = 60L + (long) (ping * 0.15);
        long from = arrivedAt - ping - 250L - jitter;
        long to = arrivedAt - ping + 50L + jitter;
        return new long[] { from, to };
    }

    public static double miss(double feetX, double feetY, double feetZ,
                              double[] eyeHeights, List<float[]> rotations,
                              List<double[]> boxes, double expand, double reach) {
        double best = Double.MAX_VALUE;
        int n = rotations.size();
        for (int i = 0; i < n; i++) {
            // Each yaw is also tried with the pitch of the samples just before and after it. With
            // no rotations, eye heights or boxes, the result stays Double.MAX_VALUE.
            for (int j = Math.max(0, i - 1); j <= Math.min(n - 1, i + 1); j++) {
                float yaw = rotations.get(i)[0];
                float pitch = rotations.get(j)[1];
                double[] look = HitboxMath.look(yaw, pitch);
                for (double eye : eyeHeights) {
                    double ey = feetY + eye;
                    for (double[] box : boxes) {
                        double m = HitboxMath.miss(feetX, ey, feetZ,
                                look[0], look[1], look[2], box, expand, reach);
                        if (m < best) {
                            best = m;
                            // Zero is the lowest possible miss, so the first hit ends the search.
                            if (best <= 0.0) {
                                return 0.0;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each update is read as {sequence, x, y, z}. pongTick maps a sequence to a client tick, and a
     * negative result means the tick is not known.
     */
    public static List<double[]> displayCenters(List<double[]> updates,
                                                LongToIntFunction pongTick, int attackTick) {
        List<double[]> out = new ArrayList<>();
        int n = updates.size();
        if (n == 0) {
            return out;
        }
        int[] lo = new int[n];
        int[] hi = new int[n];
        boolean[] maybeLater = new boolean[n];
        int firstKnown = -1;
        // For each update, lo is the pong tick for its sequence and hi is the pong tick for the
        // next sequence, capped at attackTick. maybeLater means the update may still have been
        // unapplied at the attack.
        for (int i = 0; i < n; i++) {
            long seq = (long) updates.get(i)[0];
            int before = pongTick.applyAsInt(seq);
            int after = pongTick.applyAsInt(seq + 1L);
            // An update with no known pong, or whose pong came after the attack, gets MAX_VALUE
            // and can only be replayed as unapplied.
            if (before < 0) {
                lo[i] = hi[i] = Integer.MAX_VALUE;
                maybeLater[i] = true;
                continue;
            }
            lo[i] = before;
            if (after >= 0) {
                hi[i] = Math.min(after, attackTick);
                maybeLater[i] = after > attackTick;
            } else {
                hi[i] = attackTick;
                maybeLater[i] = true;
            }
            if (lo[i] > attackTick) {
                lo[i] = hi[i] = Integer.MAX_VALUE;
                maybeLater[i] = true;
            }
            if (firstKnown < 0) {
                firstKnown = i;
            }
        }
        if (firstKnown < 0) {
            return out;
        }
        // last is the newest update with a known lower bound; newer ones are not replayed.
        int last = n - 1;
        while (last >= 0 && lo[last] == Integer.MAX_VALUE) {
            last--;
        }
        if (last < 0) {
            return out;
        }
        // At most 13 updates are replayed. Only those from free to last, at most three, are
        // enumerated, and earlier ones stay at lo. Example: last 20 gives start 8 and free 18. If
        // start equals last, free is last + 1 and the one update is replayed at lo.
        int start = Math.max(firstKnown, last - 12);
        int free = Math.max(start + 1, last - 2);
        int[] ticks = new int[n];
        enumerate(updates, lo, hi, maybeLater, start, free, last, free, ticks, attackTick, out);
        return out;
    }

    private static void enumerate(List<double[]> updates, int[] lo, int[] hi,
                                  boolean[] maybeLater, int start, int free, int last,
                                  int index, int[] ticks, int attackTick,
                                  List<double[]> out) {
        // Limits the work: once more than 64 centers are collected, further branches are dropped.
        if (out.size() > 64) {
            return;
        }
        if (index > last) {
            simulate(updates, lo, start, free, last, ticks, attackTick, out);
            return;
        }
        int min = lo[index];
        // From free on, a tick may not be lower than the previous update's tick, so updates apply
        // in order.
        if (index > free) {
            min = Math.max(min, ticks[index - 1] == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : ticks[index - 1]);
        }
        if (min != Integer.MAX_VALUE) {
            for (int t = min; t <= hi[index]; t++) {
                ticks[index] = t;
                enumerate(updates, lo, hi, maybeLater, start, free, last, index + 1,
                        ticks, attackTick, out);
            }
        }
        // An update that may come after the attack is also tried as unapplied, together with every
        // later update.
        if (maybeLater[index]) {
            for (int k = index; k <= last; k++) {
                ticks[k] = Integer.MAX_VALUE;
            }
            simulate(updates, lo, start, free, last, ticks, attackTick, out);
        }
    }

    private static void simulate(List<double[]> updates, int[] lo, int start, int free,
                                 int last, int[] ticks, int attackTick,
                                 List<double[]> out) {
        // when holds the tick at which each update applies: lo before free, and the enumerated
        // ticks from free on. MAX_VALUE never equals a tick, so such updates are never applied.
        int[] when = new int[last + 1];
        for (int i = start; i <= last; i++) {
            when[i] = i < free ? lo[i] : ticks[i];
        }
        double[] pos = null;
        double[] target = null;
        int steps = 0;
        // Replay starts at the oldest replayed update's tick. If that tick is MAX_VALUE, the loop
        // never runs and nothing is added.
        int from = when[start];
        int next = start;
        for (int t = from; t <= attackTick; t++) {
            while (next <= last && when[next] == t) {
                double[] u = updates.get(next);
                double[] p = { u[1], u[2], u[3] };
                // The first update places the position outright. Each later one restarts a
                // three-step move from wherever the position is now.
                if (pos == null) {
                    pos = p;
                    target = p;
                    steps = 0;
                } else {
                    target = p;
                    steps = 3;
                }
                next++;
            }
            // The position is recorded before this tick's step. An update applied on the attack
            // tick therefore shows only if it is the first one.
            if (t == attackTick) {
                if (pos != null) {
                    out.add(pos.clone());
                }
                return;
            }
            if (pos != null && steps > 0) {
                pos = step(pos, target, steps);
                steps--;
            }
            // With nothing left to interpolate, t jumps to the tick before the next update or the
            // attack, and the loop's t++ lands on it.
            if (steps == 0 && next <= last && when[next] != Integer.MAX_VALUE
                    && when[next] > t + 1) {
                t = Math.min(when[next], attackTick) - 1;
            } else if (steps == 0 && (next > last || when[next] == Integer.MAX_VALUE)) {
                t = attackTick - 1;
            }
        }
    }

    /**
     * Moves 1/steps of the remaining way. Going from 0 toward 3 with steps 3, then 2, then 1 gives
     * 1, 2 and 3, so the target is reached on the third tick.
     */
    private static double[] step(double[] pos, double[] target, int steps) {
        return new double[] {
                pos[0] + (target[0] - pos[0]) / steps,
                pos[1] + (target[1] - pos[1]) / steps,
                pos[2] + (target[2] - pos[2]) / steps };
    }

    private static double[] center(double[] s) {
        return new double[] { (s[1] + s[4]) / 2.0, s[2], (s[3] + s[6]) / 2.0 };
    }

    private static double[] size(double[] s) {
        return new double[] { s[4] - s[1], s[5] - s[2], s[6] - s[3] };
    }

    private static double[] box(double[] c, double[] size) {
        return new double[] {
                c[0] - size[0] / 2.0, c[1], c[2] - size[2] / 2.0,
                c[0] + size[0] / 2.0, c[1] + size[1], c[2] + size[2] / 2.0 };
    }
}
