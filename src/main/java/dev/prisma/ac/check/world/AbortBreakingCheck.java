package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * AbortBreakingCheck — flags a dig that is held through without the packets a client sends when it
 * stops digging.
 *
 * A dig is only judged once it is confirmed: the hand swung on each of the first ticks after the START.
 *  A) A confirmed dig that paused (no swings, with the player turning meanwhile) and then finished on
 *     its block without an ABORT nor a new START in between.
 *  B) An entity hit while a confirmed dig was still open, without an ABORT.
 *
 * Creative, Bedrock and legacy combat clients are not judged.
 */
public final class AbortBreakingCheck extends Check {

    // An open dig: set on START_DIGGING, closed by ABORT, FINISHED, or a failed confirmation.
    private boolean open;
    private int digX, digY, digZ;
    private long startTick;

    // The dig counts only after a swing on each of the CONFIRM_TICKS ticks following the START.
    private boolean confirmed;
    private int confirmSwings;
    private static final int CONFIRM_TICKS = 3;

    // Set when a teleport, a vehicle or a slot change explains the dig; vetoes verdict A.
    private boolean excused;

    // Whether a swing arrived during the current tick.
    private boolean swingThisTick;

    // Current run of ticks without a swing, and the rotations received during it.
    private int gapTicks, gapTurns;

    // The longest qualifying pause of the open dig, and its rotations.
    private int pauseTicks, pauseTurns;

    // Client tick of an entity hit to judge at that tick's end.
    private long hitTick = Long.MIN_VALUE;

    // Last known creative state; a change closes any open dig.
    private boolean lastCreative;
    private long modeChangedAt;
    // STARTs are ignored for this long (plus ping) after a game-mode change.
    private static final long MODE_GRACE_MS = 300L;

    public AbortBreakingCheck(PlayerData data) {
        super(data, "World", "abortbreaking");
    }

    /**
     * A verdict counts only when the check is enabled and tick-end signals are supported, and the
     * client is neither Bedrock, legacy combat nor in creative.
     */
    private boolean judged() {
        return isEnabled() && data.supportsTickEnd()
                && !data.isBedrockClient() && !data.isLegacyCombatClient()
                && !data.getContext().creative;
    }

    /* Tracks game-mode changes: a switch clears any open dig and pending hit. */
    private boolean syncMode() {
        boolean creative = data.getContext().creative;
        if (creative != lastCreative) {
            lastCreative = creative;
            // This time opens the START grace window. With a transaction ping of 80 ms, STARTs are
            // ignored for 380 ms after the switch. A negative ping counts as 0.
            modeChangedAt = Clock.millis();
            open = false;
            hitTick = Long.MIN_VALUE;
        }
        return creative;
    }

    public void onDig(String action, int x, int y, int z) {
        long tick = data.getClientTick();
        boolean creative = syncMode();
        switch (action) {
            case "START_DIGGING":
                // Not in creative, and not within the grace window after a game-mode change.
                boolean ready = !creative
                        && Clock.millis() - modeChangedAt >= Math.max(0, data.getTransactionPing()) + MODE_GRACE_MS;
                if (ready) {
                    open = true;
                    digX = x; digY = y; digZ = z;
                    startTick = tick;
                    confirmed = false;
                    confirmSwings = 0;
                    // The excuse is taken at START, and can be set later by a slot change or by a
                    // teleport or vehicle during a swing gap.
                    excused = data.recentlyTeleported() || data.isInVehicle();
                    gapTicks = 0; gapTurns = 0;
                    pauseTicks = 0; pauseTurns = 0;
                } else {
                    // A refused START also closes a dig already open, so that dig can no longer
                    // finish as judged.
                    open = false;
                    return;
                }
                break;
            case "CANCELLED_DIGGING":
                open = false;                 // ABORT: the dig was let go
                // Clearing the pending hit keeps it from being judged if a new START reopens a dig
                // in the same tick.
                hitTick = Long.MIN_VALUE;
                break;
            case "FINISHED_DIGGING":
                // Only a confirmed dig finishing on its own block is judged.
                if (open && confirmed && x == digX && y == digY && z == digZ) judgeResume();
                // Any FINISHED closes the dig, even one on another block.
                open = false;
                break;
        }
    }

    /* Verdict A: a pause was recorded and the dig still finished without an ABORT or a new START.
       A dig that never paused lowers the buffer instead. */
    private void judgeResume() {
        // A teleport at finish time vetoes the verdict too, even if none happened during the dig.
        if (!judged() || excused || data.recentlyTeleported()) return;
        if (pauseTicks == 0) {
            decreaseBuffer(setting("reward", 0.05));
            return;
        }
        increaseBuffer(1.0, setting("maxBuffer", 1.0),
                Lang.t("A: scavo ripreso dopo ", "A: dig resumed after ") + pauseTicks
                + Lang.t(" tick di pausa (", " ticks of pause (") + pauseTurns
                + Lang.t(" rotazioni) e finito senza ABORT ne' un nuovo START",
                " rotations) and finished without ABORT or a new START"));
    }

    public void onSwing() { swingThisTick = true; }

    /* A hit during a confirmed dig is judged at the end of its tick; a hit before confirmation closes the dig. */
    public void onEntityAttack() {
        syncMode();
        // A hit before confirmation closes the dig, so that dig can never become confirmed.
        if (open && confirmed) hitTick = data.getClientTick();
        else open = false;
    }

    public void onSlotChange() { if (open) excused = true; }

    /* Counts rotations received during a swing gap of a confirmed dig. */
    @Override
    public void onRotation(RotationUpdate update) {
        // A rotation counts only once a gap is running and no swing came this tick. The first tick
        // of a gap adds no turns, because gapTicks grows only at tick end.
        if (open && confirmed && gapTicks > 0 && !swingThisTick) {
            gapTurns++;
        }
    }

    public void onTickEnd(long tick) {
        // The swing flag is read and cleared first, so each tick judges only its own swing.
        boolean swung = swingThisTick;
        swingThisTick = false;
        syncMode();

        // The hit is judged only if the dig is still open at tick end, so an ABORT in the same
        // tick cancels it.
        if (open && hitTick == tick) {
            hitTick = Long.MIN_VALUE;
            judgeHit();
        }
        if (!open) return;

        if (!confirmed) {
            // Each tick after the START must carry a swing, without skipping one.
            if (tick <= startTick) return;
            // A START at tick 100 needs swings on ticks 101, 102 and 103. A missing swing on 102
            // closes the dig.
            if (swung && tick == startTick + 1 + confirmSwings) {
                confirmSwings++;
                confirmed = confirmSwings >= CONFIRM_TICKS;
            } else {
                open = false;
            }
            return;
        }
        if (swung) {
            // A swing ends the gap; keep it as the pause if it is long enough, turned enough and the longest.
            if (gapTicks > 0 && gapTicks >= (int) setting("minGap", 12.0)
                    && gapTurns >= (int) setting("minTurns", 2.0)
                    && gapTicks > pauseTicks) {
                pauseTicks = gapTicks;
                pauseTurns = gapTurns;
            }
            gapTicks = 0; gapTurns = 0;
        } else {
            gapTicks++;
            if (data.recentlyTeleported() || data.isInVehicle()) excused = true;
        }
    }

    private void judgeHit() {
        if (!judged()) return;
        // An accepted spear stab explains the hit.
        MovementContext c = data.getContext();
        if (PlayerData.acceptStab(c.heldSpear, c.spearSeenAt, Clock.millis(), false)) return;
        increaseBuffer(1.0, setting("maxBuffer", 1.0),
                Lang.t("B: colpo a un'entita' con lo scavo aperto (", "B: hit an entity with a dig open (")
                        + (data.getClientTick() - startTick) + Lang.t(" tick), senza ABORT", " ticks), without ABORT"));
    }
}
