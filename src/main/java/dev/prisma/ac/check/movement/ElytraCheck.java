/*
 * Checks elytra gliding in two places: the glide-start signal and the motion of each gliding tick.
 * onStartGlide tags a suspicious start with the first matching reason and defers a missing-elytra
 * verdict until ping plus 300 ms has passed. On an accepted start it arms a one-shot jump-input
 * test that the next onMovement runs. onMovement, from the third uninterrupted single-tick gliding
 * update, predicts the next velocity with glide from several candidate start velocities and both
 * gravity bounds. It passes the smallest unexplained motion, minus a speed-scaled tolerance, to
 * feedAdvantage, and remember stores each update's deltas as the next reference.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;

public final class ElytraCheck extends AdvantageCheck {

    /**
     * Deltas of the previous update, the reference velocity for the next prediction.
     */
    private double lastDx;
    private double lastDy;
    private double lastDz;
    private boolean hasLast;
    private boolean lastCollided;
    /**
     * Consecutive gliding updates, reset by any exempt update or accepted start.
     */
    private int glideTicks;
    /**
     * Clock time of the previous glide start, used for the repeated-start reason.
     */
    private long lastStartAt;
    /**
     * Set only on an accepted start and consumed by the next onMovement.
     */
    private boolean expectJump;

    // Time of a glide start without a worn elytra. It is judged once the receipt
    // window (ping + 300 ms) has passed, and passes if the elytra was worn within
    // it, is worn at the verdict, or the player is creative.
    private volatile long pendingNoElytraAt;

    public ElytraCheck(final PlayerData data) {
        super(data, "Movement", "elytra");
    }

    @Override
    protected double tolerance() {
        return this.setting("tolerance", 0.0);
    }

    @Override
    protected double maxAdvantage() {
        return this.setting("maxAdvantage", 0.3);
    }

    public void onStartGlide(final boolean claimedGround, final boolean alreadyGliding) {
        if (!this.isEnabled()) {
            return;
        }
        final MovementContext c = this.data.getContext();
        // A pending missing-elytra verdict is settled before this start can record a new one.
        this.judgeNoElytra(c);
        final long now = Clock.millis();
        // Creative or just-teleported starts are not judged but still update lastStartAt.
        if (c.creative || this.data.recentlyTeleported()) {
            this.lastStartAt = now;
            return;
        }
        // Negative ping counts as zero, e.g. ping 80 gives a hold of 380 ms.
        final long hold = Math.max(0, this.data.getTransactionPing()) + 300;
        // Only recorded while no earlier start is pending, so the earliest start time is kept.
        if (c.attributesKnown && !c.elytraWorn && !MovementContext.recent(c.lastElytraWornAt, hold)
                && this.pendingNoElytraAt == 0L) {
            this.pendingNoElytraAt = now;
        }
        // A mount newer than hold is not yet treated as being in a vehicle.
        final boolean mounted = this.data.isInVehicle() && c.vehicleId >= 0
                && now - c.vehicleMountedAt > hold;
        // The first matching reason wins and the chain stops there.
        String reason = null;
        if (mounted) {
            reason = Lang.t("in un veicolo", "in a vehicle");
        } else if (claimedGround) {
            reason = Lang.t("da terra", "from the ground");
        } else if (c.inWaterNowOrRecently() && MovementContext.recent(c.lastWaterAt, 50)) {
            reason = Lang.t("in acqua", "in water");
        } else if (MovementContext.recent(c.lastLevitationAt, 100L)) {
            reason = Lang.t("con Levitazione", "with Levitation");
        } else if (now - this.lastStartAt < 100) {
            reason = Lang.t("ripetuto (", "repeated (") + (now - this.lastStartAt) + " ms)";
        } else if (this.data.supportsTickEnd() && c.inputKnown && c.inputJump) {
            // Jump already held when the start arrives: no fresh press started the glide.
            reason = Lang.t("senza premere il salto (gia' tenuto premuto)",
                    "without pressing jump (already held down)");
        }
        // Updated for flagged starts too, so a burst of starts keeps measuring the gap from the
        // last one.
        this.lastStartAt = now;
        if (reason != null) {
            this.increaseBuffer(1, this.setting("packetMaxBuffer", 2.0),
                    Lang.t("A: inizio planata ", "A: glide start ") + reason);
        } else {
            // Arm the jump check only on an accepted start.
            this.expectJump = this.data.supportsTickEnd() && c.inputKnown;
            this.glideTicks = 0;
        }
    }

    private void judgeNoElytra(final MovementContext c) {
        final long at = this.pendingNoElytraAt;
        if (at == 0L) {
            return;
        }
        final long hold = Math.max(0, this.data.getTransactionPing()) + 300;
        final long now = Clock.millis();
        // Waits until hold has passed since the start, e.g. a start at 1000 with hold 380 is
        // judged from 1380.
        if (now - at < hold) {
            return;
        }
        // Cleared before the verdict so each pending start is judged once.
        this.pendingNoElytraAt = 0L;
        // Wearing the elytra at any time from hold before the start counts, e.g. worn at 700,
        // which is at least 1000 - 380 = 620.
        if (c.lastElytraWornAt >= at - hold || c.elytraWorn || c.creative) {
            return;
        }
        this.increaseBuffer(1, this.setting("packetMaxBuffer", 2.0),
                Lang.t("A: inizio planata senza elytra", "A: glide start without elytra"));
    }

    @Override
    public void onMovement(final MovementUpdate update) {
        if (!this.isEnabled()) {
            return;
        }
        final MovementContext c = this.data.getContext();
        this.judgeNoElytra(c);
        // One-shot: cleared on the first movement after the start whether or not it flags.
        if (this.expectJump) {
            this.expectJump = false;
            if (c.inputKnown && !c.inputJump) {
                this.increaseBuffer(1, this.setting("packetMaxBuffer", 2.0),
                        Lang.t("A: inizio planata senza salto", "A: glide start without jump"));
            }
        }
        // Needs the glide packet state plus either current gliding or a glide within 120 ms.
        final boolean gliding = (this.data.isGliding() || MovementContext.recent(c.lastGlideAt, 120))
                && this.data.isGlidingPacket();
        // Any exemption skips the prediction; only single-tick updates can pass, since glide
        // models one tick.
        final boolean exempt = !gliding || c.creative
                || this.data.canFlyLegitimately() || this.data.isInVehicle() || c.riptiding
                || this.data.recentlyTeleported()
                || update.isOnGround()
                || MovementContext.recent(c.lastWaterAt, 150) || MovementContext.recent(c.lastLavaAt, 150)
                || MovementContext.recent(c.lastWebAt, 150) || MovementContext.recent(c.lastPistonAt, 1000)
                || MovementContext.recent(c.lastBubbleAt, 150) || MovementContext.recent(c.lastLevitationAt, 500)
                || update.getTicks() != 1;
        if (exempt) {
            // Transitions have no reference velocity yet.
            this.glideTicks = 0;
            this.remember(update);
            this.idle();
            return;
        }
        this.glideTicks++;
        // Judge only from the third gliding tick, once a reference velocity exists.
        if (this.hasLast && this.glideTicks >= 3) {
            // Look vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0, 1), and positive pitch
            // points it down.
            final double yaw = Math.toRadians(c.yaw);
            final double pitch = Math.toRadians(c.pitch);
            final double lx = -Math.sin(yaw) * Math.cos(pitch);
            final double ly = -Math.sin(pitch);
            final double lz = Math.cos(yaw) * Math.cos(pitch);
            final long hold = Math.max(0, this.data.getTransactionPing()) + 300;
            // Without known attributes both gravity bounds are 0.08.
            final double gMin = c.attributesKnown ? c.attrGravityMin : 0.08;
            final double gMax = c.attributesKnown ? c.attrGravityMax : 0.08;
            // Slow Falling caps gravity only while the reference motion is not rising.
            final boolean slowFall = MovementContext.recent(c.lastSlowFallingAt, hold);
            final java.util.List<double[]> starts =
                    new java.util.ArrayList<double[]>(4);
            // Candidate start velocities: the previous motion first, then one per recent pending
            // velocity.
            starts.add(new double[]{this.lastDx, this.lastDy, this.lastDz});
            for (final dev.prisma.ac.data.PendingVelocity p
                    : this.data.getPendingVelocities().recent()) {
                if (p.kind == dev.prisma.ac.data.PendingVelocity.Kind.SET) {
                    starts.add(new double[]{p.x, p.y, p.z}); // a set velocity replaces momentum
                } else {
                    // Other pending velocities are added on top of the previous motion.
                    starts.add(new double[]{this.lastDx + p.x, this.lastDy + p.y, this.lastDz + p.z});
                }
            }
            // A wall can zero the whole reference x/z; accept that outcome.
            if (this.lastCollided || MovementContext.recent(c.lastWallAt, 150)) {
                starts.add(new double[]{0.0, this.lastDy, this.lastDz});
                starts.add(new double[]{this.lastDx, this.lastDy, 0.0});
                starts.add(new double[]{0.0, this.lastDy, 0.0});
            }
            // Firework boost along the look vector, applied to every start.
            boolean firework = Clock.millis() <= c.fireworkUntil;
            if (firework) {
                // n is fixed before the loop so boosted copies are not boosted again, and the list
                // doubles. E.g. from rest looking along +z: 0 + 0.1 + (1.5 - 0) * 0.5 = 0.85 on z.
                final int n = starts.size();
                for (int i = 0; i < n; i++) {
                    final double[] v = starts.get(i);
                    starts.add(new double[]{
                            v[0] + lx * 0.1 + (lx * 1.5 - v[0]) * 0.5,
                            v[1] + ly * 0.1 + (ly * 1.5 - v[1]) * 0.5,
                            v[2] + lz * 0.1 + (lz * 1.5 - v[2]) * 0.5});
                }
            }
            // Nearby entities can push the glider horizontally.
            final double pushSlack = 0.0708 * Math.min(4, c.nearbyPushers);
            double best = Double.MAX_VALUE;
            double[] bestExpected = null;
            for (final double[] v : starts) {
                for (final double g : new double[]{gMin, gMax}) {
                    // Slow Falling caps gravity at 0.01 only when the start velocity is not
                    // rising.
                    final double gravity = slowFall && v[1] <= 0 ? Math.min(g, 0.01) : g;
                    final double[] e = glide(v[0], v[1], v[2], lx, ly, lz, pitch, gravity);
                    final double h = unexplained(update.getDeltaX(), update.getDeltaZ(), e[0], e[2]);
                    final double up = Math.max(0, update.getDeltaY() - e[1]);
                    // Motion below the prediction is never counted; only horizontal excess beyond
                    // the push slack and rise above the prediction add up.
                    final double score = Math.hypot(Math.max(0, h - pushSlack), up);
                    if (score < best) {
                        best = score;
                        bestExpected = e;
                    }
                }
            }
            // Only movement beyond the best explanation counts; the tolerance grows with speed.
            final double speed = Math.sqrt(this.lastDx * this.lastDx + this.lastDy * this.lastDy
                    + this.lastDz * this.lastDz);
            // Uses the previous tick's speed, e.g. speed 1.5 gives 0.004 + 0.0045 = 0.0085 with
            // the defaults.
            final double tolerance = this.setting("baseTolerance", 0.004)
                    + this.setting("speedTolerance", 0.003) * speed;
            // Negative when the best explanation is within tolerance.
            final double excess = best - tolerance;
            final String detail = Lang.t("scarto=", "offset=") + MathUtil.round(best, 4)
                    + " v=" + MathUtil.round(Math.sqrt(update.getDeltaXZ() * update.getDeltaXZ()
                    + update.getDeltaY() * update.getDeltaY()), 3)
                    + (bestExpected == null ? "" : Lang.t(" atteso dY=", " expected dY=")
                    + MathUtil.round(bestExpected[1], 4))
                    + " dY=" + MathUtil.round(update.getDeltaY(), 4)
                    + (firework ? Lang.t(" (razzo)", " (firework)") : "");
            this.feedAdvantage(excess, detail);
        }
        this.remember(update);
    }

    private void remember(final MovementUpdate update) {
        this.lastDx = update.getDeltaX();
        this.lastDy = update.getDeltaY();
        this.lastDz = update.getDeltaZ();
        // Kept so the next tick can try the wall-zeroed starts.
        this.lastCollided = update.isHorizontalCollision();
        this.hasLast = true;
    }

    /**
     * One elytra gliding tick applied to the given velocity.
     */
    static double[] glide(final double vx, final double vy, final double vz,
                          final double lx, final double ly, final double lz,
                          final double pitch, final double gravity) {
        // hLook is zero when looking straight up or down; every look-directed step below is then
        // skipped, which also avoids dividing by zero.
        final double hLook = Math.sqrt(lx * lx + lz * lz);
        final double hSpeed = Math.sqrt(vx * vx + vz * vz);
        final double cos = Math.cos(pitch);
        final double cos2 = cos * cos;
        double nvx = vx;
        double nvy = vy;
        double nvz = vz;
        // Gravity is weakest when level: at pitch 0 the term is -0.25 * gravity, e.g. -0.02 with
        // 0.08, while straight down it is the full -gravity.
        nvy += gravity * (-1.0 + cos2 * 0.75);
        if (nvy < 0 && hLook > 0) {
            // While falling, d is positive: part of the downward speed is removed and added as
            // horizontal speed along the look direction.
            final double d = nvy * -0.1 * cos2;
            nvx += lx * d / hLook;
            nvy += d;
            nvz += lz * d / hLook;
        }
        if (pitch < 0 && hLook > 0) {
            // Looking up (negative pitch) trades horizontal speed for climb: the horizontal part
            // loses d against the look direction and the vertical part gains 3.2 * d.
            final double d = hSpeed * (-Math.sin(pitch)) * 0.04;
            nvx += -lx * d / hLook;
            nvy += d * 3.2;
            nvz += -lz * d / hLook;
        }
        if (hLook > 0) {
            // Steers 10% of the way toward the look direction at the pre-tick horizontal speed.
            nvx += (lx / hLook * hSpeed - nvx) * 0.1;
            nvz += (lz / hLook * hSpeed - nvz) * 0.1;
        }
        // Drag keeps 0.99 of horizontal and 0.98 of vertical speed.
        return new double[]{nvx * 0.99, nvy * 0.98, nvz * 0.99};
    }

    /**
     * Horizontal movement that the predicted velocity does not explain, judged per axis.
     */
    private static double unexplained(final double dx, final double dz,
                                      final double px, final double pz) {
        // Axes are judged separately so a prediction along one axis cannot excuse motion on the
        // other.
        final double ex = axis(dx, px);
        final double ez = axis(dz, pz);
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Movement along one axis beyond the prediction. A prediction moving the axis
     * the other way explains none of it.
     */
    private static double axis(final double d, final double p) {
        // Motion below 1e-9 counts as none.
        if (Math.abs(d) < 1.0e-9) {
            return 0.0;
        }
        // A zero prediction also explains none of d, whichever way d points; e.g. d 0.5 and p -0.1
        // give 0.5.
        if ((d > 0) != (p > 0)) {
            return Math.abs(d);
        }
        // Same direction: only the part beyond the prediction counts, e.g. d 0.5 and p 0.4 give
        // 0.1.
        return Math.max(0, Math.abs(d) - Math.abs(p));
    }

}
