/*
 * Looks for fixed rotations used for god bridging, from rotation, movement and block-click events.
 * onBlockClick flags a streak of clicks made while walking with yaw on a multiple of 45 and pitch
 * near a listed value, unchanged from the previous click. Each block click also opens a time
 * window in which judgeReset counts rotations that snap to a multiple of 45 away from the server
 * yaw, failing directly when enough groups of such snaps occur. The server yaw comes from the
 * first rotation and is reset on each teleport, and a teleport also clears the yaw-turned flag
 * until the player turns.
 */
package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import java.util.Arrays;

public final class GodBridgeCheck extends Check {

    /**
     * Pitches accepted by nearPitch, each matched within the sensitivity tolerance.
     */
    private static final double[] PITCHES = {75.0, 75.6, 75.7, 80.0};

    private boolean yawTurnedSinceTeleport;
    private float serverYaw = Float.NaN;
    private int streak;
    private long lastMoveAt;
    private float lastYaw = Float.NaN;

    /**
     * A quarter of the minimum keeps now minus lastClickAt from overflowing, so the reset window
     * starts closed.
     */
    private long lastClickAt = Long.MIN_VALUE / 4;
    /**
     * Times of recent B resets, where zero marks an empty slot.
     */
    private final long[] resets = new long[8];
    private int resetIndex;
    private double bufferB;
    private long lastGroupB;

    public GodBridgeCheck(PlayerData data) {
        super(data, "Scaffold", "godbridge");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (Float.isNaN(serverYaw)) {
            // Seeds the server yaw from the first rotation seen.
            serverYaw = update.getFrom().getX();
        }
        if (data.recentlyTeleported()) {
            yawTurnedSinceTeleport = false;
            serverYaw = update.getTo().getX();
            return;
        }
        if (update.getDeltaYaw() != 0.0F) {
            yawTurnedSinceTeleport = true;
        }
        judgeReset(update);
    }

    /**
     * Controllo B (telly reset di LiquidBounce): poco dopo un click, guardando in
     * basso, la yaw gira lontano dalla rotazione server e finisce su un multiplo
     * esatto di 45; troppe volte in poco tempo fanno scattare il fail.
     */
    private void judgeReset(RotationUpdate update) {
        // A click opens the window even when onBlockClick returns early, since lastClickAt is set
        // first there.
        long now = Clock.millis();
        if (!isEnabled() || data.isBedrockClient() || data.isInVehicle() || data.getContext().creative
                || now - lastClickAt > (long) setting("resetWindowMs", 1500)) {
            return;
        }
        float to = update.getTo().getX();
        double turn = Math.abs(MathUtil.wrapDegrees(to - update.getFrom().getX()));
        boolean awayFromServer = Float.isNaN(serverYaw) || Math.abs(MathUtil.wrapDegrees(to - serverYaw)) > 1.0;
        double quantum = data.getSensitivity().getQuantum();
        // Tolerance is half the sensitivity quantum plus slack, e.g. quantum 0.15 gives 0.075 +
        // 0.02 = 0.095; without a known quantum, unknownTolerance is used.
        double tolerance = quantum > 0 ? quantum * 0.5 + setting("slack", 0.02) : setting("unknownTolerance", 0.1);
        if (turn < setting("resetMinTurn", 3)
                || update.getTo().getY() < setting("resetMinPitch", 44)
                || !yawTurnedSinceTeleport
                || !awayFromServer || !onMultipleOf45(to, tolerance)) {
            return;
        }
        resets[resetIndex] = now;
        resetIndex = (resetIndex + 1) % resets.length;
        long span = (long) setting("resetSpanMs", 15000);
        int within = 0;
        for (long at : resets) {
            if (at != 0 && now - at <= span) {
                within++;
            }
        }
        data.debug(Lang.t("&7godbridge B reset su yaw ", "&7godbridge B reset on yaw ") + MathUtil.round(to, 3)
                + Lang.t(" (multiplo di 45) x", " (multiple of 45) x") + within);
        // A group needs resetCount resets within the span, capped at the 8 slots of the ring.
        if (within < Math.min(resets.length, (int) setting("resetCount", 3))) {
            return;
        }
        Arrays.fill(resets, 0L);
        // A group after more than bufferBMemoryMs since the last one starts the B buffer over.
        if (now - lastGroupB > (long) setting("bufferBMemoryMs", 600000)) {
            bufferB = 0.0;
        }
        lastGroupB = now;
        bufferB += 1.0;
        // With maxBufferB 1, the first group leaves bufferB at 1 and a second group within memory
        // raises it to 2 and fails.
        if (bufferB > setting("maxBufferB", 1)) {
            bufferB = 0.0;
            fail(Lang.t("B: rotazione azzerata su yaw ", "B: rotation reset to yaw ") + MathUtil.round(to, 2)
                    + Lang.t(" (multiplo di 45) ", " (multiple of 45) ") + within
                    + Lang.t(" volte in ", " times in ") + span / 1000
                    + Lang.t(" s mentre fa un ponte (telly reset di LiquidBounce)",
                            " s while bridging (LiquidBounce telly reset)"));
        }
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (update.getDeltaXZ() > 0.05) {
            lastMoveAt = Clock.millis();
        }
    }

    public void onBlockClick(int x, int y, int z, int face) {
        lastClickAt = Clock.millis();
        if (!isEnabled() || data.isBedrockClient() || data.recentlyTeleported()
                || data.isInVehicle() || data.getContext().creative) {
            streak = 0;
            return;
        }

        // Reads the player's current rotation, not the one in the clicked packet.
        float yaw = data.getRotation().getX();
        float pitch = data.getRotation().getY();
        boolean walking = Clock.millis() - lastMoveAt < 400;
        double quantum = data.getSensitivity().getQuantum();
        double tolerance = quantum > 0 ? quantum * 0.5 + setting("slack", 0.02) : setting("unknownTolerance", 0.1);
        boolean awayFromServer = Float.isNaN(serverYaw) || Math.abs(MathUtil.wrapDegrees(yaw - serverYaw)) > 1.0;
        boolean fixed = walking && yawTurnedSinceTeleport && awayFromServer && onMultipleOf45(yaw, tolerance)
                && nearPitch(pitch, tolerance);
        // Compared with the previous click's yaw, which is updated on every click that passes the
        // early gate, fixed or not.
        boolean same = !Float.isNaN(lastYaw) && Math.abs(MathUtil.wrapDegrees(yaw - lastYaw)) <= tolerance;
        lastYaw = yaw;

        if (!fixed) {
            streak = 0;
            decreaseBuffer(setting("reward", 0.5));
            return;
        }

        // A fixed click with a new yaw starts a streak at 1.
        streak = same ? streak + 1 : 1;
        data.debug("&7godbridge yaw " + MathUtil.round(yaw, 3) + " pitch " + MathUtil.round(pitch, 3)
                + Lang.t(" fisso x", " fixed x") + streak);
        if (streak >= (int) setting("streak", 3)) {
            streak = 0;
            increaseBuffer(1.0, setting("maxBuffer", 1),
                    Lang.t("rotazione fissa da god bridge: yaw ", "fixed god bridge rotation: yaw ")
                            + MathUtil.round(yaw, 2)
                            + Lang.t(" (multiplo di 45), pitch ", " (multiple of 45), pitch ") + MathUtil.round(pitch, 2));
        }
    }

    static boolean onMultipleOf45(float yaw, double tolerance) {
        // Distance to the nearest multiple of 45; yaw -134.97 gives 134.97 % 45 = 44.97 and
        // min(44.97, 0.03) = 0.03.
        double m = Math.abs(yaw) % 45.0;
        return Math.min(m, 45.0 - m) <= tolerance;
    }

    static boolean nearPitch(float pitch, double tolerance) {
        for (double p : PITCHES) {
            if (Math.abs(pitch - p) <= tolerance) {
                return true;
            }
        }
        return false;
    }
}
