package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Flags a yaw turned away from the target in the ticks before an attack and brought back in the attack
 * tick itself. Judged both on the yaw delta stream and on the angle between the view and the attacked
 * entity's shown position.
 */
public final class HitFlickCheck extends Check {

    /**
     * Upper bound for the maxFlickTicks setting; with HISTORY 7 the largest turn reads yaw[6], the
     * last slot.
     */
    private static final int MAX_TICKS = 5;
    private static final int HISTORY = 7;

    /**
     * Upper bound for the offsetTicks setting; with three leading slots the search in judgeOffset
     * reaches index 18, the last of OFFSET_HISTORY.
     */
    private static final int MAX_OFFSET_TICKS = 16;
    private static final int OFFSET_HISTORY = MAX_OFFSET_TICKS + 3;

    // yaw delta per tick, [0] is the newest tick
    private final float[] tickYaw = new float[HISTORY];
    /**
     * Shifted together with tickYaw, so one index is one tick across all three arrays.
     */
    private final boolean[] tickAttack = new boolean[HISTORY];
    private final boolean[] tickExcused = new boolean[HISTORY];
    private int ticks;
    private float yawThisTick;
    private boolean attackedThisTick;
    private boolean excusedThisTick;

    /**
     * Shared by the yaw and the offset judgements; cleared on each fail.
     */
    private double score;

    // angle between the view and the bearing of the tracked target, per tick, [0] the newest, NaN when unknown
    private final double[] offset = new double[OFFSET_HISTORY];
    // half-width of the targeted box in degrees
    private final double[] halfWidth = new double[OFFSET_HISTORY];
    private final boolean[] offsetAttack = new boolean[OFFSET_HISTORY];
    private final boolean[] offsetExcused = new boolean[OFFSET_HISTORY];
    private final boolean[] offsetCounted = new boolean[OFFSET_HISTORY];
    // entity whose offsets are being tracked
    private int trackedId = Integer.MIN_VALUE;
    /**
     * Reset at every tick end, so it names only an attack from the tick being closed.
     */
    private int attackedIdThisTick = Integer.MIN_VALUE;
    // the same angles, measured from the previous tick's position
    private final double[] startOffset = new double[OFFSET_HISTORY];
    private final double[] startHalfWidth = new double[OFFSET_HISTORY];
    // position at the previous tick
    private double startX = Double.NaN;
    private double startZ = Double.NaN;

    /** Test hook: receives one line per counted flick. */
    public static volatile Consumer<String> testTrace;

    public HitFlickCheck(PlayerData data) {
        super(data, "Combat", "hitflick");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // Sums every rotation packet of the tick into one delta.
        yawThisTick += update.getDeltaYaw();
        if (data.viewTurnedByServer() || data.recentlyTeleported()) excusedThisTick = true;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.ATTACK) {
            int id = signal.getValue();
            // Attacks on crystals or vehicles are ignored: they neither mark an attack tick nor
            // change the tracked target.
            if (data.getAutoCrystalCheck().isCrystal(id) || data.getVehicleOneHitCheck().isVehicle(id)) return;
            attackedThisTick = true;
            attackedIdThisTick = id;
        } else if (signal.getType() == PacketSignal.Type.TICK_END) {
            endTick();
        } else if (signal.getType() == PacketSignal.Type.PACKET_TICK) {
            // a packet tick with value 0 excuses the tick
            if (signal.getValue() == 0) excusedThisTick = true;
            endTick();
        }
    }

    /**
     * Order matters: recordOffset reads tickExcused[0], attackedThisTick and attackedIdThisTick,
     * so it runs after the new slot is filled and before the per-tick fields are reset.
     */
    private void endTick() {
        System.arraycopy(tickYaw, 0, tickYaw, 1, HISTORY - 1);
        System.arraycopy(tickAttack, 0, tickAttack, 1, HISTORY - 1);
        System.arraycopy(tickExcused, 0, tickExcused, 1, HISTORY - 1);
        tickYaw[0] = yawThisTick;
        tickAttack[0] = attackedThisTick;
        tickExcused[0] = excusedThisTick || data.isInVehicle() || data.getCinematic().isCinematic();
        recordOffset();
        yawThisTick = 0f;
        attackedThisTick = false;
        attackedIdThisTick = Integer.MIN_VALUE;
        excusedThisTick = false;
        if (ticks < HISTORY) ticks++;

        // Runs on every tick, because it judges the attack one tick back, at offset index 1.
        if (judgeable()) judgeOffset();
        if (!tickAttack[0] || tickExcused[0] || !judgeable()) return;
        // Clamped to 1..MAX_TICKS whatever the setting holds.
        int maxTicks = (int) Math.max(1, Math.min(MAX_TICKS, setting("maxFlickTicks", 3)));
        double minFlick = setting("minFlick", 20);
        double maxRest = setting("maxRest", 3);
        double smoothRest = setting("smoothRest", 1.5);

        double[] flick = null;
        // j + 1 < ticks keeps the baseline yaw[j + 1] on a tick actually recorded. The search
        // stops at an earlier attack or an excused tick, so a turn never spans them. Turns longer
        // than one tick use the smoothRest limit.
        for (int j = 1; j <= maxTicks && j + 1 < ticks; j++) {
            if (tickAttack[j] || tickExcused[j] || tickExcused[j + 1]) break;
            flick = flick(tickYaw, j, minFlick, j == 1 ? maxRest : smoothRest);
            if (flick != null) break;
        }
        if (flick == null) {
            // Decays toward 0, never below.
            score = Math.max(0, score - setting("reward", 0.01));
            return;
        }

        // this attack is already counted, so the offset judgement skips it
        offsetCounted[0] = true;
        // flick[2] is the tick count; a multi-tick turn weighs smoothWeight.
        score += flick[2] > 1 ? setting("smoothWeight", 0.5) : 1;
        Consumer<String> sink = testTrace;
        if (sink != null) sink.accept("case " + Math.round(flick[0]) + " in " + (int) flick[2]
                + " rest " + MathUtil.round(flick[1], 2));
        data.debug(Lang.t("&7hitflick yaw girato di ", "&7hitflick yaw turned ") + Math.round(flick[0]) + Lang.t(" gradi in ", " degrees in ")
                + (int) flick[2] + Lang.t(" tick e tornato sul colpo, punteggio ", " ticks and back on the hit, score ") + MathUtil.round(score, 2));
        if (score > setting("maxBuffer", 2)) {
            score = 0;
            fail(Lang.t("yaw girato di ", "yaw turned ") + Math.round(flick[0]) + Lang.t(" gradi in ", " degrees in ") + (int) flick[2]
                    + Lang.t(" tick prima del colpo e tornato in un tick sul colpo (resto ", " ticks before the hit and back in one tick on the hit (remainder ")
                    + MathUtil.round(flick[1], 2) + Lang.t(" gradi): knockback deviato", " degrees): knockback turned"));
        }
    }

    /**
     * Detects a turn away over {@code j} ticks before the attack and a turn back in the attack tick.
     *
     * @param yaw     yaw deltas in degrees, index 0 the attack tick
     * @param j       ticks before the attack the turn starts on
     * @param maxRest angle allowed left over after the turn back
     * @return { total angle turned, angle left over, ticks turned over }, or null
     */
    public static double[] flick(float[] yaw, int j, double minFlick, double maxRest) {
        // yaw[j + 1] must exist as the baseline.
        if (j < 1 || j + 1 >= yaw.length) return null;

        // the turn away is measured against the yaw delta of the tick before it, and must run one way
        {
            // Subtracting the baseline delta keeps a steady turn from counting as a flick.
            // Example, j = 1: v = 0, yaw[1] = 25, yaw[0] = -24 gives away 25, back -24, rest 1,
            // which passes with maxRest 3 and returns {25, 1, 1}.
            double v = yaw[j + 1];
            double away = 0;
            for (int i = 1; i <= j; i++) away += yaw[i] - v;
            double size = Math.abs(away);
            if (size < minFlick) return null;
            // A tick may go against the turn by at most 1 degree or 10% of the turn, whichever is
            // larger.
            double slack = Math.max(1, size * 0.1);
            for (int i = 1; i <= j; i++)
                if ((yaw[i] - v) * Math.signum(away) < -slack) return null;

            double back = yaw[0] - v;
            double rest = Math.abs(away + back);

            // the attack tick turns back the opposite way, most of the way, from a near steady base
            if (!(back * away >= 0)
                    && !(Math.abs(back) < size * 0.6)
                    && !(rest > Math.min(maxRest, size * 0.2))
                    && !(Math.abs(v) > size * 0.3)) return new double[] { size, rest, j };

            return null;
        }
    }

    /** Shifts the offset history and records this tick's angle to the tracked target, if it is shown. */
    private void recordOffset() {
        // The previous position is kept before startX and startZ are overwritten.
        final double lastX = startX;
        final double lastZ = startZ;
        startX = data.getLastX();
        startZ = data.getLastZ();
        System.arraycopy(offset, 0, offset, 1, OFFSET_HISTORY - 1);
        System.arraycopy(startOffset, 0, startOffset, 1, OFFSET_HISTORY - 1);
        System.arraycopy(halfWidth, 0, halfWidth, 1, OFFSET_HISTORY - 1);
        System.arraycopy(startHalfWidth, 0, startHalfWidth, 1, OFFSET_HISTORY - 1);
        System.arraycopy(offsetAttack, 0, offsetAttack, 1, OFFSET_HISTORY - 1);
        System.arraycopy(offsetExcused, 0, offsetExcused, 1, OFFSET_HISTORY - 1);
        System.arraycopy(offsetCounted, 0, offsetCounted, 1, OFFSET_HISTORY - 1);
        // a new target restarts the offset history
        if (attackedIdThisTick != Integer.MIN_VALUE && attackedIdThisTick != trackedId) {
            trackedId = attackedIdThisTick;
            Arrays.fill(offset, Double.NaN);
            Arrays.fill(startOffset, Double.NaN);
        }
        // Still this tick's value, since endTick resets it after this call.
        offsetAttack[0] = attackedThisTick;
        offsetExcused[0] = tickExcused[0];
        offsetCounted[0] = false;
        // Stays NaN when the target is not shown, has no box, or is closer than 0.5 blocks.
        offset[0] = Double.NaN;
        startOffset[0] = Double.NaN;

        ClientEntityView view = data.getEntityView();
        double[] shown = trackedId != Integer.MIN_VALUE && view.isAcking() && data.isTickViewSettled()
            ? view.displayCenter(trackedId) : null;
        double[] box = null;
        if (shown != null) {
            box = view.boxDims(trackedId);
        }
        // nothing to record without a shown target and its box
        if (box == null) return;
        putOffset(offset, halfWidth, shown, box[0], data.getLastX(), data.getLastZ());
        // the same angle from the previous tick's position
        if (!Double.isNaN(lastX)) putOffset(startOffset, startHalfWidth, shown, box[0], lastX, lastZ);
    }

    private void putOffset(double[] off, double[] half, double[] shown, double width, double fromX, double fromZ) {
        double dx = shown[0] - fromX, dz = shown[2] - fromZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // too close for a meaningful bearing
        if (distance < 0.5) return;
        // bearing to the target in yaw terms
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        off[0] = MathUtil.wrapDegrees((float) (data.getRotation().getX() - bearing));
        // Example: box width 0.6 at distance 3 gives atan(0.3 / 3), about 5.7 degrees.
        half[0] = Math.toDegrees(Math.atan2(width / 2, distance));
    }

    private void judgeOffset() {
        // the attack sits at [1]; [0], [2] and [3] must be known and [0..2] not excused
        if (!offsetAttack[1] || offsetCounted[1] || Double.isNaN(offset[0]) || Double.isNaN(offset[1])
                || Double.isNaN(offset[2]) || Double.isNaN(offset[3]) || offsetExcused[0] || offsetExcused[1] || offsetExcused[2]) return;
        // the angle before the hit, from whichever position is closer to the target's bearing
        double before = offset[2], beforeHalf = halfWidth[2];
        // The smaller of the two angles is taken, so the player's own movement cannot make the
        // view look further off.
        if (!Double.isNaN(startOffset[2]) && Math.abs(startOffset[2]) < Math.abs(before)) {
            before = startOffset[2];
            beforeHalf = startHalfWidth[2];
        }
        double off = Math.abs(before);
        if (off < setting("minFlick", 20)) return;
        // a miss only when the view stayed well outside the hitbox width
        if (off < beforeHalf + 10) return;
        // the view must have been on the target some ticks earlier
        int maxTicks = (int) Math.max(2, Math.min(MAX_OFFSET_TICKS, setting("offsetTicks", 12)));
        double onTarget = setting("onTarget", 10);
        int onIndex = -1;
        // The search stops at an earlier attack, an excused tick or an unknown angle; onIndex - 2
        // is the number of ticks the view was away.
        for (int t = 3; t < 3 + maxTicks && t < OFFSET_HISTORY; t++) {
            if (offsetAttack[t] || offsetExcused[t] || Double.isNaN(offset[t])) break;
            if (Math.abs(offset[t]) <= Math.max(onTarget, halfWidth[t])) {
                onIndex = t;
                break;
            }
        }
        if (onIndex < 0) return;
        // the view must not have been moving toward the target before the hit, nor moved on after it
        double spread = setting("maxSpread", 0.1);
        // Positive when [3] sat further off on the same side as [2], so the view was already
        // closing in. Example: before 30, offset[3] 33 gives 0.1, still allowed at maxSpread 0.1.
        double toward = (Math.signum(before) * MathUtil.wrapDegrees((float) (offset[3] - before))) / off;
        double tail = Math.abs(MathUtil.wrapDegrees((float) (offset[0] - offset[1]))) / off;
        if (toward > spread || tail > spread) return;

        offsetCounted[1] = true;
        // An offset flick always weighs a full 1.
        score += 1;
        Consumer<String> sink = testTrace;
        if (sink != null) sink.accept("offset " + Math.round(off) + " in " + (onIndex - 2)
            + " toward " + MathUtil.round(toward, 2) + " tail " + MathUtil.round(tail, 2));
        data.debug(Lang.t("&7hitflick yaw fuori dal bersaglio di ", "&7hitflick yaw off the target by ") + Math.round(off) + Lang.t(" gradi prima del colpo, ritorno in un tick, punteggio ", " degrees before the hit, back in one tick, score ")
                + MathUtil.round(score, 2));
        if (score > setting("maxBuffer", 2)) {
            score = 0;
            fail(Lang.t("yaw fuori dal bersaglio di ", "yaw off the target by ") + Math.round(off) + Lang.t(" gradi nel tick prima del colpo, girato via in ", " degrees in the tick before the hit, turned away over ")
                + (onIndex - 2) + Lang.t(" tick e tornato tutto nel tick del colpo: knockback deviato", " ticks and back entirely in the hit tick: knockback turned"));
        }
    }

    private boolean judgeable() {
        return isEnabled() && data.hasTickClock() && !data.isBedrockClient() && !data.isLegacyCombatClient();
    }
}
