/*
 * Tests whether a player's aim reacts to a decoy entity that is moved through a series of sideways
 * offsets. beginTest, onSegment and endTest frame a test and record the offset given for each
 * segment. At each tick boundary endTick reads which segment the client is drawing from a phantom
 * marker's displayed z and accumulates yaw turn. close turns each finished segment into a row of
 * decoy angle, early turn, target turn and momentum. evaluate fits early turn to target turn and
 * momentum, then scores whether the leftover turn follows the decoy angle; separately, onLureHit
 * fails on decoy hits beyond reach.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

public final class LureCheck extends Check {

    public static final double WIDTH = 0.6;
    public static final double HEIGHT = 1.95;

    /**
     * RING bounds the offsets remembered by segment index; MAX_SEGMENTS bounds the rows kept
     * across tests.
     */
    private static final int RING = 64;
    private static final int MAX_SEGMENTS = 600;

    private final ClientEntityView view;
    /**
     * Integer.MIN_VALUE means no test is running; these fields are volatile and are read without
     * the lock by getLureId and the early exit in onPacketSignal.
     */
    private volatile int lureId = Integer.MIN_VALUE;
    private volatile int phantomId = Integer.MIN_VALUE;
    /**
     * Reference z: the marker drawn at this z reads as segment 0.
     */
    private double phantomZ0;
    /**
     * Offset per segment index modulo RING; NaN where none was recorded during the current test.
     */
    private final double[] sentOffset = new double[RING];
    private boolean moveSeen;
    private double eyeX;
    private double eyeZ;
    /**
     * have false makes the next tick's yaw change unknown.
     */
    private boolean have;
    private float lastYaw;
    /**
     * -1 before any segment is seen; negative segments are never judged.
     */
    private int segment = -1;
    private double segmentTurn;
    private double segmentDistance;
    private int segmentTicks;
    private boolean segmentClean;
    /**
     * Bearing to the attacked target at segment start and after the early ticks, NaN when unknown.
     */
    private double targetYawStart = Double.NaN;
    private double targetYawEarly = Double.NaN;
    private int targetAtStart = Integer.MIN_VALUE;
    private double earlyTurn;

    /**
     * Newest turn first; recentFill counts valid entries and resets whenever a turn is unknown.
     */
    private final double[] recentTurns = new double[8];
    private int recentFill;
    private double momentum = Double.NaN;

    // Rows of {weight, decoy offset angle, early turn, target turn, momentum}.
    private final List<double[]> segments = new ArrayList<>();
    /**
     * Rows closed during the current test, while the segments list may still hold faded rows from
     * earlier tests.
     */
    private int testSegments;

    /**
     * flagGain and flagZ keep the last flagging fit, lastGain and lastZ the last fit computed.
     */
    private int lureHits;
    private int flaggedThisTest;
    private double flagGain = Double.NaN;
    private double flagZ = Double.NaN;
    private double lastGain = Double.NaN;
    private double lastZ = Double.NaN;

    /**
     * Optional sinks for each evaluation result {gain, z, n} and each new row {x, y, t, p}.
     */
    public static volatile java.util.function.Consumer<double[]> testSink;

    public static volatile java.util.function.Consumer<double[]> testRowSink;

    public LureCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "lure");
        this.view = view;
    }

    public synchronized void beginTest(int entityId, int phantom, double z0) {
        // Older rows are weakened instead of dropped, so evidence carries across tests; with
        // memory 0.9 a row falls below the 0.05 cutoff on its 29th fade.
        fade(setting("memory", 0.9));
        flaggedThisTest = 0;
        lureId = entityId;
        phantomId = phantom;
        phantomZ0 = z0;
        java.util.Arrays.fill(sentOffset, Double.NaN);
        testSegments = 0;
        lureHits = 0;
        segment = -1;
        recentFill = 0;
        breakHistory();
    }

    public synchronized void onSegment(int index, double offset) {
        // floorMod maps negative indices into the ring too.
        sentOffset[Math.floorMod(index, RING)] = offset;
    }

    public synchronized double[] endTest() {
        lureId = Integer.MIN_VALUE;
        phantomId = Integer.MIN_VALUE;
        breakHistory();
        // The final evaluation runs with last true, so a test that ends unflagged decays the
        // buffer.
        evaluate(true);
        double total = 0;
        for (double[] s : segments) {
            total += s[0];
        }
        if (flaggedThisTest > 0) {
            // Returns gain, z, rows closed this test, total row weight, decoy hits and flag count;
            // gain and z come from the last flagging fit when there was one.
            return new double[]{flagGain, flagZ, testSegments, total, lureHits, flaggedThisTest};
        }
        return new double[]{lastGain, lastZ, testSegments, total, lureHits, 0};
    }

    public int getLureId() {
        return lureId;
    }

    public synchronized void onLureHit() {
        // Reach is taken to the nearer of the two displayed decoy positions; at 3.5 or closer the
        // hit is ignored, and with no displayed position it always counts.
        double[] drawn = view.displayCenter(lureId);
        if (drawn != null) {
            double eyeY = data.getLastY() + (data.getContext().packetSneaking ? 1.27 : 1.62);
            double near = Math.min(
                    boxDistance(drawn[0], drawn[1], drawn[2], eyeY),
                    boxDistance(drawn[4], drawn[5], drawn[6], eyeY));
            if (near <= 3.5) {
                return;
            }
        }
        lureHits++;
        fail(Lang.t("B: ha colpito l'esca invisibile oltre la portata", "B: hit the invisible decoy beyond reach"));
    }

    /**
     * Distance from the eye to a box 0.6 wide and HEIGHT tall standing at (x, feet, z); each axis
     * adds only its gap outside the box, so an eye inside gives 0.
     */
    private double boxDistance(double x, double feet, double z, double eyeY) {
        double ex = data.getLastX();
        double ez = data.getLastZ();
        double half = 0.3;
        double dx = Math.max(0, Math.abs(ex - x) - half);
        double dz = Math.max(0, Math.abs(ez - z) - half);
        double dy = eyeY < feet ? feet - eyeY : Math.max(0, eyeY - (feet + HEIGHT));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (lureId == Integer.MIN_VALUE) {
            return;
        }
        switch (signal.getType()) {
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeZ = data.getLastZ();
                }
            }
            case TICK_END, PACKET_TICK -> {
                try {
                    endTick();
                } finally {
                    moveSeen = false;
                }
            }
            default -> { }
        }
    }

    private synchronized void endTick() {
        int id = lureId;
        int phantom = phantomId;
        if (id == Integer.MIN_VALUE) {
            return;
        }
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeZ = data.getLastZ();
        }
        // Any unjudgeable tick breaks history, so the next yaw change is unknown and the current
        // segment cannot be judged.
        if (!isEnabled() || !data.hasTickClock() || !data.isTickCertain() || !view.isAcking()
                || data.isBedrockClient() || data.viewTurnedByServer()
                || data.isInVehicle() || data.isGliding() || data.isSpectator()) {
            breakHistory();
            return;
        }
        double[] shown = view.displayCenter(id);
        double[] marker = view.displayCenter(phantom);
        if (shown == null || marker == null) {
            breakHistory();
            return;
        }

        float yaw = data.getRotation().getX();
        // Wrapped yaw change since the last tick with have set; a change over 120 degrees is
        // treated as unknown.
        double w = have ? MathUtil.wrapDegrees(yaw - lastYaw) : 0;
        boolean turnKnown = have && Math.abs(w) <= 120.0;
        lastYaw = yaw;
        have = true;

        // The phantom marker's drawn position tells which decoy segment the client is showing.
        int drawn = (int) Math.floor(marker[2] - phantomZ0 + 0.7);
        if (drawn != segment) {
            // The old segment is closed before its totals are reset.
            close();
            segment = drawn;
            segmentTurn = 0;
            earlyTurn = 0;
            segmentTicks = 0;
            segmentClean = true;
            // Horizontal distance to the decoy, floored at 1, later used to turn the offset into
            // an angle.
            segmentDistance = Math.max(1.0, Math.hypot(shown[0] - eyeX, shown[2] - eyeZ));
            targetAtStart = data.getLastAttackedEntityId();
            targetYawStart = targetYaw(targetAtStart);
            targetYawEarly = Double.NaN;
            // Momentum is the sum of the last early() turns before the segment began, NaN when
            // fewer valid turns are stored.
            int early = early();
            if (recentFill >= early) {
                double m = 0;
                for (int i = 0; i < early; i++) {
                    m += recentTurns[i];
                }
                momentum = m;
            } else {
                momentum = Double.NaN;
            }
        }
        // On an unknown turn the segment change above still happens, but the segment is marked
        // unclean and momentum history restarts.
        if (!turnKnown) {
            segmentClean = false;
            recentFill = 0;
            return;
        }
        System.arraycopy(recentTurns, 0, recentTurns, 1, recentTurns.length - 1);
        recentTurns[0] = w;
        recentFill = Math.min(recentTurns.length, recentFill + 1);

        segmentTurn += w;
        segmentTicks++;
        // The first early() ticks form the early turn; at the last of them the target bearing is
        // sampled again only if the target is unchanged.
        if (segmentTicks <= early()) {
            earlyTurn += w;
            if (segmentTicks == early()) {
                targetYawEarly = (data.getLastAttackedEntityId() == targetAtStart) ? targetYaw(targetAtStart) : Double.NaN;
            }
        }
    }

    private int early() {
        // earlyTicks clamped to 1 to 8, matching the length of recentTurns.
        return (int) Math.max(1, Math.min(8, setting("earlyTicks", 3.0)));
    }

    private double targetYaw(int id) {
        // No target, or the decoy itself, gives NaN, which close then treats as zero target turn.
        if (id == Integer.MIN_VALUE || id == lureId) {
            return Double.NaN;
        }
        double[] t = view.displayCenter(id);
        if (t == null) {
            return Double.NaN;
        }
        return Math.toDegrees(Math.atan2(-(t[0] - eyeX), t[2] - eyeZ));
    }

    private void close() {
        // A segment is used only if it stayed clean, lasted the early ticks, had momentum, has a
        // recorded offset and turned no more than 180 degrees early.
        boolean judged = segment >= 0 && segmentClean && segmentTicks >= early() && !Double.isNaN(momentum);
        double offset = segment >= 0 ? sentOffset[Math.floorMod(segment, RING)] : Double.NaN;
        if (!judged || Double.isNaN(offset) || Math.abs(earlyTurn) > 180.0) {
            return;
        }
        // Offset as an angle in degrees by the small-angle rule, sign flipped to match yaw: offset
        // 0.5 at distance 4 gives about -7.16.
        double x = -Math.toDegrees(offset / segmentDistance);
        double y = earlyTurn;
        double t = (!Double.isNaN(targetYawStart) && !Double.isNaN(targetYawEarly))
                ? MathUtil.wrapDegrees((float) (targetYawEarly - targetYawStart)) : 0;
        double p = momentum;
        segments.add(new double[]{1, x, y, t, p});
        while (segments.size() > MAX_SEGMENTS) {
            segments.remove(0);
        }
        testSegments++;
        java.util.function.Consumer<double[]> rowSink = testRowSink;
        if (rowSink != null) {
            rowSink.accept(new double[]{x, y, t, p});
        }
        // Evaluating every fourth row lets a test flag before it ends.
        if (testSegments % 4 == 0) {
            evaluate(false);
        }
    }

    // Fits the early turn to target turn and momentum, then tests whether the residuals follow the decoy offset.
    private void evaluate(boolean last) {
        // Builds weighted normal equations for y = b0 + b1·t + b2·p, with n the total row weight;
        // under 8 weight units nothing is fitted.
        int k = 3;
        double[][] a = new double[k][k];
        double[] xy = new double[k];
        double n = 0;
        double[] row = new double[k];
        for (double[] seg : segments) {
            hand(row, seg);
            double wgt = seg[0];
            n += wgt;
            for (int i = 0; i < k; i++) {
                xy[i] += wgt * row[i] * seg[2];
                for (int j = 0; j < k; j++) {
                    a[i][j] += wgt * row[i] * row[j];
                }
            }
        }
        if (n < 8) {
            return;
        }

        // A small ridge term scaled to the mean diagonal, plus a floor, keeps the matrix
        // invertible when columns are constant or collinear.
        double trace = 0;
        for (int i = 0; i < k; i++) {
            trace += a[i][i];
        }
        for (int i = 0; i < k; i++) {
            a[i][i] += trace / k * 1.0e-6 + 1.0e-9;
        }

        double[][] inv = invert(a);
        if (inv == null) {
            return;
        }
        double[] b = new double[k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                b[i] += inv[i][j] * xy[j];
            }
        }

        // Residuals are the early turn left after removing target turn and momentum.
        double[] residuals = new double[segments.size()];
        double[] sorted = new double[segments.size()];
        for (int idx = 0; idx < segments.size(); idx++) {
            double[] seg = segments.get(idx);
            hand(row, seg);
            double fit = 0;
            for (int i = 0; i < k; i++) {
                fit += b[i] * row[i];
            }
            residuals[idx] = seg[2] - fit;
            sorted[idx] = Math.abs(residuals[idx]);
        }
        java.util.Arrays.sort(sorted);
        // Median absolute deviation as a robust scale.
        double scale = 1.4826 * sorted[sorted.length / 2];
        if (scale <= 1.0e-9) {
            return;
        }
        // Residuals are clipped at 2.5 scales so a few wild segments cannot dominate the score.
        double clamp = 2.5 * scale;

        double score = 0;
        double psi2 = 0;
        double ex = 0;
        double xx = 0;
        for (int idx = 0; idx < segments.size(); idx++) {
            double[] seg = segments.get(idx);
            double wgt = seg[0];
            double u = residuals[idx];
            double psi = Math.max(-clamp, Math.min(clamp, u));
            score += wgt * psi * seg[1];
            psi2 += wgt * wgt * psi * psi;
            ex += wgt * u * seg[1];
            xx += wgt * seg[1] * seg[1];
        }
        double meanXX = xx / n;
        if (meanXX <= 0 || psi2 <= 0) {
            return;
        }
        // z divides the clipped residuals' score against decoy angle by its standard error; gain
        // is the plain slope of residual on decoy angle, so 0.15 means the aim covers 15% of each
        // decoy jump.
        double z = score / Math.sqrt(meanXX * psi2);
        double gain = ex / xx;
        lastGain = gain;
        lastZ = z;

        java.util.function.Consumer<double[]> sink = testSink;
        if (sink != null) {
            sink.accept(new double[]{gain, z, n});
        }

        // A flag clears the rows, so the next flag must build from fresh segments.
        if (n >= setting("minSegments", 16.0)
                && z >= setting("minZ", 4.5)
                && gain >= setting("minGain", 0.15)) {
            increaseBuffer(1.0, setting("maxBuffer", 0.5),
                    Lang.t("A: la mira segue l'esca invisibile: ", "A: the aim follows the invisible decoy: ")
                            + Math.round(gain * 100) + Lang.t("% dei suoi salti, z=", "% of its jumps, z=") + MathUtil.round(z, 1)
                            + " (" + (int) Math.round(n) + Lang.t(" segmenti)", " segments)"));
            flaggedThisTest++;
            flagGain = gain;
            flagZ = z;
            segments.clear();
        } else if (last) {
            decreaseBuffer(setting("decay", 0.25));
        }
    }

    /**
     * Design row {1, target turn, momentum} for one segment row.
     */
    private static void hand(double[] row, double[] seg) {
        row[0] = 1.0;
        row[1] = seg[3];
        row[2] = seg[4];
    }

    private void fade(double keep) {
        for (double[] s : segments) {
            s[0] *= keep;
        }
        segments.removeIf(s -> s[0] < 0.05);
    }

    /**
     * Marks the next yaw change unknown and the current segment unjudgeable, leaving stored rows
     * untouched.
     */
    private void breakHistory() {
        have = false;
        segmentClean = false;
    }

    // Gauss-Jordan inversion with partial pivoting; null when singular.
    private static double[][] invert(double[][] m) {
        // Works on [m | I]; after elimination the right half holds the inverse.
        int n = m.length;
        double[][] w = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, w[i], 0, n);
            w[i][n + i] = 1.0;
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(w[r][col]) > Math.abs(w[pivot][col])) {
                    pivot = r;
                }
            }
            // Even the largest remaining entry in this column is below 1e-12, so the matrix is
            // treated as singular.
            if (Math.abs(w[pivot][col]) < 1.0e-12) {
                return null;
            }
            double[] tmp = w[col];
            w[col] = w[pivot];
            w[pivot] = tmp;
            double div = w[col][col];
            for (int j = 0; j < 2 * n; j++) {
                w[col][j] /= div;
            }
            for (int r = 0; r < n; r++) {
                if (r != col && w[r][col] != 0) {
                    double f = w[r][col];
                    for (int j = 0; j < 2 * n; j++) {
                        w[r][j] -= f * w[col][j];
                    }
                }
            }
        }
        double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(w[i], n, out[i], 0, n);
        }
        return out;
    }
}
