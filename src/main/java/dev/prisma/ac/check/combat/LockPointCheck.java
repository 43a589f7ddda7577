/*
 * Detects two aim patterns during combat from per-tick rotation and attack data. Rotation deltas
 * and the attack flag build up between packet signals. At each tick boundary, endTick pushes them
 * into a twelve-slot history. When the player can be judged, it then runs the snap test on that
 * history and the lock test against the last attacked entity's displayed hitbox. Each test feeds
 * its own score slot, which rises on a suspicious result, falls on a clean one and fails once it
 * passes its limit.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

public final class LockPointCheck extends Check {

    /**
     * Supplies the client-side displayed positions and hitbox sizes of entities; the lock test
     * uses them only while isAcking is true.
     */
    private final ClientEntityView view;

    /**
     * Set by the first MOVE of a tick so the eye position is where the tick began; with no MOVE,
     * endTick falls back to the last known position.
     */
    private boolean moveSeen;
    private double eyeX;
    private double eyeY;
    private double eyeZ;

    /**
     * Target id and displayed centre from the previous judged tick, used to measure how far the
     * target's bearing moved; haveShown false makes the next tick only record a fresh baseline.
     */
    private int lastTargetId = Integer.MIN_VALUE;
    private double lastShownX;
    private double lastShownZ;
    private boolean haveShown;
    /**
     * lockNear counts ticks within tolerance out of lockTicks ticks that passed the filters; both
     * reset once a window is judged.
     */
    private int lockTicks;
    private int lockNear;

    /**
     * After shiftTick, index 0 holds the newest tick; ticks counts filled slots up to HISTORY.
     */
    private static final int HISTORY = 12;
    private final float[] tickYaw = new float[HISTORY];
    private final float[] tickPitch = new float[HISTORY];
    private final boolean[] tickAttack = new boolean[HISTORY];
    private int ticks;
    private float yawThisTick;
    private float pitchThisTick;
    private boolean attackedThisTick;

    /**
     * Suspicion scores: slot 0 for the lock test (A), slot 1 for the snap test (B).
     */
    private final double[] score = new double[2];

    /**
     * Optional sink that receives every trace message in addition to the player's debug output.
     */
    public static volatile java.util.function.Consumer<String> testTrace;

    public LockPointCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "lockpoint");
        this.view = view;
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // Several rotation updates in one tick add up, so each history slot holds the total turn
        // of a tick.
        yawThisTick += update.getDeltaYaw();
        pitchThisTick += update.getDeltaPitch();
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeY = data.getLastY() + eyeHeight();
                    eyeZ = data.getLastZ();
                }
            }
            case ATTACK -> attackedThisTick = true;
            case TICK_END, PACKET_TICK -> {
                try {
                    endTick();
                    // A PACKET_TICK with value 0 resets the history count, so the snap test waits
                    // for twelve new ticks before judging again.
                    if (signal.getValue() == 0 && signal.getType() == PacketSignal.Type.PACKET_TICK) {
                        ticks = 0;
                    }
                } finally {
                    // In finally so an exception during judging cannot carry this tick's flag and
                    // deltas into the next tick.
                    moveSeen = false;
                    attackedThisTick = false;
                    yawThisTick = 0f;
                    pitchThisTick = 0f;
                }
            }
            default -> { }
        }
    }

    /**
     * Standing height 1.62, or 1.27 when sneaking, times the scale attribute when positive; scale
     * 0.5 while standing gives 0.81.
     */
    private double eyeHeight() {
        double scale = data.getContext().attrScale > 0 ? data.getContext().attrScale : 1;
        return (data.getContext().packetSneaking ? 1.27 : 1.62) * scale;
    }

    private void endTick() {
        if (!moveSeen) {
            eyeX = data.getLastX();
            eyeY = data.getLastY() + eyeHeight();
            eyeZ = data.getLastZ();
        }
        // The history shifts on every tick, judged or not, so its slots stay exactly one tick
        // apart.
        shiftTick();

        if (!judgeable()) {
            // Dropping the baseline stops the first judged tick afterwards from measuring motion
            // across the gap.
            haveShown = false;
            return;
        }

        judgeSnap();
        judgeLock();
    }

    // Counts ticks in which the aim sits on the nearest point of the moving target's displayed hitbox.
    private void judgeLock() {
        if (!view.isAcking()) {
            haveShown = false;
            return;
        }
        int id = data.getLastAttackedEntityId();
        double[] shown = view.displayCenter(id);
        if (shown == null || shown[3] > setting("maxSpread", 1.0)) {
            haveShown = false;
            return;
        }

        float yaw = data.getRotation().getX();
        float pitch = data.getRotation().getY();
        double[] dims = view.boxDims(id);
        if (dims == null) {
            haveShown = false;
            return;
        }
        double width = dims[0];
        double height = dims[1];
        double distance = Math.hypot(shown[0] - eyeX, shown[2] - eyeZ);

        // A new target or a lost baseline only stores the position, since motion needs two
        // consecutive samples of the same target.
        if (id != lastTargetId || !haveShown) {
            lastTargetId = id;
            lastShownX = shown[0];
            lastShownZ = shown[2];
            haveShown = true;
            return;
        }
        // Change of bearing from the eye to the target between ticks, wrapped so a move from 359
        // to 1 degree counts as 2 degrees.
        double motion = Math.abs(MathUtil.wrapDegrees((float) (bearing(shown[0] - eyeX, shown[2] - eyeZ)
                - bearing(lastShownX - eyeX, lastShownZ - eyeZ))));
        lastShownX = shown[0];
        lastShownZ = shown[2];

        // The baseline has already advanced, so a tick skipped here still leaves the next motion
        // measured over one tick.
        if (distance < setting("minDistance", 1.2) || distance > setting("maxDistance", 8.5)
                || motion < setting("minMotion", 1.5) || motion > 25.0 || Math.abs(pitch) > 80f) {
            return;
        }

        // Angular error to the closest point of either displayed position (indices 0-2 and 4-6).
        double best = Double.MAX_VALUE;
        for (int c = 0; c < 2; c++) {
            double cx = shown[c == 0 ? 0 : 4];
            double cy = shown[c == 0 ? 1 : 5];
            double cz = shown[c == 0 ? 2 : 6];
            // Clamping the eye into the box gives the box point nearest the eye; a candidate
            // almost straight above or below the eye (h under 0.3) is skipped.
            double nx = clamp(eyeX, cx - width / 2, cx + width / 2);
            double ny = clamp(eyeY, cy, cy + height);
            double nz = clamp(eyeZ, cz - width / 2, cz + width / 2);
            double dx = nx - eyeX;
            double dy = ny - eyeY;
            double dz = nz - eyeZ;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 0.3) {
                continue;
            }
            // Same yaw convention as bearing, with pitch negative when aiming up; the error is the
            // length of the wrapped yaw and pitch difference.
            double wantYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double wantPitch = -Math.toDegrees(Math.atan2(dy, h));
            double ey = MathUtil.wrapDegrees((float) (yaw - wantYaw));
            double ep = pitch - wantPitch;
            best = Math.min(best, Math.hypot(ey, ep));
        }
        if (best == Double.MAX_VALUE) {
            return;
        }

        double quantum = data.getSensitivity().getQuantum();
        // Angular size of gridSlack at this distance plus half a sensitivity step plus angleSlack:
        // at distance 4 with defaults and no quantum, about 0.86 + 0.3 + 0.1 = 1.26 degrees.
        double tolerance = Math.toDegrees(Math.atan2(setting("gridSlack", 0.06), distance))
                + (quantum > 0 ? quantum * 0.5 : 0.3) + setting("angleSlack", 0.1);

        lockTicks++;
        if (best <= tolerance) {
            lockNear++;
        }
        // The window is never shorter than 10 ticks, whatever lockWindow says.
        int window = Math.max(10, (int) setting("lockWindow", 40.0));
        if (lockTicks < window) {
            return;
        }
        double ratio = lockNear / (double) lockTicks;
        trace(Lang.t("&7lockpoint A agganciato ", "&7lockpoint A locked ") + lockNear + "/" + lockTicks + Lang.t(" (tolleranza ", " (tolerance ") + MathUtil.round(tolerance, 2) + ")");
        // With defaults, 26 near ticks out of 40 reach the 0.65 ratio and count as suspicious,
        // while 25 count as clean.
        if (ratio >= setting("lockRatio", 0.65)) {
            suspicious(0, setting("lockBuffer", 2.0), Lang.t("A: mira sul punto piu' vicino della hitbox in ", "A: aim on the nearest point of the hitbox in ") + lockNear + "/" + lockTicks + Lang.t(" tick con il bersaglio in movimento", " ticks with the target moving"));
        } else {
            clean(0, setting("lockDecay", 0.5));
        }
        lockTicks = 0;
        lockNear = 0;
    }

    private void shiftTick() {
        System.arraycopy(tickYaw, 0, tickYaw, 1, HISTORY - 1);
        System.arraycopy(tickPitch, 0, tickPitch, 1, HISTORY - 1);
        System.arraycopy(tickAttack, 0, tickAttack, 1, HISTORY - 1);
        tickYaw[0] = yawThisTick;
        tickPitch[0] = pitchThisTick;
        tickAttack[0] = attackedThisTick;
        if (ticks < HISTORY) {
            ticks++;
        }
    }

    // Looks for a snap on an attack, a still hold, then a turn back in the opposite direction.
    private void judgeSnap() {
        // The pattern spans the whole history, so nothing is judged until all twelve slots are
        // filled.
        if (ticks < HISTORY) {
            return;
        }
        // Each attack leaving the history decays the snap score, so attacks that never form the
        // pattern slowly clear it.
        if (tickAttack[HISTORY - 1]) {
            clean(1, setting("snapDecay", 0.05));
        }

        double back = Math.hypot(tickYaw[0], tickPitch[0]);
        double minSnap = setting("snapAngle", 5.0);
        double freeze = setting("freezeAngle", 0.35);
        if (back < minSnap * 0.5) {
            return;
        }

        int hold = 0;
        int j = 1;
        // Counts still ticks back from slot 1, never reaching the last slot, so a jump slot always
        // remains beyond the hold.
        while (j < HISTORY - 1 && Math.hypot(tickYaw[j], tickPitch[j]) <= freeze) {
            hold++;
            j++;
        }
        if (hold < (int) setting("holdTicks", 3.0) || j >= HISTORY - 1) {
            return;
        }

        double jumpYaw = tickYaw[j];
        double jumpPitch = tickPitch[j];
        double jump = Math.hypot(jumpYaw, jumpPitch);
        if (jump < minSnap || back < jump * 0.5) {
            return;
        }
        // The attack may fall on the jump tick or the tick after it.
        boolean attack = tickAttack[j] || tickAttack[j - 1];
        if (!attack) {
            return;
        }
        // A cosine of -0.7 or below means the return points roughly opposite the jump; for example
        // jump (10, 0) in slot 4, still slots 1 to 3 and return (-8, 0) give cos -1 and a flag.
        double cos = (jumpYaw * tickYaw[0] + jumpPitch * tickPitch[0]) / (jump * back);
        if (cos > -0.7) {
            return;
        }

        trace(Lang.t("&7lockpoint B scatto ", "&7lockpoint B snap ") + MathUtil.round(jump, 1) + Lang.t(" attesa ", " hold ") + hold + Lang.t(" ritorno ", " return ") + MathUtil.round(back, 1));
        suspicious(1, setting("snapBuffer", 2.0), Lang.t("B: scatto di ", "B: snap of ") + Math.round(jump) + Lang.t(" gradi sul colpo, ", " degrees on the hit, ") + hold + Lang.t(" tick immobile, ritorno di ", " ticks still, return of ") + Math.round(back));
        // Clearing attack flags keeps the same attack from matching again as the history shifts.
        java.util.Arrays.fill(tickAttack, false);
    }

    /**
     * Each suspicious result adds one; with limit 2 the third unbroken result fails and resets the
     * score to zero.
     */
    private void suspicious(int signal, double limit, String info) {
        score[signal]++;
        if (score[signal] > limit) {
            score[signal] = 0;
            fail(info);
        }
    }

    private void clean(int signal, double decay) {
        score[signal] = Math.max(0.0, score[signal] - decay);
    }

    private boolean judgeable() {
        // && binds tighter than ||, so either a modern client with tick-end support or a settled
        // packet-tick clock qualifies.
        boolean clock = data.supportsTickEnd() && data.isModernClient()
                || (data.isPacketTickClient() && data.hasTickClock() && data.isTickViewSettled());
        return isEnabled()
                && clock
                && !data.isBedrockClient()
                && !data.viewTurnedByServer()
                && !data.isInVehicle()
                && !data.isGliding()
                && !data.isSpectator()
                && !data.getCinematic().isCinematic()
                && !data.getContext().riptiding
                && data.isInCombat((long) setting("combatWindow", 3000.0));
    }

    private void trace(String message) {
        data.debug(message);
        // Read once into a local so the null test and the call use the same reference.
        java.util.function.Consumer<String> sink = testTrace;
        if (sink != null) {
            sink.accept(message);
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Yaw in degrees facing along (dx, dz): 0 toward +z, 90 toward -x.
     */
    private static double bearing(double dx, double dz) {
        return Math.toDegrees(Math.atan2(-dx, dz));
    }
}
