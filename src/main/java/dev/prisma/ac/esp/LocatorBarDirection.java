/*
 * Decides which locator-bar direction a viewer receives for a target, rounding the true angle to
 * sectors of a set step. Pair holds the last state sent for one viewer and target and returns an
 * Op. Filter is shared across pairs and records which pairs are hidden or handing back, so the
 * server's own ops can be dropped, passed, or turned into a track. The static helpers run a
 * Filter, a Pair and a Client in the order that keeps these two sources of ops apart.
 */
package dev.prisma.ac.esp;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

public final class LocatorBarDirection {

    public static final double DEFAULT_STEP = 5.0;

    public static final double MIN_STEP = 0.5;

    public static final double MAX_STEP = 45.0;

    public static final double HYSTERESIS_MIN = 0.55;

    public static final double HYSTERESIS_MAX = 0.95;

    public enum Op { NONE, TRACK, UPDATE, UNTRACK }

    private LocatorBarDirection() {
    }

    /**
     * NaN gives the default, and any other value is clamped, so 0.1 becomes 0.5 and 90 becomes 45.
     */
    public static double step(double degrees) {
        if (Double.isNaN(degrees)) return DEFAULT_STEP;
        return Math.max(MIN_STEP, Math.min(MAX_STEP, degrees));
    }

    public static float azimuth(double sourceX, double sourceZ, double receiverX, double receiverZ) {
        return (float) Math.atan2(receiverX - sourceX, sourceZ - receiverZ);
    }

    public static boolean shows(boolean locatorBar, boolean sourceSpectator, boolean receiverRidesSource,
                                double transmitRange, double receiveRange, double distance) {
        // A transmit range of 0 or less hides the source at any distance; otherwise the distance
        // must fit within the smaller of the two ranges.
        return locatorBar && !sourceSpectator && !receiverRidesSource && transmitRange > 0
                && distance <= Math.min(transmitRange, receiveRange);
    }

    public interface Sight<R, S> {
        boolean vanished(R receiver, S source);

        boolean hidden(R receiver, S source);
    }

    public static <R, S> boolean ignores(R receiver, S source, Sight<R, S> sight) {
        return sight.vanished(receiver, source) || sight.hidden(receiver, source);
    }

    public static float sector(float angle, double stepDegrees) {
        double step = Math.toRadians(stepDegrees);
        // Rounds to the nearest multiple of the step. With a 5 degree step (about 0.0873 rad), 0.1
        // rad is 1.146 steps, which rounds to 1, giving 0.0873.
        return (float) wrap(Math.rint(angle / step) * step);
    }

    public static double wrap(double angle) {
        // Brings any angle into (-π, π]; for example, 3.5 rad is above π and becomes 3.5 - 2π,
        // about -2.78.
        double a = angle % (2 * Math.PI);
        if (a <= -Math.PI) a += 2 * Math.PI;
        else if (a > Math.PI) a -= 2 * Math.PI;
        return a;
    }

    public static final class Pair {

        private final DoubleSupplier random;

        private boolean sent;

        private float angle;

        private double threshold;

        private boolean handover;

        public Pair() {
            this(() -> ThreadLocalRandom.current().nextDouble());
        }

        public Pair(DoubleSupplier random) {
            this.random = random;
        }

        public boolean sent() {
            return sent;
        }

        public float angle() {
            return angle;
        }

        public boolean handover() {
            return handover;
        }

        public void endHandover() {
            this.handover = false;
        }

        private void aim(float center) {
            this.angle = center;
            // A new threshold is drawn each time the angle moves, between 0.55 and 0.95 of a step,
            // so the drift needed for the next update changes every time.
            this.threshold = HYSTERESIS_MIN + (HYSTERESIS_MAX - HYSTERESIS_MIN) * random.getAsDouble();
        }

        public Op hide(boolean shows, float trueAngle, double stepDegrees) {
            this.handover = false;
            if (shows) {
                this.sent = true;
                aim(sector(trueAngle, stepDegrees));
                return Op.TRACK;
            }
            this.sent = false;
            return Op.UNTRACK;
        }

        public Op next(boolean shows, float trueAngle, double stepDegrees) {
            if (!shows) {
                if (sent) {
                    this.sent = false;
                    return Op.UNTRACK;
                }
                return Op.NONE;
            }
            if (!sent) {
                this.sent = true;
                aim(sector(trueAngle, stepDegrees));
                return Op.TRACK;
            }
            // With a 5 degree step and a threshold of 0.7, the true angle must drift more than 3.5
            // degrees from the sent angle before a new sector is considered.
            double off = Math.abs(wrap(trueAngle - angle));
            if (off <= threshold * Math.toRadians(stepDegrees)) {
                return Op.NONE;
            }
            float center = sector(trueAngle, stepDegrees);
            // The drift can pass the threshold and still round to the sector already sent; nothing
            // is sent then.
            if (center == angle) return Op.NONE;
            aim(center);
            return Op.UPDATE;
        }

        public Op release(boolean untrack) {
            boolean had = this.sent;
            this.sent = false;
            // Handover is set only when something had been sent and the caller keeps tracking, as
            // opposed to untracking.
            this.handover = had && !untrack;
            return had && untrack ? Op.UNTRACK : Op.NONE;
        }
    }

    public static final class Filter {

        public enum Verdict { PASS, DROP, AS_TRACK }

        /**
         * Holds viewer:target keys built by key. The hide, release and end methods each remove the
         * key from the other set, so a key is never in both hidden and restore.
         */
        private final Set<String> hidden = ConcurrentHashMap.newKeySet();

        private final Set<String> restore = ConcurrentHashMap.newKeySet();

        private final Map<UUID, Object> icons = new ConcurrentHashMap<>();

        static String key(UUID viewer, UUID target) {
            return viewer + ":" + target;
        }

        public void hide(UUID viewer, UUID target) {
            String k = key(viewer, target);
            restore.remove(k);
            hidden.add(k);
        }

        public void release(UUID viewer, UUID target) {
            String k = key(viewer, target);
            hidden.remove(k);
            restore.add(k);
        }

        public void end(UUID viewer, UUID target) {
            String k = key(viewer, target);
            hidden.remove(k);
            restore.remove(k);
        }

        public boolean inHandover(UUID viewer, UUID target) {
            return restore.contains(key(viewer, target));
        }

        public boolean endHandover(UUID viewer, UUID target) {
            return restore.remove(key(viewer, target));
        }

        public boolean anyHandover() {
            return !restore.isEmpty();
        }

        public boolean isHidden(UUID viewer, UUID target) {
            return hidden.contains(key(viewer, target));
        }

        public Verdict onServer(UUID viewer, UUID target, Op op) {
            // A restore key is used up by the first server op after release; an UPDATE at that
            // moment is passed on as AS_TRACK.
            if (hidden.isEmpty() && restore.isEmpty()) return Verdict.PASS;
            String k = key(viewer, target);
            if (hidden.contains(k)) return Verdict.DROP;
            if (restore.remove(k)) return op == Op.UPDATE ? Verdict.AS_TRACK : Verdict.PASS;
            return Verdict.PASS;
        }

        public Verdict onServer(UUID viewer, UUID target, Op op, boolean vanishedForViewer) {
            if (vanishedForViewer) return op == Op.UNTRACK ? Verdict.PASS : Verdict.DROP;
            return onServer(viewer, target, op);
        }

        public void icon(UUID target, Object icon) {
            if (icon == null) icons.remove(target);
            else icons.put(target, icon);
        }

        public Object icon(UUID target) {
            return icons.get(target);
        }

        public void forget(UUID player) {
            String s = player.toString();
            // Matches the UUID at either end of a key, so every pair where the player is viewer or
            // target is removed.
            hidden.removeIf(k -> k.startsWith(s) || k.endsWith(s));
            restore.removeIf(k -> k.startsWith(s) || k.endsWith(s));
            icons.remove(player);
        }

        public void clear() {
            hidden.clear();
            restore.clear();
        }

        public int hiddenPairs() {
            return hidden.size();
        }
    }

    public interface Client {
        void hideEntity();

        void send(Op op, float angle);
    }

    public static void hide(Filter filter, Pair pair, UUID viewer, UUID target, Client client,
                            boolean shows, float angle, double stepDegrees) {
        filter.hide(viewer, target);
        // The pair is marked hidden before the client acts, so server ops for it are dropped from
        // then on. The Pair's own op then goes out with its sector angle.
        client.hideEntity();
        Op op = pair.hide(shows, angle, stepDegrees);
        client.send(op, pair.angle());
    }

    public static void release(Filter filter, Pair pair, UUID viewer, UUID target, Client client, boolean untrack) {
        Op op = pair.release(untrack);
        if (op != Op.NONE) client.send(op, 0f);
        // Untracking removes the pair from the filter entirely; otherwise the pair enters restore,
        // so the next server op gets through.
        if (untrack) filter.end(viewer, target);
        else filter.release(viewer, target);
    }

    public static void showNow(Filter filter, Pair pair, UUID viewer, UUID target, Client client, Runnable reveal) {
        release(filter, pair, viewer, target, client, false);
        reveal.run();
        // If no server op used up the restore key while reveal ran and the Pair is in handover, an
        // UNTRACK is sent; the Pair's handover ends either way.
        dropHandover(filter, pair, viewer, target, client);
    }

    public static void dropHandover(Filter filter, Pair pair, UUID viewer, UUID target, Client client) {
        boolean running = filter.endHandover(viewer, target);
        if (running && pair.handover()) client.send(Op.UNTRACK, 0f);
        pair.endHandover();
    }

    public static void checkHandover(Filter filter, Pair pair, UUID viewer, UUID target, Client client, boolean shows) {
        if (!pair.handover()) return;
        // Once a server op has used up the restore key, the handover is over. Until then, the
        // target leaving view ends it through dropHandover.
        if (!filter.inHandover(viewer, target)) {
            pair.endHandover();
            return;
        }
        if (!shows) dropHandover(filter, pair, viewer, target, client);
    }
}
