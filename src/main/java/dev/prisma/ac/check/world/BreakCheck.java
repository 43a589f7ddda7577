/*
 * Judges block breaking from dig packets: onDig tracks a dig from start to finish, sampleDamage
 * records the highest per-tick damage seen since the start, and a finish compares elapsed time
 * against the tick count that damage implies. Early finishes accumulate in a clamped balance that
 * flags when it exceeds a limit. For clients with tick-end support it also flags digging two
 * blocks in one tick and digging without a swing, which needs onSwing before onTickEnd in the same
 * tick. onBreak flags breaks beyond reach of the current target.
 */
package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

public final class BreakCheck extends Check {

    /**
     * Volatile, so reads through isDigging, getTarget and sampleDamage from another thread see the
     * latest dig target.
     */
    private volatile int targetX;
    private volatile int targetY;
    private volatile int targetZ;
    private volatile boolean digging;
    private volatile double maxDamage;

    private long startAt;
    private double breakBalance;

    /**
     * Per-tick flags, set during the tick and cleared only by onTickEnd.
     */
    private boolean touchedThisTick;
    private long lastPosThisTick = Long.MIN_VALUE;
    private boolean swungThisTick;
    private boolean dugThisTick;

    public BreakCheck(PlayerData data) {
        super(data, "World", "breaking");
    }

    public void onDig(String action, int x, int y, int z) {
        if (!isEnabled()) {
            return;
        }
        long now = Clock.millis();
        boolean start = action.equals("START_DIGGING");
        boolean finish = action.equals("FINISHED_DIGGING");
        boolean cancel = action.equals("CANCELLED_DIGGING");

        if (!start && !finish && !cancel) {
            return;
        }

        // A creative dig still moves the tick tracker but cannot trigger C, and it ends a dig
        // without timing it.
        boolean creativeDig = data.getContext().creative;

        // Cancels do not count as touching a block, so cancelling one block and starting another
        // in the same tick does not flag C.
        if (!cancel && data.supportsTickEnd()) {
            long position = key(x, y, z);
            if (touchedThisTick && position != lastPosThisTick && !creativeDig) {
                increaseBuffer(1.0, setting("maxBuffer", 2.0), Lang.t("C: due blocchi nello stesso tick (", "C: two blocks in the same tick (") + x + "," + y + "," + z + ")");
            }
            touchedThisTick = true;
            lastPosThisTick = position;
            dugThisTick = true;
        }

        if (start) {
            targetX = x;
            targetY = y;
            targetZ = z;
            maxDamage = 0;
            startAt = now;
            digging = true;
            return;
        }

        if (cancel) {
            if (sameTarget(x, y, z)) {
                digging = false;
            }
            return;
        }

        // A finish without a matching start, or on another block, only ends the dig.
        if (!digging || !sameTarget(x, y, z) || creativeDig) {
            digging = false;
            return;
        }
        digging = false;

        double damage = maxDamage;
        // Zero means no damage was sampled and 1.0 or more means an instant break; neither gives a
        // timing to check.
        if (damage <= 0.0 || damage >= 1.0) {
            return;
        }

        // Ticks needed minus the first, at 50 ms each; damage 0.3 gives ceil(3.33) = 4, so (4 - 1)
        // * 50 = 150 ms.
        double predicted = (Math.ceil(1.0 / damage) - 1.0) * 50.0;
        double real = now - startAt;
        double diff = predicted - real;
        // The clamp applies to the balance from earlier breaks, before this diff is added.
        clamp();

        // A lead under slack decays the balance by 10%; a larger lead is added whole, e.g. 150 ms
        // predicted and 50 ms real adds 100.
        if (diff < setting("slackMs", 25.0)) {
            breakBalance *= 0.9;
        } else {
            breakBalance += diff;
        }

        if (breakBalance > setting("maxBalanceMs", 1000.0)) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0), Lang.t("A: blocco rotto in ", "A: block broken in ") + (long) real + Lang.t(" ms (minimo ", " ms (minimum ") + (long) predicted + Lang.t(" ms, anticipo accumulato ", " ms, accumulated lead ") + (long) breakBalance + " ms)");
            // The balance is emptied after a flag, so one burst of early breaks gives one flag.
            breakBalance = 0.0;
        }
    }

    public void onSwing() {
        swungThisTick = true;
    }

    public void onTickEnd() {
        // Flags at half weight when a dig packet arrived this tick but no swing did.
        if (isEnabled() && dugThisTick && !swungThisTick && !data.getContext().creative) {
            increaseBuffer(0.5, setting("maxBuffer", 2.0), Lang.t("E: scava senza muovere il braccio", "E: digs without swinging the arm"));
        }
        touchedThisTick = false;
        swungThisTick = false;
        dugThisTick = false;
    }

    public boolean isDigging() {
        return digging;
    }

    public int[] getTarget() {
        return new int[]{targetX, targetY, targetZ};
    }

    /**
     * Keeps the largest value since the last start, which onDig reset to zero.
     */
    public void sampleDamage(double damagePerTick) {
        if (damagePerTick > maxDamage) {
            maxDamage = damagePerTick;
        }
    }

    public void onBreak(int x, int y, int z, double distance, double range) {
        // Only the block currently targeted is checked for reach.
        if (!isEnabled() || !sameTarget(x, y, z)) {
            return;
        }

        double limit = range + setting("rangeSlack", 0.5);
        if (distance > limit) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0), Lang.t("D: blocco rotto a ", "D: block broken at ") + MathUtil.round(distance, 2) + Lang.t(" blocchi (max ", " blocks (max ") + MathUtil.round(range, 2) + ")");
        } else {
            decreaseBuffer(setting("reward", 0.1));
        }
    }

    private boolean sameTarget(int x, int y, int z) {
        return x == targetX && y == targetY && z == targetZ;
    }

    private void clamp() {
        // The bound is at least 1000 ms and grows with transaction ping.
        double limit = Math.max(1000.0, data.getTransactionPing());
        breakBalance = Math.max(-limit, Math.min(limit, breakBalance));
    }

    private static long key(int x, int y, int z) {
        // Packs x into 26 bits at bit 38, z into 26 bits at bit 12 and y into the low 12 bits;
        // masking keeps negative coordinates in their field.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
