package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * AutoWeapon — cambi d'arma automatici.
 *
 * <p><b>A</b> — passaggio all'ascia dopo uno scudo visto: reazione in tick sempre entro 1 tick o sempre
 * uguale.
 *
 * <p><b>B</b> — ritorno allo slot precedente al tick dopo il colpo.
 *
 * <p><b>C</b> — cambio slot dopo il colpo nello stesso tick.
 */
public final class AutoWeaponCheck extends Check {

    /** Scudo mostrato: marcatore inviato e momento. */
    private static final class Attempt {
        final int marker;
        final long shownMs;
        /** Tick in cui il marcatore risulta confermato; -1 = non ancora. */
        long seenWindow = -1;
        Attempt(int marker, long shownMs) { this.marker = marker; this.shownMs = shownMs; }
    }

    private final Map<Integer, Attempt> attempts = new HashMap<>();

    /* ---------- misura A ---------- */
    /** Entit&agrave; col cui scudo &egrave; stato fatto il passaggio all'ascia, in attesa del colpo. */
    private int switchTarget = Integer.MIN_VALUE;
    private int switchDelay;
    private int switchFrom = -1;
    private long switchWindow;

    /** Slot di prima del passaggio all'ascia, atteso dopo il colpo. */
    private int returnTo = -1;
    private long hitWindow;

    /** Ultime reazioni scudo-ascia, in tick. */
    private final int[] reactions = new int[32];
    private int reactionCount;
    private int reactionNext;

    /* ---------- misura B ---------- */
    /** Ultime distanze colpo-ritorno, in tick. */
    private final int[] returns = new int[32];
    private int returnCount;
    private int returnNext;

    /** Tick contati dai tick-end. */
    private long window;
    /** Slot corrente visto dai pacchetti; -1 = non ancora. */
    private int slot = -1;

    /* ---------- misura C ---------- */
    private boolean hitThisTick;
    private boolean flaggedThisTick;
    private double score;

    /** Se impostato riceve ogni campione come {tipo, tick}. */
    public static volatile Consumer<int[]> testSamples;

    public AutoWeaponCheck(PlayerData data) {
        super(data, "Combat", "autoweapon");
    }

    /* ---------- scudi ---------- */

    public synchronized void onShieldShown(final int entityId, final int marker) {
        // Marker 0 means no marker, so nothing could be timed.
        if (marker == 0 || !judgeAttempts()) return;
        /* serve un'ascia nella hotbar e non gi&agrave; in mano */
        final int current = currentSlot();
        final int axes = data.getContext().hotbarAxes;
        // hotbarAxes is a bitmask with bit n set when hotbar slot n holds an axe. See isAxe.
        if (current < 0 || axes == 0 || isAxe(axes, current)) return;

        final double[] at = data.getEntityView().displayCenter(entityId);
        // Distance is horizontal only, x and z, default 6 blocks.
        if (at == null || Math.hypot(at[0] - data.getLastX(), at[2] - data.getLastZ())
                > setting("maxDistance", 6.0)) return;

        // At 8 pending shields all are dropped, not just the oldest. Entries are keyed by entity,
        // so one per entity.
        if (attempts.size() >= 8) attempts.clear();
        attempts.put(entityId, new Attempt(marker, Clock.millis()));
    }

    public synchronized void onShieldLowered(final int entityId) {
        attempts.remove(entityId);
    }

    /* ---------- pacchetti ---------- */

    @Override
    public synchronized void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case ATTACK -> onAttack(signal.getValue());
            case SLOT_CHANGE -> onSlot(signal.getValue());
            case TICK_END -> endTick();
            default -> { }
        }
    }

    private void onAttack(final int target) {
        // Hits on the player's own entity id or on crystals do not count for C.
        if (target != data.getEntityId() && !data.getAutoCrystalCheck().isCrystal(target)) {
            hitThisTick = true;
        }
        // An A sample is taken only when the hit lands on the same shield entity within hitTicks
        // tick-ends of the switch.
        if (target == switchTarget && window - switchWindow <= (long) setting("hitTicks", 10.0)) {
            sample(0, switchDelay);
            switchTarget = Integer.MIN_VALUE;
            /* dopo il colpo si attende il ritorno allo slot di prima */
            returnTo = switchFrom;
            hitWindow = window;
        }
    }

    private void onSlot(final int newSlot) {
        final int previous = currentSlot();
        /* misura C: cambio slot dopo un colpo nello stesso tick */
        if (hitThisTick && !flaggedThisTick && judgeTick()) {
            flaggedThisTick = true;
            hard(Lang.t("C: cambio slot dopo il colpo nello stesso tick (arma solo per il colpo)",
                    "C: slot change after the hit in the same tick (weapon only for the hit)"));
        }

        // Only the first slot change after the hit is judged. Any other slot ends the wait.
        if (returnTo >= 0) {
            if (newSlot == returnTo) {
                // Capped at 1000 so the long delta fits an int.
                sample(1, (int) Math.min(1000, window - hitWindow));
                returnTo = -1;
            } else {
                returnTo = -1;
            }
        }

        /* misura A: passaggio all'ascia con scudi in attesa, si prende il pi&ugrave; recente */
        final int axes = data.getContext().hotbarAxes;
        // Only a change from a non-axe slot to an axe counts.
        if (!attempts.isEmpty() && isAxe(axes, newSlot) && !isAxe(axes, previous)) {
            Attempt best = null;
            int bestId = Integer.MIN_VALUE;
            for (Map.Entry<Integer, Attempt> e : attempts.entrySet()) {
                // The most recently shown shield wins. The others are discarded with the clear
                // below.
                if (best == null || e.getValue().shownMs > best.shownMs) {
                    best = e.getValue();
                    bestId = e.getKey();
                }
            }
            attempts.clear();

            // The ack is checked here too, because endTick may not have marked it yet in this
            // tick.
            if (best.seenWindow < 0 && data.getTransactions().markerAckTime(best.marker) > 0) {
                best.seenWindow = window;
            }
            if (best.seenWindow < 0) {
                // -1 never counts as fast and always breaks the "all equal" run.
                sample(0, -1);   /* ascia prima che lo scudo fosse visto */
            } else {
                switchTarget = bestId;
                // 0 means the axe came in the same tick the shield was confirmed.
                switchDelay = (int) Math.min(1000, window - best.seenWindow);
                switchFrom = previous;
                switchWindow = window;
            }
        }

        slot = newSlot;
    }

    private void endTick() {
        if (hitThisTick && !flaggedThisTick && judgeTick()) ok();
        hitThisTick = false;
        flaggedThisTick = false;

        /* segna gli scudi confermati in questo tick e scarta quelli scaduti */
        if (!attempts.isEmpty()) {
            final long now = Clock.millis();
            final Iterator<Attempt> it = attempts.values().iterator();
            while (it.hasNext()) {
                Attempt a = it.next();
                if (a.seenWindow < 0 && data.getTransactions().markerAckTime(a.marker) > 0) {
                    a.seenWindow = window;
                }
                // Attempts older than attemptMs (default 3 s) are dropped even if never confirmed.
                if (now - a.shownMs > (long) setting("attemptMs", 3000.0)) it.remove();
            }
        }
        // The wait for the return ends after 40 ticks.
        if (returnTo >= 0 && window - hitWindow > 40) returnTo = -1;
        // The counter advances after this tick's checks, so samples taken during the tick use its
        // current value.
        window++;
    }

    /* ---------- punteggio ---------- */

    /** Registra un campione: {@code kind} 0 = reazione scudo-ascia, 1 = ritorno dopo il colpo. */
    private void sample(final int kind, final int ticks) {
        final Consumer<int[]> sink = testSamples;
        if (sink != null) sink.accept(new int[] {kind, ticks});

        // n is clamped to 3–32, default 10.
        final int n = Math.max(3, Math.min(reactions.length, (int) setting("window", 10.0)));
        if (kind == 0) {
            reactions[reactionNext] = ticks;
            reactionNext = (reactionNext + 1) % reactions.length;
            reactionCount = Math.min(reactions.length, reactionCount + 1);

            /* reazioni entro maxReactionTicks fra le ultime n */
            final int minRobotic = (int) setting("minRobotic", 7.0);
            int fast = 0;
            if (reactionCount >= n) {
                for (int i = 1; i <= n; i++) {
                    // i = 1 is the newest entry. For example, with reactionNext 0 it reads index
                    // 31.
                    int d = reactions[(reactionNext - i + reactions.length) % reactions.length];
                    if (d >= 0 && d <= (int) setting("maxReactionTicks", 1.0)) fast++;
                }
            }

            /* le ultime sameN reazioni tutte uguali */
            final int sameN = Math.max(n, Math.min(reactions.length, (int) setting("sameWindow", 20.0)));
            boolean same = reactionCount >= sameN;
            int first = reactions[(reactionNext - 1 + reactions.length) % reactions.length];
            for (int i = 1; same && i <= sameN; i++) {
                int d = reactions[(reactionNext - i + reactions.length) % reactions.length];
                if (d < 0 || d != first) same = false;
            }

            if (fast >= minRobotic || same) {
                increaseBuffer(1.0, 0.5, fast >= minRobotic
                        ? Lang.t("A: ascia entro 1 tick dallo scudo visto in " + fast + " su " + n,
                        "A: axe within 1 tick of the shield seen in " + fast + " of " + n)
                        : Lang.t("A: ascia sempre " + first + " tick dopo lo scudo visto (" + sameN + " volte)",
                        "A: axe always " + first + " ticks after the shield was seen (" + sameN + " times)"));
                // After a flag, both tests need a full window of new samples.
                reactionCount = 0;
            }
        } else {
            returns[returnNext] = ticks;
            // This ring wraps at n, not at the array length, so only indices below n are read.
            returnNext = (returnNext + 1) % n;
            returnCount = Math.min(n, returnCount + 1);
            if (returnCount < n) return;
            int robotic = 0;
            // Counts returns exactly one tick after the hit. With defaults, all 10 of 10 must be
            // 1.
            for (int i = 0; i < n; i++) if (returns[i] == 1) robotic++;
            if (robotic >= (int) setting("returnMinRobotic", 10.0)) {
                increaseBuffer(1.0, 0.5, Lang.t("B: slot di prima rimesso al tick dopo il colpo, "
                        + robotic + " su " + n, "B: previous slot back in the tick after the hit, "
                        + robotic + " of " + n));
                returnCount = 0;
            }
        }
    }

    /** Le misure A e B valgono solo in combattimento e non per i client Bedrock. */
    private boolean judgeAttempts() {
        return isEnabled() && !data.isBedrockClient() && data.isInCombat((long) setting("combatMs", 3000.0));
    }

    /** La misura C vale solo con tick-end e protocolli 769-774. */
    private boolean judgeTick() {
        final int protocol = data.getClientProtocol();
        return isEnabled() && !data.isBedrockClient() && data.supportsTickEnd()
                && protocol >= 769 && protocol <= 774
                && setting("tickOrder", 1.0) >= 0.5;
    }

    private void hard(String info) {
        score += 1;
        data.debug("&7autoweapon: " + info);
        // Each C hit adds 1 and the default limit is 1, so a second hit flags. At the default
        // reward of 0.02, 50 clean hit ticks remove one point.
        if (score > setting("maxBuffer", 1.0)) {
            score = 0;
            fail(info);
        }
    }

    private void ok() {
        score = Math.max(0.0, score - setting("reward", 0.02));
    }

    private static boolean isAxe(final int axes, final int hotbarSlot) {
        return hotbarSlot >= 0 && hotbarSlot < 9 && (axes & (1 << hotbarSlot)) != 0;
    }

    private int currentSlot() {
        // Falls back to the tick tape until the first SLOT_CHANGE is seen.
        return slot >= 0 ? slot : data.getTickTape().currentSlot();
    }
}
