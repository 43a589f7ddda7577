/*
 * Simulates the boat tick by tick and scores the driver's deviations from that model. range()
 * gives the volume around the last boat position for the caller to sample, and sample() builds the
 * collision snapshot from it. onVehicleMove steps the tracker with the new position, yaw and that
 * snapshot. Flagged excess builds an advantage that, past maxAdvantage, becomes a buffer increase.
 * The volatile fields last, snapshot, disturbedAt and lastVerdict are shared between these entry
 * points. last exists only after onVehicleMove has run, so until then range() returns null and
 * sample() clears the snapshot.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.physics.BlockSource;
import dev.prisma.ac.physics.BoatPhysics;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.util.Clock;

/**
 * Fisica della barca simulata tick per tick contro un'istantanea delle
 * collisioni vicine.  Si giudica solo il guidatore, su client Java con
 * protocollo 774.
 */
public final class BoatPhysicsCheck extends Check {

    /** Protocollo di rete della barca modellata; altrove non si giudica. */
    private static final int BOAT_PROTOCOL = 774;

    private static final double ENTITY_SIDE = 2.0;
    /**
     * Vertical padding added below and above the sampled volume.
     */
    private static final double ENTITY_UP = 1.0;
    /**
     * Per-axis cap on the projected displacement in range(), so a fast boat or high ping cannot
     * stretch the volume past 16 blocks on an axis.
     */
    private static final double ENTITY_AHEAD = 16.0;
    /**
     * Milliseconds added to the ping hold during which a reported disturbance still skips judging.
     */
    private static final long ENTITY_LATE = 600L;

    /**
     * Rebuilt whenever the tolerance setting changes, which discards its accumulated state.
     */
    private BoatPhysics.Tracker tracker;
    private double trackerTolerance;
    private int trackedVehicle = -1;
    /**
     * True after any skipped tick or reset, so the first clean tick after it is also skipped.
     */
    private boolean held;
    private double advantage;
    /**
     * x, y, z of the last move, then its delta from the move before; the deltas are zero after a
     * reset.
     */
    private volatile double[] last;
    private volatile CollisionSnapshot snapshot;
    private volatile long disturbedAt;
    private volatile BoatPhysics.Verdict lastVerdict;

    public BoatPhysicsCheck(PlayerData data) {
        super(data, "Movement", "boatphysics");
    }

    /** Ultimo verdetto del tracker. */
    public BoatPhysics.Verdict getLastVerdict() {
        return lastVerdict;
    }

    /**
     * Same driver, client and protocol conditions as the first three tests in reason().
     */
    private boolean judges(MovementContext c) {
        return c.inBoat && c.vehicleControl == 1
                && !data.isBedrockClient()
                && data.getPhysicsProtocol() == BOAT_PROTOCOL;
    }

    /**
     * Il volume attorno all'ultima posizione della barca, allungato lungo il
     * suo ultimo spostamento per i tick di ping, da campionare per
     * l'istantanea; null se non si giudica.
     */
    public double[] range() {
        MovementContext c = data.getContext();
        double[] l = last;
        // Leaving the boat drops the stored position so a later ride cannot sample around a stale
        // spot.
        if (!c.inBoat) {
            last = null;
            snapshot = null;
            return null;
        }
        if (l == null || !judges(c) || !isEnabled()) {
            snapshot = null;
            return null;
        }
        // Ping 120 ms gives ceil(2.4) = 3, so 5 ticks of projection.
        int ticks = 2 + (int) Math.ceil(Math.max(0, data.getTransactionPing()) / 50.0);
        // A delta of 0.4 over 5 ticks extends the max side by 2.0; a negative delta extends only
        // the min side.
        double ax = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[3] * ticks));
        double ay = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[4] * ticks));
        double az = Math.max(-ENTITY_AHEAD, Math.min(ENTITY_AHEAD, l[5] * ticks));
        // Horizontal padding on both sides; the top also gets 0.5625 plus ENTITY_UP.
        double side = 2.6875;
        return new double[]{
                l[0] + Math.min(0.0, ax) - side, l[1] + Math.min(0.0, ay) - ENTITY_UP,
                l[2] + Math.min(0.0, az) - side,
                l[0] + Math.max(0.0, ax) + side, l[1] + Math.max(0.0, ay) + 0.5625 + ENTITY_UP,
                l[2] + Math.max(0.0, az) + side};
    }

    /** Aggiorna l'istantanea delle collisioni attorno all'ultima posizione della barca. */
    public void sample(BlockSource source, boolean disturbed) {
        long now = Clock.millis();
        // Recorded even when no snapshot is built, so reason() still skips the following ticks.
        if (disturbed) {
            disturbedAt = now;
        }
        double[] l = last;
        if (l == null || source == null) {
            snapshot = null;
            return;
        }
        snapshot = BoatPhysics.snapshot(
                source, l[0], l[1], l[2], l[3], l[4], l[5], now, snapshot);
    }

    public void onVehicleMove(double x, double y, double z, float yaw) {
        if (!isEnabled()) {
            return;
        }
        MovementContext c = data.getContext();
        if (!c.inBoat) {
            forget();
            return;
        }
        double tolerance = setting("tolerance", 0.001);
        if (tracker == null || tolerance != trackerTolerance) {
            tracker = new BoatPhysics.Tracker(tolerance);
            trackerTolerance = tolerance;
        }
        // A new vehicle or a teleport resets the tracker and drops last, so the next delta is zero
        // and the tick is skipped.
        if (c.vehicleId != trackedVehicle || data.recentlyTeleported()) {
            trackedVehicle = c.vehicleId;
            tracker.reset();
            last = null;
            held = true;
        }
        long now = Clock.millis();
        // Ping 80 ms gives a 380 ms hold.
        long hold = Math.max(0, data.getTransactionPing()) + 300;
        String skip = reason(c, now, hold);
        // The skip reason is handed to the tracker rather than returning, so the tracker still
        // steps and stays in sync.
        if (skip != null) {
            held = true;
        } else if (held) {
            held = false;
            skip = Lang.t("subito dopo un tick saltato", "right after a skipped tick");
        }
        // Taken before last is overwritten, for the delta and the reported speed.
        double[] before = last;
        // Forze attive tranne che con il motore esatto VFP 26.
        tracker.forces(!data.getExactEngine().isVfp26());
        BoatPhysics.Verdict verdict = tracker.step(x, y, z, yaw, snapshot, now, hold, skip);
        lastVerdict = verdict;
        last = before == null
                ? new double[]{x, y, z, 0, 0, 0}
                : new double[]{x, y, z, x - before[0], y - before[1], z - before[2]};
        // Unjudged or warming verdicts change neither advantage nor buffer.
        if (!verdict.judged || verdict.warming) {
            return;
        }
        if (!verdict.flag) {
            advantage = Math.max(0.0, advantage - setting("decay", 0.002));
            decreaseBuffer(setting("reward", 0.01));
            return;
        }
        advantage += verdict.excess;
        // With the default 0.3, three flagged ticks of 0.12 reach 0.36 and raise the buffer by
        // 1.0.
        if (advantage > setting("maxAdvantage", 0.3)) {
            double sum = advantage;
            advantage = 0.0;
            double speed = before == null ? 0.0 : Math.hypot(x - before[0], z - before[2]);
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    verdict.reason + Lang.t(" oltre=", " beyond=") + MathUtil.round(verdict.excess, 4)
                            + Lang.t(" somma=", " sum=") + MathUtil.round(sum, 3)
                            + " v=" + MathUtil.round(speed, 3));
        }
    }

    /**
     * Perche' non giudicare questo tick; null se si giudica.
     */
    private String reason(MovementContext c, long now, long hold) {
        // Tests run in order and the first match is returned.
        if (c.vehicleControl != 1) {
            return Lang.t("non e' lui a guidare la barca", "not the one steering the boat");
        }
        if (data.isBedrockClient()) {
            return Lang.t("client Bedrock", "Bedrock client");
        }
        if (data.getPhysicsProtocol() != BOAT_PROTOCOL) {
            return Lang.t("client di un'altra versione", "client of another version");
        }
        if (now - c.vehicleMountedAt < 1000) {
            return Lang.t("appena salito", "just mounted");
        }
        if (now - c.vehicleCorrectedAt < 1000) {
            return Lang.t("barca corretta dal server", "boat corrected by the server");
        }
        if (now - c.vehiclePushedAt < 1500) {
            return Lang.t("barca spinta dal server", "boat pushed by the server");
        }
        // With a 380 ms hold, judging pauses for 980 ms after a disturbed sample.
        if (now - disturbedAt < hold + ENTITY_LATE) {
            return Lang.t("entita' vicina alla barca", "entity close to the boat");
        }
        return null;
    }

    /**
     * Also clears the verdict and advantage, and sets trackedVehicle to -1 so the next boat's id
     * takes the reset path in onVehicleMove.
     */
    private void forget() {
        if (tracker != null) {
            tracker.reset();
        }
        trackedVehicle = -1;
        last = null;
        lastVerdict = null;
        held = true;
        advantage = 0.0;
    }
}
