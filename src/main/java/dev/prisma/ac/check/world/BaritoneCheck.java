package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.data.SensitivityResolver;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Flags automated mining/building bots through four signals:
 *  - {@code A} digs or clicks aimed exactly at a block's center or face points.
 *  - {@code B} yaw along the walking path that jitters randomly every tick around
 *    a block center, with the pitch still.
 *  - {@code C} walking with the yaw locked exactly onto block centers.
 *  - {@code D} pitch turning at a constant step for several ticks, together with
 *    a large yaw snap.
 */
public final class BaritoneCheck extends Check {

    /**
     * Horizontal distance under which a target's direction is not judged.
     */
    private static final double MIN_HORIZONTAL = 0.3;
    /**
     * Targets that need a steeper pitch than this are not judged.
     */
    private static final double MAX_IDEAL_PITCH = 80.0;
    /**
     * Slack added to half a quantum for exact matches.
     */
    private static final double SLACK = 0.02;

    /**
     * Block centers are searched in a ring from PATH_MIN to PATH_MAX blocks around the player.
     */
    private static final double PATH_MIN = 0.3;
    private static final double PATH_MAX = 2.5;

    // Current and previous feet position: both are tried when judging an action's aim.
    private boolean havePosition;
    private double curX, curY, curZ, prevX, prevY, prevZ;
    private int positionSeq = Integer.MIN_VALUE;
    private long sneakAt = Long.MIN_VALUE;

    // ---- dig/place (A) ----
    private static final class Action {
        final boolean place; final int x, y, z, face;
        /** Rotation seq at the time of the action: this rotation and the next one are judged. */
        final int rotationSeq;
        /** Client tick of the action. */
        final long tick;
        final int flyingSeq;
        final long at;
        /** Feet x,y,z of the current and, if from the same flying frame, the previous position. */
        final List<double[]> feet;
        Action(boolean place, int x, int y, int z, int face, int rotationSeq, long tick, int flyingSeq, long at, List<double[]> feet) {
            this.place = place; this.x = x; this.y = y; this.z = z; this.face = face;
            this.rotationSeq = rotationSeq; this.tick = tick; this.flyingSeq = flyingSeq; this.at = at; this.feet = feet;
        }
    }
    private final ArrayDeque<Action> pending = new ArrayDeque<>();
    private int aimJudged, aimExact;

    // ---- yaw jitter (B) ------------------------------------------------------------
    private final float[] residual = new float[256];
    /** True if the pitch moved by at most one quantum in this frame. */
    private final boolean[] frozen = new boolean[256];
    /** True if samples N-1 and N are consecutive around the same center: used for the lag-1 autocorrelation. */
    private final boolean[] pair = new boolean[256];
    private int jitterCount;
    // Continuity of the B/C samples: broken by gaps, unusable frames or a missing center.
    private boolean sampleBroken = true;
    private long lastCenter;

    // ---- path (C) ------------------------------------------------------------------
    private int pathJudged, pathExact;
    private boolean lastPathExact; private float lastPathYaw;

    // ---- constant pitch rate (D) ------------------------------------------------------
    private float rateStep; private int rateLength;
    /** Yaw activity inside the current constant-pitch run. */
    private int rateYawMoves, rateYawFlips; private float rateYawLast; private double rateYawMax;
    /**
     * Long.MIN_VALUE means no run has been flagged yet, so no decay is applied.
     */
    private long rateScoreAt = Long.MIN_VALUE;

    /**
     * One buffer per signal, A to D.
     */
    private final double[] score = new double[4];

    public BaritoneCheck(PlayerData data) {
        super(data, "World", "baritone");
    }

    // ------------------------------------------------------------------
    // Interazioni (capture)
    // ------------------------------------------------------------------

    /** Dig started: queued for the aim judgement (A). */
    public void onDigStart(int x, int y, int z, int face) { queue(false, x, y, z, face); }

    /** Block click: queued for the aim judgement (A). */
    public void onBlockClick(int x, int y, int z, int face) { queue(true, x, y, z, face); }

    private void queue(boolean place, int x, int y, int z, int face) {
        if (!isEnabled() || !havePosition) return;
        // The current position and, if it arrived in this same flying frame, the previous one are
        // both kept: the aim counts as exact if it fits from either.
        java.util.List<double[]> feet = new java.util.ArrayList<>(2);
        feet.add(new double[]{curX, curY, curZ});
        // positionSeq matching the flying seq means the current position arrived in this frame, so
        // the previous one may still be the position the action was made from.
        if (positionSeq == data.getFlyingSeq()) feet.add(new double[]{prevX, prevY, prevZ});
        pending.addLast(new Action(place, x, y, z, face, data.getRotationSeq(), data.getClientTick(),
                data.getFlyingSeq(), Clock.millis(), feet));
        while (pending.size() > 8) pending.pollFirst();
    }

    @Override
    public void onMovement(MovementUpdate m) {
        // On the first movement the previous position equals the current one, so the first step
        // length is zero.
        if (havePosition) { prevX = curX; prevY = curY; prevZ = curZ; } else { prevX = m.getX(); prevY = m.getY(); prevZ = m.getZ(); }
        curX = m.getX(); curY = m.getY(); curZ = m.getZ(); havePosition = true; positionSeq = data.getFlyingSeq();
        // Recent sneaking adds the sneaking eye height to the A judgement.
        if (data.getContext().packetSneaking || data.getContext().sneaking) sneakAt = Clock.millis();
    }

    @Override
    public void onPacketSignal(PacketSignal sig) {
        // Pending actions are resolved at the end of each client tick, or on every move when
        // tick ends are not supported.
        if (sig.getType() == PacketSignal.Type.TICK_END
                || (sig.getType() == PacketSignal.Type.MOVE && !data.supportsTickEnd())) resolvePending();
    }

    // ------------------------------------------------------------------
    // Rotazioni (B, C e D)
    // ------------------------------------------------------------------

    @Override
    public void onRotation(RotationUpdate ru) {
        if (!isEnabled()) return;

        long now = Clock.millis();
        // Consecutive: the next client tick, or without tick ends the next flying frame within 150 ms.
        boolean consecutive = data.supportsTickEnd()
                ? data.getClientTick() == lastRotationTick + 1L
                : data.getFlyingSeq() == lastRotationSeq + 1 && now - lastRotationAt < 150L;
        // These are updated before the early returns below, so a skipped frame still advances the
        // reference for the next consecutiveness test.
        lastRotationTick = data.getClientTick();
        lastRotationSeq = data.getFlyingSeq();
        lastRotationAt = now;

        // Unusable frames discard the partial jitter window and the open constant-rate run, and
        // break the continuity.
        if (!commonJudgeable() || data.getCinematic().isCinematic()) {
            jitterCount = 0; sampleBroken = true; rateLength = 0; return;
        }
        // The constant-rate signal (D) is measured on every rotation.
        collectRate(ru, consecutive);
        double thisStep = Math.hypot(curX - prevX, curZ - prevZ);
        // Only horizontal steps of 0.1 to 1.0 blocks made in this same frame give a B/C sample.
        if (!havePosition || positionSeq != data.getFlyingSeq() || thisStep < 0.1 || thisStep > 1.0) {
            sampleBroken = true; return;
        }

        // Block center closest to the current yaw, seen from the previous position.
        double[] nearest = nearestCenter(prevX, prevZ, ru.getTo().getX(), PATH_MIN, PATH_MAX);
        if (nearest == null) { sampleBroken = true; return; }

        // Packs block x into the high 32 bits and z into the low 32; the mask stops a negative z
        // from sign-extending over x. For example, z = -1 contributes only 0xFFFFFFFF.
        long center = ((long) nearest[1]) << 32 ^ ((long) nearest[2] & 0xFFFFFFFFL);
        // A sample pairs with the previous one only if the frames are consecutive, nothing broke
        // the sequence, and both aim at the same block center.
        boolean paired = consecutive && !sampleBroken && center == lastCenter;
        lastCenter = center;
        sampleBroken = false;

        double quantum = data.getSensitivity().getQuantum();
        // Allows 1% over one quantum, or 0.02 degrees when the quantum is unknown.
        boolean pitchFrozen = Math.abs(ru.getDeltaPitch()) <= (quantum > 0 ? quantum * 1.01 : 0.02);
        collectJitter((float) nearest[0], pitchFrozen, paired);
        collectPath(nearest[0], ru.getTo().getX(), paired);
    }

    // ------------------------------------------------------------------
    // A: dig/place aim
    // ------------------------------------------------------------------

    private long lastRotationTick = Long.MIN_VALUE;
    private int lastRotationSeq = Integer.MIN_VALUE;
    private long lastRotationAt;

    private void resolvePending() {
        long now = Clock.millis();
        while (!pending.isEmpty()) {
            Action a = pending.peekFirst();
            // Judged once the action's tick has closed (or two flying frames have passed), or after 500 ms.
            boolean closed = data.supportsTickEnd() ? data.getClientTick() > a.tick
                    : data.getFlyingSeq() - a.flyingSeq >= 2;
            // Actions resolve oldest first. The first one still open stops the loop, so newer
            // actions wait behind it.
            if (!closed && now - a.at < 500L) return;
            pending.pollFirst();
            judgeAim(a);
        }
    }

    /** Judges whether the rotations around the action aim exactly at a point of the block,
     *  from any recent feet position and eye height. */
    private void judgeAim(Action a) {
        if (!isEnabled() || !commonJudgeable()) return;
        java.util.List<float[]> rs = new java.util.ArrayList<>(2);
        for (dev.prisma.ac.data.PlayerData.Rot r : data.getRecentRotations()) {
            // The rotation at the action and the one right after it are tried. With tick ends, the
            // later one must share the action's tick.
            if (r.seq == a.rotationSeq) { rs.add(new float[]{r.yaw, r.pitch}); continue; }
            if (r.seq == a.rotationSeq + 1 && (!data.supportsTickEnd() || r.tick == a.tick))
                rs.add(new float[]{r.yaw, r.pitch});
        }
        if (rs.isEmpty()) return;
        double quantum = data.getSensitivity().getQuantum();
        // The pitch has to match within half a quantum.
        double pitchTol = exactTolerance(quantum);
        // The yaw only has to be roughly on target.
        double yawTol = looseTolerance(quantum);
        double scale = data.getContext().attrScale > 0 ? data.getContext().attrScale : 1;
        long sneakWindow = Clock.millis() - sneakAt;
        boolean sneaking = sneakAt != Long.MIN_VALUE && sneakWindow < 1000L;
        // Standing eye height, plus the sneaking one after recent sneaking.
        double[] eyeYs = sneaking ? new double[]{1.62 * scale, 1.27 * scale} : new double[]{1.62 * scale};
        List<double[]> c = aimPoints(a.place, a.x, a.y, a.z, a.face);

        boolean judged = false, exact = false;
        double bestPitchGap = Double.MAX_VALUE;
        for (float[] r : rs) {
            // A near-vertical pitch says nothing about the aim.
            if (Math.abs(r[1]) >= 89.5f) continue;
            for (double[] f : a.feet) for (double eyeY : eyeYs) for (double[] p : c) {
                double[] err = aimError(f[0], f[1] + eyeY, f[2], r[0], r[1], p[0], p[1], p[2]);
                if (err == null) continue;
                judged = true;
                // The negated test also skips a NaN yaw error.
                if (!(err[1] <= yawTol)) continue; // yaw not on this point
                bestPitchGap = Math.min(bestPitchGap, err[0]);
                if (err[0] <= pitchTol) exact = true;
            }
        }
        // If nothing was judgeable, the action does not count toward the window.
        if (!judged) return; // no point could be judged

        aimJudged++;
        if (exact) aimExact++;
        // The volatile field is read once, so it cannot turn null between the check and the call.
        Consumer<String> bench = testTrace;
        if (bench != null) bench.accept("&7baritone A " + (a.place ? "click" : Lang.t("scavo", "dig")) + " (" + a.x + "," + a.y + "," + a.z + ") pitch "
                + (bestPitchGap == Double.MAX_VALUE ? "-" : MathUtil.round(bestPitchGap, 3)) + "/" + MathUtil.round(pitchTol, 3)
                + (exact ? Lang.t(" &cesatto", " &cexact") : "") + " &7" + aimExact + "/" + aimJudged);
        // The window is never shorter than 4 actions.
        if (aimJudged < Math.max(4, (int) setting("aimWindow", 12))) return;

        if (data.isDebug()) data.debug(Lang.t("&7baritone A: mira esatta in ", "&7baritone A: exact aim in ") + aimExact + "/" + aimJudged
                + Lang.t(" blocchi (sospetto da ", " blocks (suspicious from ") + Math.round(setting("aimRatio", 0.65) * 100) + "%)");
        // With a 12-action window and ratio 0.65 the limit is 7.8, so 8 exact aims are needed.
        if (aimExact >= aimJudged * setting("aimRatio", 0.65)) {
            suspicious(0, setting("aimBuffer", 1.0), Lang.t("A: mira esatta sul centro del blocco in ", "A: exact aim at the block center in ")
                    + aimExact + "/" + aimJudged + Lang.t(" blocchi", " blocks"));
        } else {
            clean(0, setting("reward", 0.5));
        }
        // Counters restart after every full window, flagged or not.
        aimJudged = 0;
        aimExact = 0;
    }

    /** Points a player may aim at on the block: its center and the six face centers; for a click,
     *  also the center of the adjacent block across {@code face} and a point between the two. */
    static List<double[]> aimPoints(boolean place, int x, int y, int z, int face) {
        List<double[]> c = new ArrayList<>(9);
        c.add(new double[]{x + 0.5, y + 0.5, z + 0.5});
        c.add(new double[]{x + 0.5, y,       z + 0.5});
        c.add(new double[]{x + 0.5, y + 1,   z + 0.5});
        c.add(new double[]{x + 0.5, y + 0.5, z});
        c.add(new double[]{x + 0.5, y + 0.5, z + 1});
        c.add(new double[]{x,       y + 0.5, z + 0.5});
        c.add(new double[]{x + 1,   y + 0.5, z + 0.5});
        if (place && face >= 0 && face <= 5) {
            int[] n = FACE_NORMALS[face];
            int fx = x + n[0], fy = y + n[1], fz = z + n[2];
            c.add(new double[]{fx + 0.5, fy + 0.5, fz + 0.5});
            // For face 5 (east) this yields (x+1, y+0.25, z+0.5), on the shared face between the
            // two blocks.
            c.add(new double[]{(fx + x + 1) * 0.5, (fy + y + 0.5) * 0.5, (fz + z + 1) * 0.5});
        }
        return c;
    }

    /** Normali per faccia Minecraft: 0 giù, 1 su, 2 nord(-Z), 3 sud(+Z), 4 ovest(-X), 5 est(+X). */
    private static final int[][] FACE_NORMALS =
            {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /** When set, receives every trace. */
    public static volatile java.util.function.Consumer<String> testTrace;

    /**
     * Absolute pitch and yaw error, in degrees, of (yaw, pitch) from the eye towards (px,py,pz).
     * Null if the point is closer than {@link #MIN_HORIZONTAL} horizontally or needs a pitch
     * beyond {@link #MAX_IDEAL_PITCH}.
     */
    static double[] aimError(double ex, double ey, double ez, float yaw, float pitch,
            double px, double py, double pz) {
        double dx = px - ex, dy = py - ey, dz = pz - ez;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < MIN_HORIZONTAL) return null;
        // Pitch is negative when looking up. For example, dy = 1, h = 1 gives -45.
        double estimated = -Math.toDegrees(Math.atan2(dy, h));
        if (Math.abs(estimated) > MAX_IDEAL_PITCH) return null;
        // Minecraft yaw convention: 0 faces +Z, 90 faces -X. For example, dx = -1, dz = 0 gives
        // atan2(1, 0) = 90.
        double req = Math.toDegrees(Math.atan2(-dx, dz));
        return new double[]{Math.abs(pitch - estimated), Math.abs(wrap(yaw - req))};
    }

    // ------------------------------------------------------------------
    // B: jitter dello yaw
    // ------------------------------------------------------------------

    private void collectJitter(float dev, boolean pitchFrozen, boolean paired) {
        // Clamped to 16..256 so the index never passes the 256-slot sample arrays.
        int win = Math.max(16, Math.min(residual.length, (int) setting("jitterWindow", 40)));
        residual[jitterCount] = dev;
        frozen[jitterCount] = pitchFrozen;
        // Index 0 is never paired, so judgeJitter never reads residual[-1]; pairs never span two
        // windows.
        pair[jitterCount] = paired && jitterCount > 0;
        // The window is judged once full; judging and the reset happen together.
        if (++jitterCount < win) return;
        judgeJitter();
        jitterCount = 0;
    }

    /**
     * Flags a window where the pitch stays still, the yaw stays near a block center and its
     * offset jumps randomly from tick to tick (low lag-1 autocorrelation, frequent sign reversals).
     */
    private void judgeJitter() {
        int win = jitterCount;
        double quantum = data.getSensitivity().getQuantum();
        double tol = looseTolerance(quantum);
        int frozenCount = 0, near = 0;
        double mean = 0;
        for (int i = 0; i < win; i++) {
            if (frozen[i]) frozenCount++;
            if (Math.abs(residual[i]) <= tol) near++;
            mean += residual[i];
        }
        mean /= win;
        double var = 0;
        int pairs = 0;
        int signed = 0, flips = 0;
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < win; i++) {
            double c = residual[i] - mean;
            var += c * c;
            // Lag-1 autocorrelation and sign reversals only over consecutive pairs.
            if (pair[i]) {
                double p = residual[i - 1] - mean;
                pairs++;
                sxy += c * p;
                sxx += c * c;
                syy += p * p;
                if (c != 0 && p != 0) { signed++; if ((c > 0) != (p > 0)) flips++; }
            }
        }
        double std = Math.sqrt(var / win);
        // With no variance on either side the correlation is taken as 1.0, which fails the default
        // 0.45 autocorrelation limit.
        double lag1 = (sxx > 0 && syy > 0) ? sxy / Math.sqrt(sxx * syy) : 1.0;
        double flipRatio = signed == 0 ? 0 : (double) flips / signed;
        double frozenRatio = (double) frozenCount / win;
        double nearRatio = (double) near / win;
        // At least 40% of the window must be consecutive pairs to judge.
        boolean enoughPairs = pairs >= win * 0.4;
        boolean jitter = enoughPairs
                && frozenRatio >= setting("jitterFrozen", 0.90)
                && nearRatio >= setting("jitterNear", 0.90)
                && std >= Math.max(0.12, quantum > 0 ? quantum * 0.35 : 0)
                && lag1 <= setting("jitterAutocorrelation", 0.45)
                && flipRatio >= setting("jitterFlips", 0.30);

        if (tracing()) trace(Lang.t("&7baritone B pitch fermo ", "&7baritone B pitch still ") + Math.round(frozenRatio * 100) + Lang.t("% vicino al centro ", "% near the center ")
                + Math.round(nearRatio * 100) + Lang.t("% coppie ", "% consecutive pairs ") + pairs + "/" + win + Lang.t(" scarto ", " offset ")
                + MathUtil.round(std, 2) + " autocorr " + MathUtil.round(lag1, 2) + Lang.t(" inversioni ", " reversals ") + Math.round(flipRatio * 100) + "%"
                + (jitter ? Lang.t(" &ctremolio", " &cjitter") : ""));

        if (jitter) {
            suspicious(1, setting("jitterBuffer", 2.0), Lang.t("B: yaw sul percorso con tremolio casuale a ogni tick", "B: yaw along the path with random jitter every tick")
                    + " (autocorr " + MathUtil.round(lag1, 2) + Lang.t(", inversioni ", ", reversals ") + Math.round(flipRatio * 100)
                    + Lang.t("%, pitch fermo ", "%, pitch still ") + Math.round(frozenRatio * 100) + "%)");
        } else if (enoughPairs) {
            // Without enough consecutive pairs the window neither flags nor lowers the score.
            clean(1, setting("jitterDecay", 0.25));
        }
    }

    // ------------------------------------------------------------------
    // C: yaw puntata sul centro di un blocco mentre si cammina
    // ------------------------------------------------------------------

    private void collectPath(double err, float yaw, boolean paired) {
        double quantum = data.getSensitivity().getQuantum();
        boolean onCenter = Math.abs(err) <= exactTolerance(quantum);
        pathJudged++;
        // Counts consecutive exact samples on the same center where the yaw changed.
        if (onCenter && paired && lastPathExact && yaw != lastPathYaw) pathExact++;
        lastPathExact = onCenter;
        lastPathYaw = yaw;
        if (pathJudged < Math.max(8, (int) setting("pathWindow", 24))) return;

        if (tracing()) trace(Lang.t("&7baritone C yaw che insegue il centro di un blocco ", "&7baritone C yaw chasing the center of a block ") + pathExact + "/" + pathJudged);
        if (pathExact >= pathJudged * setting("pathRatio", 0.60)) {
            suspicious(2, setting("pathBuffer", 1.0), Lang.t("C: cammina puntando esatto il centro dei blocchi in ", "C: walks aiming exactly at block centers in ")
                    + pathExact + "/" + pathJudged + Lang.t(" rotazioni", " rotations"));
        } else {
            clean(2, setting("reward", 0.5));
        }
        pathJudged = 0;
        pathExact = 0;
    }

    // ------------------------------------------------------------------
    // D: pitch a velocità costante
    // ------------------------------------------------------------------

    /** Tolerance for two pitch steps to count as the same. */
    private static final double RATE_SAME = 0.0001;

    /** Tracks runs of equal pitch steps; a run is judged when it breaks. */
    private void collectRate(RotationUpdate ru, boolean consecutive) {
        double quantum = data.getSensitivity().getQuantum();
        float dp = ru.getDeltaPitch();
        float pFrom = ru.getFrom().getY();
        float pTo = ru.getTo().getY();
        // The step must be at least rateQuanta quanta, with 1e-6 of slack for float error. For
        // example, quantum 0.15 at 3 quanta gives 0.45.
        boolean counts = quantum > 0
                && Math.abs(dp) >= quantum * setting("rateQuanta", 3.0) - 1e-6
                // pitch away from the vertical limits
                && Math.abs(pFrom) < 89.9f && Math.abs(pTo) < 89.9f
                && SensitivityResolver.fitsQuantum(dp, pTo, quantum);
        // Same step on the next frame: the run continues; anything else closes it.
        if (counts && consecutive && rateLength > 0 && Math.abs(dp - rateStep) <= RATE_SAME) {
            rateLength++;
            rateYaw(ru.getDeltaYaw());
            return;
        }
        // This always closes the current run and resets rateLength before a new run may start.
        judgeRate(quantum);
        if (counts) { rateStep = dp; rateLength = 1; rateYawMoves = 0; rateYawFlips = 0; rateYawMax = 0;
            rateYaw(ru.getDeltaYaw()); }
    }

    /** Records yaw sign reversals and the largest yaw step inside the run. */
    private void rateYaw(float dy) {
        if (dy != 0) {
            if (rateYawMoves > 0 && (dy > 0) != (rateYawLast > 0)) rateYawFlips++;
            rateYawLast = dy;
            rateYawMoves++;
        }
        rateYawMax = Math.max(rateYawMax, Math.abs(dy));
    }

    /** Judges a finished run: long enough and with a large yaw snap. */
    private void judgeRate(double quantum) {
        int len = rateLength;
        rateLength = 0;
        if (len < Math.max(3, (int) setting("rateRun", 6))) return;

        // Reversals are counted over moves - 1 transitions between yaw moves.
        double yawFlipRatio = rateYawMoves > 1 ? (double) rateYawFlips / (rateYawMoves - 1) : 0;
        boolean computed = rateYawMax >= setting("rateJump", 30.0);

        double quanta = quantum > 0 ? Math.abs(rateStep) / quantum : 0;
        if (tracing()) trace(Lang.t("&7baritone D pitch a passo costante ", "&7baritone D pitch at constant step ") + len + " tick " + MathUtil.round(quanta, 1)
                + Lang.t(" quanti, inversioni yaw ", " quanta, yaw reversals ") + Math.round(yawFlipRatio * 100) + "% max "
                + MathUtil.round(rateYawMax, 1) + (computed ? Lang.t(" &ccalcolato", " &ccomputed") : ""));

        if (!computed) return;
        long now = Clock.millis();
        // The score decays by the time elapsed since the last flagged run.
        if (rateScoreAt != Long.MIN_VALUE) clean(3, (now - rateScoreAt) / 1000.0 * setting("rateDecay", 0.02));
        rateScoreAt = now;
        suspicious(3, setting("rateBuffer", 2.0), Lang.t("D: pitch a velocità costante (", "D: pitch at constant speed (") + len
                + Lang.t(" tick a ", " ticks at ") + MathUtil.round(Math.abs(rateStep), 3) + Lang.t("°/tick) con uno scatto dello yaw di ", "°/tick) with a yaw snap of ")
                + MathUtil.round(rateYawMax, 1) + "°");
    }

    /**
     * Block center within {@code lo..hi} of {@code (ox,oz)} whose direction is closest to
     * {@code yaw}: {yaw offset, blockX, blockZ}, or null if there is none.
     */
    static double[] nearestCenter(double ox, double oz, float yaw, double lo, double hi) {
        double bestGap = Double.MAX_VALUE;
        double[] best = null;
        // floor rather than a cast, which truncates toward zero. For example, ox = -0.3 must give
        // block -1.
        int cx0 = (int) Math.floor(ox), cz0 = (int) Math.floor(oz);
        // One block beyond ceil(hi) covers every center within hi of any point inside the start
        // block. For example, 2.5 gives 4.
        int reach = (int) Math.ceil(hi) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int cx = cx0 + dx, cz = cz0 + dz;
                double px = cx + 0.5 - ox, pz = cz + 0.5 - oz;
                double dist = Math.sqrt(px * px + pz * pz);
                // Centers closer than lo are skipped. They are too close for their direction to
                // mean much.
                if (dist < lo || dist > hi) continue;
                double err = wrap(yaw - Math.toDegrees(Math.atan2(-px, pz)));
                if (Math.abs(err) < bestGap) {
                    bestGap = Math.abs(err);
                    best = new double[]{err, cx, cz};
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Buffer
    // ------------------------------------------------------------------

    private void suspicious(int c, double threshold, String desc) {
        score[c]++;
        // Indices 0..3 map to the letters A..D.
        if (tracing()) trace("&7baritone " + (char) ('A' + c) + Lang.t(" punteggio ", " score ") + MathUtil.round(score[c], 2)
                + "/" + threshold);
        // Fails only when strictly above the threshold, then restarts from zero. With buffer 1.0,
        // a second hit with no clean in between fails.
        if (score[c] > threshold) { score[c] = 0; fail(desc); }
    }

    /**
     * The score never goes below zero.
     */
    private void clean(int c, double reward) { score[c] = Math.max(0, score[c] - reward); }

    /** Half a quantum plus slack, or the configured pitch tolerance when the quantum is unknown. */
    private double exactTolerance(double quantum) {
        // For example, quantum 0.15 gives 0.075 + 0.02 = 0.095.
        return quantum > 0 ? quantum * 0.5 + SLACK : setting("pitchTolerance", 0.32);
    }

    private double looseTolerance(double quantum) {
        // For example, yawTolerance 1.2 with quantum 0.15 gives 1.275.
        return setting("yawTolerance", 1.2) + (quantum > 0 ? quantum * 0.5 : 0.3);
    }

    private boolean tracing() { return data.isDebug() || testTrace != null; }

    private void trace(String line) {
        data.debug(line);
        java.util.function.Consumer<String> sink = testTrace;
        if (sink != null) sink.accept(line);
    }

    private boolean commonJudgeable() {
        // Players whose UUID has zero most significant bits are never judged.
        if (data.getUuid().getMostSignificantBits() == 0L) return false;
        if (data.recentlyTeleported()) return false;
        if (data.isInVehicle()) return false;
        if (data.isGliding() || data.isGlidingPacket()) return false;
        if (data.isInLiquid()) return false;
        if (data.isSpectator()) return false;
        if (data.getContext().creative) return false;
        return true;
    }

    private static double wrap(double degrees) {
        // Java % keeps the dividend's sign, so the result lands in [-180, 180). For example, 350
        // becomes -10 and -190 becomes 170.
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

}
