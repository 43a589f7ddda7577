package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

/**
 * Rides the mount faster than it may run.
 *
 * Sums the horizontal distance of the rider's vehicle moves over a window of client ticks and
 * compares the average per tick with a limit built from the mount's speed attribute, with
 * bonuses shortly after ice or a mount jump. Moves are only judged while the sample is fresh,
 * the rider steers, and no teleport, push, correction, recent mount, water or camel jump
 * explains the speed.
 */
public final class MountSpeedCheck extends Check {

    /**
     * Ring capacity. The window setting is clamped to it.
     */
    private static final int RING = 64;

    private volatile int sampledMount = -1;
    private volatile boolean supported;
    private volatile boolean camel;
    /** Movement speed attribute of the sampled mount. */
    private volatile double speedAttr;
    private volatile long sampledAt;
    /** Last time the mount was sampled on ice. */
    private volatile long iceAt = -100000;
    /** Last time the mount was sampled in water. */
    private volatile long waterAt = -100000;
    /** Last mount jump. */
    private volatile long lastJumpAt = -100000;

    private int mountId = -1;
    private boolean has;
    private double lastX, lastZ;
    private long lastTick;
    private final double[] dist = new double[RING];
    private final int[] ticks = new int[RING];
    private int head, count;
    private volatile double worstRatio;

    public MountSpeedCheck(PlayerData data) {
        super(data, "Movement", "mountspeed");
    }

    /** The ridden entity's type, speed attribute and whether it stands on ice or in water. */
    public void sample(int entityId, boolean supportedType, boolean isCamel, double speed, boolean ice,
                       boolean water, long now) {
        sampledMount = entityId;
        supported = supportedType;
        camel = isCamel;
        speedAttr = speed;
        if (ice) iceAt = now;
        if (water) waterAt = now;
        sampledAt = now;
    }

    public void onMountJump(long now) {
        lastJumpAt = now;
    }

    /**
     * Judges one vehicle move: the horizontal distance is stored with the ticks it spans, and the
     * average over the last window of ticks is compared with the limit.
     */
    public void onVehicleMove(double x, double z) {
        long now = Clock.millis();
        long tick = data.getClientTick();
        int mount = data.getContext().vehicleId;
        // The first move, or the first move on another mount, only records a starting point and is
        // not judged.
        if (!has || mount != mountId) {
            reset(x, z, tick, mount);
            return;
        }
        // Clients that report tick ends tell how many ticks passed between moves.
        int dt = data.supportsTickEnd() && data.isModernClient()
                ? (int) Math.max(1, Math.min(20, tick - lastTick)) : 1;
        double d = Math.hypot(x - lastX, z - lastZ);
        lastX = x;
        lastZ = z;
        lastTick = tick;
        // A move over ten blocks or an unjudgeable tick restarts the window.
        if (d > 10.0 || !judgeable(now)) {
            count = 0;
            return;
        }
        dist[head] = d;
        ticks[head] = dt;
        head = (head + 1) % dist.length;
        // The window is clamped to 5..64 ticks. The default is 20.
        int window = (int) Math.max(5, Math.min(dist.length, setting("windowTicks", 20)));
        count = Math.min(count + 1, dist.length);
        double sumD = 0;
        int sumT = 0, taken = 0;
        // The loop walks from the newest move backwards until the window is covered. The last move
        // taken can overshoot it, so the average divides by sumT.
        for (int k = 1; k <= count && sumT < window; k++) {
            int i = (head - k + dist.length) % dist.length;
            sumD += dist[i];
            sumT += ticks[i];
            taken++;
        }
        // Judges only once a full window of ticks is stored.
        if (sumT < window) return;
        double average = sumD / sumT;
        double limit = limit(now);
        // worstRatio only grows; no code here lowers it.
        worstRatio = Math.max(worstRatio, average / limit);
        if (average > limit) {
            // After a flag the window refills before another flag can come.
            count = 0;
            increaseBuffer(1.0, setting("maxBuffer", 3.0),
                    (camel ? Lang.t("cammello", "camel") : Lang.t("cavallo", "horse")) + Lang.t(" a ", " at ") + MathUtil.round(average, 3)
                            + Lang.t(" blocchi/tick di media su ", " blocks/tick on average over ") + sumT + Lang.t(" tick (massimo ", " tick (max ")
                            + MathUtil.round(limit, 3) + Lang.t(" con velocita' ", " with speed ") + MathUtil.round(speedAttr, 4) + ")");
        } else {
            // The reward scales with the moves taken. Example: 10 moves over a 20-tick window give
            // 0.02 × 10 / 20 = 0.01.
            decreaseBuffer(setting("reward", 0.02) * taken / window);
        }
    }

    /** Blocks per tick the ridden entity may average. */
    double limit(long now) {
        // Example: a speed of 0.3375 gives 0.3375 × 2.25 × 1.15 + 0.05 ≈ 0.923 blocks per tick.
        // Recent ice adds 0.45 and a recent jump adds 0.25.
        double limit = speedAttr * setting("groundFactor", 2.25) * setting("tolerance", 1.15) + setting("margin", 0.05);
        if (now - iceAt < 1500) limit += setting("iceBonus", 0.45);
        if (now - lastJumpAt < 1500) limit += setting("jumpBonus", 0.25);
        return limit;
    }

    /** Whether the current move may be judged at all. */
    private boolean judgeable(long now) {
        // A sample older than 1 s, or one taken for another mount, blocks judging.
        if (!isEnabled() || !supported || sampledMount != mountId || now - sampledAt > 1000) {
            return false;
        }
        MovementContext c = data.getContext();
        if (c.vehicleControl != 1 || data.recentlyTeleported()
                || now - c.vehiclePushedAt < 1500 || now - c.vehicleCorrectedAt < 1000
                || now - c.vehicleMountedAt < 1000
                || now - waterAt < 1000) {
            return false;
        }
        // Camel dashes are skipped for a while.
        return !camel || now - lastJumpAt >= 2000;
    }

    /** Starts tracking a mount afresh. */
    private void reset(double x, double z, long tick, int mount) {
        has = true;
        mountId = mount;
        lastX = x;
        lastZ = z;
        lastTick = tick;
        count = 0;
    }

    public double getWorstRatio() {
        return worstRatio;
    }
}
