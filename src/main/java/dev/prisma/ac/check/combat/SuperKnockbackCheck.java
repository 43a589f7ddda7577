package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

/**
 * Flags one client per tick on three signals. A: two sprint commands with no movement between
 * them. B: a sprint command followed by a hit before the next movement. C: over a window of sprint
 * resets, too many follow the exact robotic timing.
 */
public final class SuperKnockbackCheck extends Check {

    /**
     * Sentinel meaning "no tick". Each tick difference that involves it is guarded by a != NONE
     * check first.
     */
    private static final long NONE = -2305843009213693952L;

    /**
     * ultimo tick di un colpo con il client in sprint.
     */
    private long lastSprintHit = NONE;
    private int sprintsSinceBoundary;
    /**
     * Caps A and B together at one buffer increase per tick. onTickEnd clears it.
     */
    private boolean flaggedThisTick;

    /* stato del tasto sprint e dell'avanzamento letto dall'input del client */
    private boolean sprintKey;
    private boolean sprintKeyKnown;
    private boolean forwardHeld;

    /**
     * calo del tasto sprint in attesa di un colpo e tentativo di reset aperto.
     */
    private long lastAttackTick = NONE;
    private long pendingDrop = NONE;
    /**
     * At most one attempt is open at a time. New drops are ignored until it is resolved or times
     * out.
     */
    private Attempt open;

    /* contatori della parte C */
    private double bufferC;
    private int attemptsC, roboticC;
    private int totalAttempts, totalRobotic;

    /**
     * One sprint reset. Hit is the sprint hit, drop is the sprint-key release, stop and start are
     * the sprint commands that follow. Broken means forward was released in between.
     */
    private static final class Attempt {
        final long hit;
        final long drop;
        long stop = NONE;
        long start = NONE;
        boolean broken;

        Attempt(long hit, long drop) {
            this.hit = hit;
            this.drop = drop;
        }
    }

    public SuperKnockbackCheck(PlayerData data) {
        super(data, "Combat", "superknockback");
    }

    private boolean judgeable() {
        return data.supportsTickEnd() && data.isModernClient() && !data.isBedrockClient()
                && !data.isInVehicle();
    }

    /**
     * Input movimento: senza avanzamento il tentativo aperto non vale più.
     */
    public void onInput(float forward, boolean sprint) {
        long w = data.getClientTick();
        final boolean fwd = forward > 0f;
        // Releasing forward at any point spoils the open attempt. It is still closed later, but
        // resolve skips it.
        if (open != null && !fwd) {
            open.broken = true;
        }
        forwardHeld = fwd;
        /* calo del tasto sprint con avanzamento premuto */
        if (sprintKeyKnown && sprintKey && !sprint && fwd) {
            onSprintKeyDrop(w);
        }
        sprintKey = sprint;
        sprintKeyKnown = true;
    }

    private void onSprintKeyDrop(long w) {
        if (open != null) {
            return;
        }
        // Drop shortly after a sprint hit opens the attempt at once. With lateDrop 2, a hit on
        // tick 100 and a drop on tick 102 opens one.
        if (lastSprintHit != NONE && w - lastSprintHit >= 0
                && w - lastSprintHit <= (long) setting("lateDrop", 2.0)) {
            open = new Attempt(lastSprintHit, w);
        } else {
            // Otherwise the drop waits for a sprint hit within earlyDrop ticks.
            pendingDrop = w;
        }
    }

    @Override
    public void onPacketSignal(PacketSignal s) {
        switch (s.getType()) {
            case SPRINT_STATE -> onSprintCommand(s.getValue() == 1);
            case ATTACK -> onAttackPacket();
            case MOVE -> sprintsSinceBoundary = 0;
            case TICK_END -> onTickEnd();
            default -> {
            }
        }
    }

    private void onSprintCommand(boolean start) {
        long w = data.getClientTick();

        /* A: due comandi di sprint senza un movimento in mezzo */
        if (judgeable() && isEnabled()) {
            // MOVE clears this counter, so it counts sprint commands since the last movement.
            sprintsSinceBoundary++;
            if (sprintsSinceBoundary >= 2 && !flaggedThisTick) {
                flaggedThisTick = true;
                increaseBuffer(1.0, setting("maxBuffer", 2.0),
                        "A: " + sprintsSinceBoundary
                                + Lang.t(" comandi di sprint senza un movimento in mezzo (il vanilla ne manda uno per tick)",
                                " sprint commands without a movement in between (vanilla sends one per tick)"));
            }
        }

        /* C: nel tentativo aperto registra il primo stop dello sprint e lo start
         * successivo, che chiude il tentativo */
        if (open != null) {
            // Only the first stop is kept. A start counts only after a stop, and that start closes
            // the attempt.
            if (!start && open.stop == NONE) {
                open.stop = w;
            } else if (start && open.stop != NONE && open.start == NONE) {
                open.start = w;
                resolve(open);
                open = null;
            }
        }
    }

    private void onAttackPacket() {
        long w = data.getClientTick();

        /* B: comando di sprint arrivato prima del colpo senza un movimento in mezzo */
        if (judgeable() && isEnabled() && sprintsSinceBoundary >= 1 && !flaggedThisTick) {
            flaggedThisTick = true;
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    Lang.t("B: comando di sprint prima del colpo nello stesso tick (SuperKnockback a pacchetti)",
                            "B: sprint command before the hit in the same tick (packet SuperKnockback)"));
        }

        if (w == lastAttackTick) {
            return; // un solo colpo per tick
        }
        lastAttackTick = w;
        if (!data.getContext().packetSprinting) {
            return; // colpo senza sprint: nessun tentativo
        }

        lastSprintHit = w;
        /* calo del tasto sprint poco prima del colpo: apre un tentativo */
        if (open == null && pendingDrop != NONE && forwardHeld
                && w - pendingDrop <= (long) setting("earlyDrop", 3.0)) {
            open = new Attempt(w, pendingDrop);
        }
        pendingDrop = NONE;
    }

    private void onTickEnd() {
        long closed = data.getClientTick() - 1;

        /* fine tick: il buffer decade se in questo tick non c'è stato un flag */
        if (!flaggedThisTick && judgeable()) {
            decreaseBuffer(setting("decay", 0.001));
        }
        sprintsSinceBoundary = 0;
        flaggedThisTick = false;

        // A pending drop expires once no hit can reach it within earlyDrop.
        if (pendingDrop != NONE && closed - pendingDrop > (long) setting("earlyDrop", 3.0)) {
            pendingDrop = NONE;
        }
        /* tentativo rimasto aperto troppo a lungo: si chiude così com'è */
        if (open != null && closed - open.hit >= (long) setting("maxResetTicks", 10.0)) {
            resolve(open);
            open = null;
        }
    }

    private void resolve(Attempt a) {
        if (a.broken || !judgeable() || !isEnabled()) {
            return;
        }

        /* signature robotica: calo nello stesso tick del colpo, stop lì, start dopo
         * 1-2 tick */
        boolean robotic = a.drop == a.hit && a.stop == a.hit
                && a.start != NONE && a.start - a.hit >= 1 && a.start - a.hit <= 2;

        totalAttempts++;
        attemptsC++;
        if (robotic) {
            totalRobotic++;
            roboticC++;
        }

        // The window is at least 4 attempts. With the defaults (20 and minRoboticC 20), all 20
        // must be robotic.
        int window = Math.max(4, (int) setting("windowC", 20.0));
        if (attemptsC < window) {
            return;
        }
        int robots = roboticC;
        // Counters reset per window. The totals are kept for getStats.
        attemptsC = 0;
        roboticC = 0;

        if (robots >= (int) setting("minRoboticC", 20.0)) {
            bufferC++;
            // With maxBufferC 1.5, two flagged windows in a row fail, unless a clean window in
            // between subtracts rewardC.
            if (bufferC > setting("maxBufferC", 1.5)) {
                bufferC = 0;
                fail(Lang.t("C: sprint tolto nel tick esatto del colpo e rimesso dopo 1-2 tick in ",
                        "C: sprint dropped on the exact tick of the hit and restored after 1-2 ticks in ") + robots
                        + Lang.t(" reset su ", " resets out of ") + window
                        + Lang.t(" (SprintTap automatico)", " (automatic SprintTap)"));
            }
        } else {
            bufferC = Math.max(0.0, bufferC - setting("rewardC", 0.5));
        }
    }

    /* [tentativi, reset automatici] */
    public int[] getStats() {
        // A new array on each call.
        return new int[]{totalAttempts, totalRobotic};
    }
}
