/*
 * Flags automated respawn anchor use by judging each charge or explosion click in two stages.
 * onAnchorClick checks the cursor, the sequence number and the tick-order conditions already
 * visible on the use stamp, reports each one, and queues the click. tickMain later hands every
 * click whose stamp has closed to judgeClosed, which reports late conditions, runs the ray test
 * against the anchor and follows charge-to-explosion cycles per anchor. Hard conditions feed
 * hardScore, aim misses feed aimScore, robotic cycles feed macroStreak, and each of the three
 * fails on its own threshold. onOwnAnchorPlaced and clicks fill the known-anchor map that
 * cursorProblem consults.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TickTape;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AutoAnchorCheck extends Check {

    /**
     * Click kinds: onAnchorClick returns false at once for any kind other than CHARGE or EXPLODE,
     * and name() falls back to "click" for the rest.
     */
    public static final int OTHER = 0;
    public static final int CHARGE = 2;
    public static final int EXPLODE = 3;

    /**
     * A click on an anchor, kept until its use stamp is closed and can be judged.
     */
    private static final class Click {
        final TickTape.UseStamp stamp;
        final int kind;
        /**
         * Packed by key(); the same value indexes both the known map and the cycles map.
         */
        final long anchorKey;
        final long createdAt;
        /**
         * These flags record conditions already reported on arrival, so judgeClosed does not count
         * them a second time once the stamp closes.
         */
        boolean flaggedSwap;
        boolean flaggedPong;
        boolean flaggedItem;

        Click(TickTape.UseStamp stamp, int kind, long anchorKey, long createdAt) {
            this.stamp = stamp;
            this.kind = kind;
            this.anchorKey = anchorKey;
            this.createdAt = createdAt;
        }
    }

    /** Last charge click kept for the charge to detonation cycle. */
    private static final class Cycle {
        /**
         * MIN_VALUE means no charge has been recorded, and an explosion then ends the cycle check
         * early.
         */
        long lastChargeWindow = Long.MIN_VALUE;
        boolean lastChargeSwap;
        /**
         * Refreshed on each judged charge; tickMain drops the cycle once this is more than 10
         * seconds old.
         */
        long touchedAt;
    }

    private final List<Click> clicks = new ArrayList<>(4);
    /**
     * Anchor key to the time its age is counted from; knownAnchor treats an entry as known only
     * once that age exceeds the ping plus 300 ms.
     */
    private final Map<Long, Long> known = new HashMap<>();
    private final Map<Long, Cycle> cycles = new HashMap<>();
    /**
     * Counts consecutive robotic cycles across all anchors; any explosion judged not robotic
     * resets it to zero.
     */
    private int macroStreak;

    /** Buffers for the hard conditions and for the aim test; both decay on clean clicks. */
    private double hardScore;
    private double aimScore;

    public AutoAnchorCheck(PlayerData data) {
        super(data, "Combat", "autoanchor");
    }

    /**
     * Called on a use click on a respawn anchor. The tick-order conditions only run
     * when the client supports them. Returns true if the click must be cancelled.
     */
    public boolean onAnchorClick(TickTape.UseStamp stamp, int kind, int ax, int ay, int az) {
        // Rejected clicks are not queued, so they also get no ray test and no cycle tracking.
        if (kind != CHARGE && kind != EXPLODE) return false;
        if (stamp == null || !stamp.isModern() || !judgeAck()) return false;

        // Evaluated once so that every tick-order condition below uses the same gate; the cursor
        // and sequence checks run whatever it returns.
        boolean tick = judgeTick();
        boolean bad = false;
        String cursor = cursorProblem(stamp);
        if (cursor != null) {
            hard("B: " + name(kind) + Lang.t(" con ", " with ") + cursor);
            bad = true;
        }
        if (stamp.isSequenceZero()) {
            hard("B: " + name(kind)
                    + Lang.t(" con numero di sequenza 0 (il client parte da 1)", " with sequence number 0 (the client starts from 1)"));
            bad = true;
        }
        Click click = new Click(stamp, kind, key(ax, ay, az), Clock.millis());
        // putIfAbsent keeps the first click time, so repeated clicks do not restart the age that
        // knownAnchor measures.
        known.putIfAbsent(click.anchorKey, click.createdAt);

        if (tick) {
            if (stamp.isOffWithoutMain()) {
                hard("B: " + name(kind)
                        + Lang.t(" con la mano sinistra senza il click della principale subito prima", " with the offhand without a main hand click right before"));
                bad = true;
            }
            if (stamp.isDifferentHit()) {
                hard(Lang.t("B: due punti cliccati diversi nello stesso tick (il mirino e' uno per tick)",
                        "B: two different clicked points in the same tick (there is one crosshair per tick)"));
                bad = true;
            }
            if (stamp.isSandwich()) {
                hard(Lang.t("A: uso, cambio slot e ", "A: use, slot change and ") + name(kind)
                        + Lang.t(" nello stesso tick (swap silenzioso)", " in the same tick (silent swap)"));
                bad = true;
            }
            // Teleports and vehicles are exempt.
            if (stamp.isAfterMove() && !stamp.isTeleportBefore() && !data.recentlyTeleported() && !data.isInVehicle()) {
                hard("C: " + name(kind) + Lang.t(" dopo il pacchetto di movimento (aura post)", " after the movement packet (aura post)"));
                bad = true;
            }

            // Flagged now if already visible; otherwise rechecked once the stamp is closed.
            if (swapAfter(stamp)) {
                click.flaggedSwap = true;
                hard(Lang.t("A: cambio slot dopo ", "A: slot change after ") + name(kind)
                        + Lang.t(" nello stesso tick (swap silenzioso", " in the same tick (silent swap")
                        + (stamp.isSwapBack() ? Lang.t(" e ritorno", " and back") : "") + ")");
                bad = true;
            }
            if (stamp.isInventoryAfter()) {
                click.flaggedItem = true;
                hard(Lang.t("A: oggetti spostati (menu, F o Q) dopo ", "A: items moved (menu, F or Q) after ")
                        + name(kind) + Lang.t(" nello stesso tick", " in the same tick"));
                bad = true;
            }
            if (stamp.isPongAfter()) {
                click.flaggedPong = true;
                hard("C: " + name(kind)
                        + Lang.t(" fuori dal tick (un PONG e' arrivato dopo il click)", " outside the tick (a PONG arrived after the click)"));
                bad = true;
            }

        }
        // Queued even when the tick gate is off; judgeClosed still runs only if judgeTick holds
        // when tickMain sees the closed stamp.
        clicks.add(click);
        // Cancel only when the "cancel" setting is on.
        return bad && setting("cancel", 1.0) >= 0.5;
    }

    /** Marks an anchor placed by the player as known. */
    public void onOwnAnchorPlaced(int x, int y, int z) {
        // Once there are more than 256 entries the whole map is cleared, which also forgets
        // first-click times.
        if (known.size() > 256) known.clear();
        // Backdated by 60 seconds so an own placement counts as known at once unless the ping
        // exceeds 59.7 seconds.
        known.put(key(x, y, z), Clock.millis() - 60000L);
    }

    private boolean knownAnchor(int x, int y, int z) {
        Long since = known.get(key(x, y, z));
        // Example: with a ping of 100 ms, an entry counts as known once more than 400 ms have
        // passed since its stored time.
        return since != null
                && Clock.millis() - since > Math.max(0, data.getTransactionPing()) + 300L;
    }

    /** Judges the clicks whose stamps have been closed and expires old state. */
    public void tickMain() {
        long now = Clock.millis();
        if (!clicks.isEmpty()) {
            Iterator<Click> it = clicks.iterator();
            while (it.hasNext()) {
                Click c = it.next();
                if (!c.stamp.isClosed()) {
                    // Never judge an incomplete stamp; drop it after two seconds so the
                    // click queue cannot grow forever.
                    if (now - c.createdAt > 2000L) it.remove();
                    continue;
                }
                // Removed before judging, so a closed click is discarded without judgement when
                // judgeTick no longer holds.
                it.remove();
                if (judgeTick()) judgeClosed(c);
            }
        }
        if (!cycles.isEmpty()) cycles.values().removeIf(cy -> now - cy.touchedAt > 10000L);
        // The cheap bucket test keeps the sweep of known anchors off most ticks.
        if (!known.isEmpty() && (now & 0x3FF) < 50L) known.values().removeIf(t -> now - t > 120000L);
    }

    /**
     * Runs only for closed stamps. It reports the late conditions, then the aim test, then rewards
     * hardScore and updates the cycle of this anchor.
     */
    private void judgeClosed(Click c) {
        TickTape.UseStamp s = c.stamp;

        // Conditions that were not yet visible when the click arrived.
        if (!c.flaggedSwap && swapAfter(s)) {
            hard(Lang.t("A: cambio slot dopo ", "A: slot change after ") + name(c.kind)
                    + Lang.t(" nello stesso tick (swap silenzioso", " in the same tick (silent swap")
                    + (s.isSwapBack() ? Lang.t(" e ritorno", " and back") : "") + ")");
        }
        if (!c.flaggedItem && s.isInventoryAfter()) {
            hard(Lang.t("A: oggetti spostati (menu, F o Q) dopo ", "A: items moved (menu, F or Q) after ")
                    + name(c.kind) + Lang.t(" nello stesso tick", " in the same tick"));
        }
        if (!c.flaggedPong && s.isPongAfter()) {
            hard("C: " + name(c.kind)
                    + Lang.t(" fuori dal tick (un PONG e' arrivato dopo il click)", " outside the tick (a PONG arrived after the click)"));
        }

        // Ray test against the anchor with the pre and post rotations.
        if (!data.recentlyTeleported() && !data.isInVehicle() && !s.isTeleportInWindow()) {
            MovementContext ctx = data.getContext();
            double[] eyes = AutoCrystalCheck.eyeHeights(ctx);
            // Example: with no block range attribute the reach is 4.5 + 0.1 = 4.6 blocks.
            double reach = (ctx.attrBlockRange > 0 ? ctx.attrBlockRange : 4.5) + 0.1;

            // A negative result from blockRay counts as a miss of the anchor block.
            boolean hit = TickTape.blockRay(s, eyes, reach) >= 0.0;
            if (!hit) {
                // Unit cube of the clicked block, measured against both the post and the pre
                // rotation.
                double[] box = {s.getX(), s.getY(), s.getZ(), s.getX() + 1, s.getY() + 1, s.getZ() + 1};
                double miss = TickTape.boxMiss(s.getEyeBaseX(), s.getEyeBaseY(), s.getEyeBaseZ(), eyes,
                        new float[][]{{s.getPostYaw(), s.getPostPitch()}, {s.getPreYaw(), s.getPrePitch()}}, box, reach);
                // Example: a miss of 0.25 blocks exceeds the default 0.10 and raises aimScore by
                // one; with no decay in between, the fourth such miss passes 3.0 and fails.
                if (miss > setting("aimMiss", 0.10)) {
                    aimBad("D: " + name(c.kind)
                            + Lang.t(" senza guardare l'ancora (il raggio passa a ", " without looking at the anchor (the ray misses it by ") + round(miss)
                            + Lang.t(" blocchi)", " blocks)"));
                } else {
                    aimOk();
                }
            } else {
                aimOk();
            }
        }

        // Macro-pattern check on charge-to-detonation cycles.
        hardOk();
        // A new charge overwrites the earlier charge of the same anchor, so only the latest charge
        // pairs with the next explosion.
        if (c.kind == CHARGE) {
            Cycle cycle = cycles.computeIfAbsent(c.anchorKey, k -> new Cycle());
            cycle.lastChargeWindow = s.getWindow();
            cycle.lastChargeSwap = s.isSwapBefore();
            cycle.touchedAt = Clock.millis();
        } else if (c.kind == EXPLODE) {
            // Removed so each charge is paired with at most one explosion.
            Cycle cycle = cycles.remove(c.anchorKey);
            // An explosion with no recorded charge leaves macroStreak unchanged.
            if (cycle == null || cycle.lastChargeWindow == Long.MIN_VALUE) return;
            long gap = s.getWindow() - cycle.lastChargeWindow;
            boolean swaps = cycle.lastChargeSwap && s.isSwapBefore();
            // Example: a charge in window 100 and an explosion in window 101 give a gap of 1,
            // which is robotic only if the slot was changed before both clicks.
            boolean robotic = swaps && gap >= 0 && gap <= 1;
            if (robotic) {
                macroStreak++;
                data.debug("&7autoanchor: " + Lang.t("ciclo da macro ", "macro cycle ") + macroStreak
                        + Lang.t(" (carica -> esplosione ", " (charge -> explosion ") + gap
                        + Lang.t(" tick, slot cambiato nel tick del click)", " tick, slot changed in the click's tick)"));
                // Punish only after more than one robotic cycle.
                int needed = (int) setting("macroCycles", 8.0);
                // The floor of 2 holds even if macroCycles is set lower; with the default 8, the
                // eighth robotic cycle in a row fails and resets the streak.
                if (macroStreak >= Math.max(2, needed)) {
                    macroStreak = 0;
                    fail("E: " + needed + Lang.t(" ancore di fila caricate e fatte esplodere col cambio slot nello", " anchors in a row charged and exploded with the slot change in the")
                            + Lang.t(" stesso tick del click, a ", " same tick as the click, at ") + gap
                            + Lang.t(" tick (il minimo: ritmo da macro)", " tick (the minimum: macro rhythm)"));
                }
            } else {
                macroStreak = 0;
            }
        }
    }

    private boolean swapAfter(TickTape.UseStamp s) {
        // A slot change after the click is required; below protocol 769 an action after that slot
        // change is also needed.
        if (!s.isSlotAfter()) return false;
        // From protocol 769 on, a slot change after the click counts on its own.
        return s.isActionAfterSlot() || data.getClientProtocol() >= 769;
    }

    /** Description of the hard condition broken by the cursor, or null when none is. */
    private String cursorProblem(TickTape.UseStamp s) {
        // Returns the first problem found, so the face-centre test takes precedence over the
        // inside flag and the face test.
        if (s.isExactFaceCentre(AutoCrystalCheck.eyeHeights(data.getContext()))) {
            return Lang.t("il punto esatto al centro della faccia (", "the exact point at the centre of the face (")
                    + s.getCursorX() + ", " + s.getCursorY() + ", " + s.getCursorZ() + ")";
        }
        // The "inside block" flag is only valid when the eyes are inside the anchor.
        if (Boolean.TRUE.equals(s.getInside())) {
            // When the inside flag is set this decides the result, and the face test below is
            // skipped.
            return AutoCrystalCheck.eyeInside(s, data.getContext().attrScale) ? null
                    : Lang.t("il flag \"dentro il blocco\" senza avere gli occhi nell'ancora",
                    "the \"inside block\" flag without the eyes being in the anchor");
        }
        // A block that changed recently and is not a known anchor is not judged.
        if (!knownAnchor(s.getX(), s.getY(), s.getZ())
                && data.blockChangedRecently(s.getX(), s.getY(), s.getZ(),
                        Math.max(0, data.getTransactionPing()) + 300L)) return null;
        // 1e-4 blocks of tolerance around the clicked face.
        if (!s.isCursorOnFace(0.0001)) {
            return Lang.t("un punto che non sta sulla faccia cliccata (", "a point that is not on the clicked face (")
                    + s.getCursorX() + ", " + s.getCursorY() + ", " + s.getCursorZ() + Lang.t(", faccia ", ", face ") + s.getFace() + ")";
        }
        return null;
    }

    private boolean judgeAck() {
        // Shared gate for both stages: the check must be enabled and the client must not be a
        // Bedrock client.
        return isEnabled() && !data.isBedrockClient();
    }

    /** Tick-order conditions need tick-end support and a protocol between 768 and 774. */
    private boolean judgeTick() {
        int protocol = data.getClientProtocol();
        // Example: protocol 767 or 775 fails this gate, and so does a tickOrder setting below 0.5.
        return judgeAck() && data.supportsTickEnd() && protocol >= 768 && protocol <= 774
                && setting("tickOrder", 1.0) >= 0.5;
    }

    private static String name(int kind) {
        return kind == CHARGE ? Lang.t("carica", "charge") : kind == EXPLODE ? Lang.t("esplosione", "explosion") : "click";
    }

    /** Packs block coordinates into one long key. */
    private static long key(int x, int y, int z) {
        // x and z keep their low 26 bits at bits 38 and 12, y its low 12 bits at bit 0; negative
        // values wrap, so y = -64 is stored as 4032. Example: key(1, 64, 2) = 274877906944 + 8192
        // + 64 = 274877915200.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    private void hard(String info) {
        // Example: with maxBuffer 1.0 the first condition raises the score to 1 and only logs; a
        // second one before enough decay gives 2, which fails and resets the score. Two conditions
        // in one click therefore fail at once.
        hardScore++;
        data.debug("&7autoanchor: " + info);
        if (hardScore > setting("maxBuffer", 1.0)) {
            hardScore = 0;
            fail(info);
        }
    }

    private void hardOk() {
        // Applied once per closed click that is judged, even when that click raised hardScore
        // itself, so with the default 0.02 it takes 50 clean clicks to remove one point.
        hardScore = Math.max(0, hardScore - setting("reward", 0.02));
    }

    private void aimBad(String info) {
        aimScore++;
        data.debug("&7autoanchor: " + info + " (" + round(aimScore) + ")");
        if (aimScore > setting("aimMaxBuffer", 3.0)) {
            aimScore = 0;
            fail(info);
        }
    }

    private void aimOk() {
        // Lowered per clicked closed stamp with a hit or a small miss; stamps skipped for
        // teleports or vehicles neither raise nor lower it.
        aimScore = Math.max(0, aimScore - setting("aimDecay", 0.05));
    }

    private static double round(double v) {
        // Two decimal places for the log and fail text, e.g. 0.123 becomes 0.12.
        return Math.round(v * 100) / 100.0;
    }
}
