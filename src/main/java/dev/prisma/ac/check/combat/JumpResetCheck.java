package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Jump reset: looks at the jump key around each knockback push. A press
 * on the exact push tick that lasts a single tick counts as robotic; too
 * many robotic attempts among the most recent ones raise the buffer.
 */
public final class JumpResetCheck extends Check {

    private static final int RING = 64;

    private final long[] tickOf = new long[RING];
    private final boolean[] jumpAt = new boolean[RING];
    private final boolean[] groundAt = new boolean[RING];
    /** True on client ticks where a teleport was confirmed. */
    private final boolean[] tpAt = new boolean[RING];
    private final long[] moveOf = new long[RING];
    private final long[] moveTick = new long[RING];
    private boolean jumpKey;
    private boolean inputSeen;
    private boolean ground = true;
    /** Push ticks waiting for the window after them to close. */
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private long lastQueued = Long.MIN_VALUE;
    /** Ultimo tick-client chiuso (TICK_END). */
    private long lastClosed = -1L;

    private final boolean[] recent = new boolean[64];
    private int recentPos;
    private int recentCount;

    /**
     * Hook di trace: riceve una riga per ogni spinta valutata.
     * Di default null.
     */
    public static volatile java.util.function.Consumer<String> testTrace;

    private int totalAttempts;
    private int totalRobotic;

    public JumpResetCheck(PlayerData data) {
        super(data, "Combat", "jumpreset");
        Arrays.fill(tickOf, -1L);
        Arrays.fill(moveOf, -1L);
    }

    /**
     * Maps a tick or move number to a slot in 0..63, negatives included: 130 goes to 2 and -1 goes
     * to 63. The full number is kept beside each slot so an entry left from 64 ticks earlier is
     * not read as current.
     */
    private static int slot(long n) {
        return Math.floorMod(n, RING);
    }

    public void onInput(boolean jump) {
        jumpKey = jump;
        inputSeen = true;
    }

    @Override
    public void onMovement(MovementUpdate update) {
        ground = update.isOnGround();
        long move = data.getMoveIndex();
        int s = slot(move);
        moveOf[s] = move;
        moveTick[s] = data.getClientTick();
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (signal.getType() != PacketSignal.Type.TICK_END) {
            return;
        }
        // TICK_END closes the previous client tick, so the key, ground and teleport state stored
        // here are those at the end of that tick.
        long closed = data.getClientTick() - 1;
        int s = slot(closed);
        tickOf[s] = closed;
        jumpAt[s] = jumpKey;
        groundAt[s] = ground;
        tpAt[s] = data.getTeleportConfirmTick() == closed;
        // valuta le spinte in coda la cui finestra e' ormai chiusa
        lastClosed = closed;
        long late = (long) setting("late", 2);
        // A push on tick k is judged only once tick k+late has closed. With late 2, a push on tick
        // 10 waits for tick 12 to close.
        while (!pending.isEmpty() && pending.peekFirst() + late <= closed) {
            evaluate(pending.pollFirst());
        }
    }

    /**
     * Push ticks: SET velocities above the minimum vertical and horizontal
     * size. The evaluation needs the keystrokes up to k+late, so pushes whose
     * window is still open are deferred to {@link #evaluate}.
     */
    public void onClosing(List<PendingVelocity> closing) {
        for (PendingVelocity p : closing) {
            if (p.kind != PendingVelocity.Kind.SET || p.isSuperseded()
                    || p.isFallback() || p.isEarly()
                    || p.y < setting("minY", 0.20)
                    || p.horizontal() < setting("minHorizontal", 0.20))
                continue;
            long move;
            // Move source in order of preference: exact match, then best fit within maxFitOffset,
            // then the start move. A push with none of these is skipped.
            if (p.getExactMove() >= 0) {
                move = p.getExactMove();
            } else if (p.getBestMove() >= 0 && p.getBestOffset() <= setting("maxFitOffset", 0.03)) {
                move = p.getBestMove();
            } else if (p.getStart() != null) {
                move = p.getStartMove();
            } else {
                continue;
            }
            int s = slot(move);
            // The slot may already hold a move 64 or more later, and then the push's tick can no
            // longer be found.
            if (moveOf[s] != move) {
                continue; // movimento non piu' nel buffer
            }
            long k = moveTick[s];
            // Only the last queued tick is compared, so several pushes on the same tick count as
            // one attempt.
            if (k == lastQueued) {
                continue; // stesso tick gia' accodato
            }
            lastQueued = k;
            // Subito se la finestra e' gia' chiusa, altrimenti accodata.
            if (k + (long) setting("late", 2) <= lastClosed) {
                evaluate(k);
            } else {
                pending.addLast(k);
                // At most 16 pushes wait; the oldest are dropped without being judged.
                while (pending.size() > 16)
                    pending.pollFirst();
            }
        }
    }

    /** Il tick e' presente nel buffer circolare. */
    private boolean known(long tick) {
        return tick >= 0 && tickOf[slot(tick)] == tick;
    }

    private boolean jump(long tick) {
        return jumpAt[slot(tick)];
    }

    private void evaluate(long k) {
        if (!isEnabled() || !inputSeen || !data.supportsTickEnd()
                || !data.isModernClient() || data.isBedrockClient()
                || data.isInVehicle() || data.canFlyLegitimately()) {
            return;
        }
        int early = (int) setting("early", 3);
        int late = (int) setting("late", 2);
        // A teleport confirmed inside the window makes it unusable.
        for (long w = k - early - 1; w <= k + late; w++) {
            if (known(w) && tpAt[slot(w)]) {
                return;
            }
        }
        int groundTicks = Math.max(1, (int) setting("minGroundTicks", 1));
        // Nearest press (key going down) to the push tick, within the window.
        long press = Long.MIN_VALUE;
        // Searches outward from k. At equal distance k-d is tried before k+d, so an earlier press
        // wins a tie.
        for (int d = 0; d <= Math.max(early, late) && press == Long.MIN_VALUE; d++) {
            for (long w : new long[] { k - d, k + d }) {
                // Both w and w-1 must be known to tell a new press from a key already held.
                if (w < k - early || w > k + late || !known(w) || !known(w - 1)) {
                    continue;
                }
                if (jump(w) && !jump(w - 1)) {
                    press = w;
                    break;
                }
            }
        }
        if (press == Long.MIN_VALUE) {
            return;
        }
        // Ground is required before whichever comes first. With minGroundTicks 1 and a press at
        // k-2, tick k-3 must be on the ground.
        long base = Math.min(press, k);
        // The ticks right before the press/push must be on the ground.
        for (long w = base - groundTicks; w < base; w++) {
            if (!known(w) || !groundAt[slot(w)]) {
                return;
            }
        }
        // Tick k+1 decides whether the press lasted a single tick.
        if (!known(k + 1)) {
            return;
        }
        boolean robot = press == k && !jump(k + 1);
        java.util.function.Consumer<String> sink = testTrace;
        if (sink != null) {
            StringBuilder keys = new StringBuilder();
            for (long w = k - early - 1; w <= k + late; w++) {
                keys.append(w == k ? "[" : "")
                        .append(known(w) ? (jump(w) ? 'J' : '-') : '?')
                        .append(known(w) ? (groundAt[slot(w)] ? 'g' : 'a') : '?')
                        .append(w == k ? "]" : "").append(' ');
            }
            sink.accept((robot ? "ROBOT " : Lang.t("umano ", "human ")) + "k=" + k
                    + " press=" + (press - k) + " " + keys);
        }
        totalAttempts++;
        if (robot) {
            totalRobotic++;
        }
        // Ring of the last 64 outcomes; recentCount stops growing at 64.
        recent[recentPos] = robot;
        recentPos = (recentPos + 1) % recent.length;
        recentCount = Math.min(recentCount + 1, recent.length);
        // Window kept within 4..64.
        int window = Math.max(4, Math.min(recent.length, (int) setting("window", 14)));
        if (recentCount < window) {
            return;
        }
        int robots = 0;
        for (int i = 1; i <= window; i++) {
            if (recent[Math.floorMod(recentPos - i, recent.length)]) {
                robots++;
            }
        }
        if (robots >= (int) setting("minRobotic", 13)) {
            // After a flag a whole new window of attempts is needed before the next one.
            recentCount = 0;
            increaseBuffer(1,
                    setting("maxBuffer", 0.5),
                    Lang.t("salto premuto nel tick esatto del knockback",
                            "jump pressed on the exact knockback tick")
                    + Lang.t(" e per un tick solo in ", " and for one tick only in ")
                    + robots + Lang.t(" degli ultimi ", " of the last ")
                    + window + Lang.t(" tentativi (jump reset automatico)",
                            " attempts (automatic jump reset)"));
        } else if (!robot) {
            // The reward is spread over the window. The defaults give 0.5/14, about 0.036 per
            // human attempt.
            decreaseBuffer(setting("reward", 0.5) / window);
        }
    }

    /** Tentativi valutati e tentativi robotici. */
    public int[] getStats() {
        return new int[] { totalAttempts, totalRobotic };
    }
}
