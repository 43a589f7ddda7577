package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.physics.HorsePhysics;
import dev.prisma.ac.physics.PigPhysics;
import dev.prisma.ac.physics.StriderPhysics;
import dev.prisma.ac.util.Clock;

/**
 * Flies on horses.
 *
 * Each vehicle move the rider reports is stepped through a physics tracker for the ridden
 * creature (horse, pig or strider), fed with the rider's input, jump power, nearby mounts and a
 * snapshot of the surrounding blocks. Ticks where the rider does not steer, uses another client
 * version, just mounted, or was corrected, pushed or disturbed by nearby entities are skipped,
 * as is the first tick after a skipped one. Excess beyond the prediction accumulates as an
 * advantage that flags once it passes the limit and decays on clean ticks.
 */
public class HorsePhysicsCheck extends Check {

    /** Only clients on this protocol are judged. */
    private static final int HORSE_PROTOCOL = 774;

    /**
     * Half-width added on each horizontal side of the sampling box. range() adds another 0.75.
     */
    private static final double ENTITY_SIDE = 2.0;
    private static final double ENTITY_UP = 1.0;
    /**
     * Cap on how far the motion stretch may push the box along any one axis.
     */
    private static final double ENTITY_AHEAD = 16.0;

    /** Extra time after the ping-based hold during which a nearby entity still skips judging. */
    private static final long ENTITY_LATE = 600;

    /** How long a seen mount stays a candidate after it was last reported. */
    private static final long MOUNT_HOLD = 1500;

    private HorsePhysics.Tracker tracker;
    private double trackerTolerance;
    /**
     * -1 means no vehicle is tracked.
     */
    private int trackedVehicle = -1;

    /** Set while ticks are skipped, so the first tick after them is skipped too. */
    private boolean held;
    private double advantage;
    /** Last vehicle position and its per-tick delta. */
    private volatile double[] last;
    private volatile HorsePhysics.Verdict lastVerdict;

    /** Mounts seen within {@link #MOUNT_HOLD}, newest first. */
    private volatile java.util.List<HorsePhysics.Mount> mounts = java.util.Collections.emptyList();
    /**
     * seen and seenMounts are parallel: index i of one belongs to index i of the other. Every
     * insert and removal must touch both lists.
     */
    private final java.util.List<long[]> seen = new java.util.ArrayList<>();
    private final java.util.List<HorsePhysics.Mount> seenMounts = new java.util.ArrayList<>();
    private int seenVehicle = -1;

    private final int kind;
    private final boolean pig;
    private final boolean strider;

    public HorsePhysicsCheck(PlayerData data) {
        this(data, "Movement", "horsephysics", 0);
    }

    /** Horse or pig variant under another name. */
    protected HorsePhysicsCheck(PlayerData data, String category, String name, boolean pig) {
        this(data, category, name, pig ? 1 : 0);
    }

    /** 0 horse, 1 pig, 2 strider. */
    protected HorsePhysicsCheck(PlayerData data, String category, String name, int kind) {
        super(data, category, name);
        this.kind = kind;
        this.pig = kind == 1;
        this.strider = kind == 2;
    }

    /** Last verdict, for the console. */
    public HorsePhysics.Verdict getLastVerdict() {
        return lastVerdict;
    }

    private boolean onHorse(MovementContext c) {
        return c.vehicleId != -1 && (strider ? StriderPhysics.isStrider(c.vehicleTypeName)
                : pig ? PigPhysics.isPig(c.vehicleTypeName) : HorsePhysics.isHorse(c.vehicleTypeName));
    }

    /** Which of the sampled mounts the tracker considers. */
    protected java.util.List<HorsePhysics.Mount> candidates(java.util.List<HorsePhysics.Mount> sampled) {
        return sampled;
    }

    /** Outcome of one judged tick, for whatever watches the class. */
    protected void judged(HorsePhysics.Verdict verdict, double tolerance) {}

    /** The tracked vehicle changed or was forgotten. */
    protected void vehicleChanged() {}

    /** Whether the current ride can be judged at all. */
    private boolean judges(MovementContext c) {
        return onHorse(c) && c.vehicleControl == 1
                && !data.isBedrockClient() && data.getPhysicsProtocol() == HORSE_PROTOCOL;
    }

    /** Box around the vehicle, stretched by its recent motion over the ping, in which blocks and
     *  entities are sampled; null when nothing is judged. */
    public double[] range() {
        MovementContext c = data.getContext();
        double[] l = last;
        // Off a suitable mount, all ride state is dropped, so a later ride starts with no history.
        if (!onHorse(c)) {
            last = null;
            snapshot = null;
            clearMounts();
            return null;
        }
        // With no previous position there is nothing to centre the box on. The snapshot is cleared
        // too.
        if (l == null || !judges(c) || !isEnabled()) {
            snapshot = null;
            return null;
        }
        // The box covers two ticks plus the ping in 50 ms ticks. Example: ping 120 ms gives 2 +
        // ceil(2.4) = 5 ticks. A negative ping counts as 0, which gives 2 ticks.
        int ticks = 2 + (int) Math.ceil(Math.max(0, data.getTransactionPing()) / 50.0);
        // Example: a per-tick delta of 0.5 over 5 ticks stretches by 2.5. Any stretch is clamped
        // to ±16.
        double ax = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[3] * ticks));
        double ay = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[4] * ticks));
        double az = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[5] * ticks));
        double side = ENTITY_SIDE + 0.75;
        // The box grows only in the direction of motion: negative motion lowers the minimum and
        // positive motion raises the maximum. The height is 1.7 above the vehicle plus ENTITY_UP.
        return new double[]{l[0] + Math.min(0, ax) - side, l[1] + Math.min(0, ay) - ENTITY_UP,
                l[2] + Math.min(0, az) - side,
                l[0] + Math.max(0, ax) + side,
                l[1] + Math.max(0, ay) + 1.7 + ENTITY_UP,
                l[2] + Math.max(0, az) + side};
    }

    /** Blocks and nearby mounts sampled around the vehicle; rebuilds the collision snapshot from
     *  the last known position and motion. */
    public void sample(dev.prisma.ac.physics.BlockSource source, boolean disturbed,
                       java.util.List<HorsePhysics.Mount> reported) {
        long time = Clock.millis();
        if (disturbed) disturbedAt = time;
        remember(reported, time);
        double[] l = last;
        // A missing position or block source clears the snapshot. Otherwise the previous snapshot
        // is passed along with the new sample.
        snapshot = l == null || source == null ? null : HorsePhysics.snapshot(source,
                l[0], l[1], l[2], l[3], l[4], l[5], time, snapshot);
    }

    /** Keeps every mount reported for the current vehicle within {@link #MOUNT_HOLD}, newest
     *  first; a change of vehicle starts the list over. */
    private void remember(java.util.List<HorsePhysics.Mount> reported, long time) {
        int vehicle = data.getContext().vehicleId;
        if (vehicle != seenVehicle) {
            seen.clear();
            seenMounts.clear();
            seenVehicle = vehicle;
        }
        if (reported != null) {
            for (HorsePhysics.Mount m : reported) {
                // A mount that is reported again moves to the front with a fresh time and is not
                // duplicated. This relies on Mount equality.
                int i = seenMounts.indexOf(m);
                if (i >= 0) {
                    seenMounts.remove(i);
                    seen.remove(i);
                }
                seenMounts.add(0, m);
                seen.add(0, new long[]{time});
            }
        }
        // The loop runs backwards so that removals do not shift entries that have not been visited
        // yet.
        for (int i = seen.size() - 1; i >= 0; i--) {
            if (time - seen.get(i)[0] > MOUNT_HOLD) {
                seen.remove(i);
                seenMounts.remove(i);
            }
        }
        // A copy is published, so readers of mounts never see the working lists while they change.
        mounts = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(seenMounts));
    }

    private void clearMounts() {
        if (!seenMounts.isEmpty()) {
            seen.clear();
            seenMounts.clear();
            mounts = java.util.Collections.emptyList();
        }
        // seenVehicle is reset even when the lists were already empty.
        seenVehicle = -1;
    }

    /** Jump power sent by the rider, applied on the next vehicle move. */
    public void onRidingJump(int power) {
        // The value stays pending until the next vehicle move. -1 means none is pending.
        jumpPower = power;
    }

    /** Judges one vehicle move reported by the rider. */
    public void onVehicleMove(double x, double y, double z, float yaw) {
        if (!isEnabled()) return;
        MovementContext c = data.getContext();
        if (!onHorse(c)) {
            forget();
            return;
        }
        double tolerance = setting("tolerance", 0.001);
        // Tolerance is fixed when the tracker is built, so a changed setting rebuilds the tracker.
        if (tracker == null || tolerance != trackerTolerance) {
            tracker = new HorsePhysics.Tracker(tolerance, kind);
            trackerTolerance = tolerance;
        }
        // A new vehicle or a teleport drops the tracker state and the last position. held makes
        // the next judgeable tick a skip as well.
        if (c.vehicleId != trackedVehicle || data.recentlyTeleported()) {
            trackedVehicle = c.vehicleId;
            tracker.reset();
            last = null;
            held = true;
            vehicleChanged();
        }
        // The jump is applied to exactly one step and then cleared.
        if (jumpPower >= 0) {
            tracker.jump(jumpPower);
            jumpPower = -1;
        }

        long now = Clock.millis();
        // Example: ping 120 ms gives a hold of 420 ms. The nearby-entity skip then lasts 420 + 600
        // = 1020 ms.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        String skip = reason(c, now, hold);
        if (skip != null) {
            held = true;
        } else if (held) {
            held = false;
            skip = Lang.t("subito dopo un tick saltato", "right after a skipped tick");
        }

        // Taken before last is overwritten. The speed and dy in the flag message are measured from
        // it.
        double[] before = last;
        tracker.mounts(candidates(mounts));
        tracker.world(c.fastLava, !data.getExactEngine().isVfp26());
        HorsePhysics.Verdict verdict =
                tracker.step(x, y, z, yaw, c.inputKnown, c.inputForward, c.inputSideways,
                        snapshot, now, hold, skip);
        judged(verdict, tolerance);
        lastVerdict = verdict;
        // The first move after a reset stores a zero delta, so range() does not stretch the box.
        last = before == null ? new double[]{x, y, z, 0, 0, 0}
                : new double[]{x, y, z, x - before[0], y - before[1], z - before[2]};
        // Unjudged or warming ticks leave both the advantage and the buffer untouched.
        if (!verdict.judged || verdict.warming) return;
        if (!verdict.flag) {
            // Clean ticks wear the advantage down by 0.002 each, never below 0.
            advantage = Math.max(0, advantage - setting("decay", 0.002));
            decreaseBuffer(setting("reward", 0.01));
            return;
        }
        // Example: an excess of 0.05 per flagged tick passes the default 0.3 on the seventh tick
        // (0.35). The sum is then reported and the advantage restarts at 0.
        advantage += verdict.excess;
        if (advantage > setting("maxAdvantage", 0.3)) {
            double sum = advantage;
            advantage = 0;
            double speed = before == null ? 0 : Math.hypot(x - before[0], z - before[2]);
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    verdict.reason + Lang.t(" oltre=", " beyond=") + MathUtil.round(verdict.excess, 4)
                            + Lang.t(" somma=", " sum=") + MathUtil.round(sum, 3)
                            + " v=" + MathUtil.round(speed, 3)
                            + " dy=" + MathUtil.round(before == null ? 0 : y - before[1], 3));
        }
    }

    /** Why this tick cannot be judged, or null when it can. */
    private String reason(MovementContext c, long now, long hold) {
        // The checks run in a fixed order, and the first match is the reason reported.
        if (c.vehicleControl != 1) {
            return strider ? Lang.t("non e' lui a guidare lo strider", "not the one steering the strider")
                    : pig ? Lang.t("non e' lui a guidare il maiale", "not the one steering the pig")
                    : Lang.t("non e' lui a guidare il cavallo", "not the one steering the horse");
        }
        if (data.isBedrockClient()) return Lang.t("client Bedrock", "Bedrock client");
        if (data.getPhysicsProtocol() != HORSE_PROTOCOL) return Lang.t("client di un'altra versione", "client of another version");
        if (now - c.vehicleMountedAt < 1000) return Lang.t("appena salito", "just mounted");
        if (now - c.vehicleCorrectedAt < 1000) {
            return strider ? Lang.t("strider corretto dal server", "strider corrected by the server")
                    : pig ? Lang.t("maiale corretto dal server", "pig corrected by the server")
                    : Lang.t("cavallo corretto dal server", "horse corrected by the server");
        }
        if (now - c.vehiclePushedAt < 1500) {
            return strider ? Lang.t("strider spinto dal server", "strider pushed by the server")
                    : pig ? Lang.t("maiale spinto dal server", "pig pushed by the server")
                    : Lang.t("cavallo spinto dal server", "horse pushed by the server");
        }
        // disturbedAt starts at 0, so this skip is inactive until sample() reports a disturbance.
        if (now - disturbedAt < hold + ENTITY_LATE) {
            return strider ? Lang.t("entita' vicina allo strider", "entity close to the strider")
                    : pig ? Lang.t("entita' vicina al maiale", "entity close to the pig")
                    : Lang.t("entita' vicina al cavallo", "entity close to the horse");
        }
        return null;
    }

    private void forget() {
        if (tracker != null) tracker.reset();
        // vehicleChanged() fires only when a vehicle was actually being tracked.
        if (trackedVehicle != -1) vehicleChanged();
        trackedVehicle = -1;
        last = null;
        lastVerdict = null;
        // held stays set, so the first tick of the next ride is skipped.
        held = true;
        advantage = 0;
        jumpPower = -1;
    }

    /** Blocks around the vehicle, built from the last sample. */
    private volatile CollisionSnapshot snapshot;
    private volatile long disturbedAt;
    private int jumpPower = -1;
}
