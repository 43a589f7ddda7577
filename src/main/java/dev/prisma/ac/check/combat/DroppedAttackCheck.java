/*
 * Flags a main-hand swing that lands squarely on a tall entity within reach but sends no attack in
 * the same tick. Packet signals set per-tick flags, and endTick first expires and settles older
 * cases, then judges the current tick and finally resets the flags. judge only records a Case when
 * every eye's ray surely enters every box of a candidate's shrunk hitbox. The Case is then
 * ray-traced against blocks, either right away on testWorld or later on the platform's sync task.
 * settle raises the buffer only for cases that trace CLEAR and whose ray cells saw no recent block
 * change.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;

public final class DroppedAttackCheck extends Check {

    /** When set, used instead of the platform world for ray tracing. */
    public static volatile dev.prisma.ac.platform.BlockWorld testWorld;

    /**
     * Result states of a Case; the sync task may write them from another thread, which is why
     * Case.result is volatile.
     */
    private static final int PENDING = 0, CLEAR = 1, BLOCKED = 2;

    /**
     * Base eye heights, scaled by the scale attribute in judge before CrawlPose.eyes picks the
     * eyes to cast from.
     */
    private static final double[] EYES = {1.62, 1.27};

    private final ClientEntityView view;

    /**
     * One recorded swing: when it happened, the ping at that time, the flag message, the ray's
     * cells and the trace result.
     */
    private static final class Case {
        long at;
        int ping;
        String info;
        final java.util.List<int[]> cells = new java.util.ArrayList<>();
        volatile int result = PENDING;
    }
    private final ArrayDeque<Case> cases = new ArrayDeque<>();

    /**
     * Per-tick flags, cleared in the finally block of endTick after each tick.
     */
    private boolean mainSwing, otherAction, digStarted, moveSeen;
    private double eyeX, eyeY, eyeZ;
    /** Latched mining state; cleared by DIG_END or a tick with neither a main swing nor a DIG_START. */
    private boolean digging;
    /**
     * Start far in the past so the slot, probe and attribute windows in judgeable don't block the
     * first ticks.
     */
    private long lastSlotTick = -1000L, probeSeenAt = -100000L, attrChangedAt = -100000L;
    /**
     * NaN is unequal to every value, so the first noteProbesAndAttributes call always records an
     * attribute change at that moment.
     */
    private double lastScale = Double.NaN, lastRange = Double.NaN;

    public DroppedAttackCheck(PlayerData data, ClientEntityView view) {
        super(data, "Combat", "droppedattack");
        this.view = view;
    }

    @Override public void onPacketSignal(dev.prisma.ac.data.PacketSignal s) {
        switch (s.getType()) {
            // A swing with value 0 is the main swing; any other value marks the tick as having
            // another action.
            case SWING -> { if (s.getValue() == 0) mainSwing = true; else otherAction = true; }
            case ATTACK -> {
                otherAction = true;
                int id = s.getValue();
                // An attack on an entity with known dimensions, or on a player, rewards the
                // buffer.
                if (ClientEntityView.DIMENSIONS.containsKey(id) || view.isPlayer(id))
                    decreaseBuffer(setting("reward", 0.25));
            }
            case USE -> otherAction = true;
            case RELEASE_USE -> otherAction = true;
            case DROP -> otherAction = true;
            case DIG_START -> { digging = true; digStarted = true; otherAction = true; }
            case DIG_END -> { digging = false; otherAction = true; }
            case SLOT_CHANGE -> { lastSlotTick = data.getClientTick(); otherAction = true; }
            // Only the first MOVE of a tick records the eye base, so later moves in that tick
            // don't shift the ray origin.
            case MOVE -> { if (!moveSeen) { moveSeen = true; eyeX = data.getLastX(); eyeY = data.getLastY(); eyeZ = data.getLastZ(); } }
            case TICK_END, PACKET_TICK -> endTick();
            default -> {}
        }
    }

    private void endTick() {
        long now = Clock.millis();
        int ping = Math.max(0, data.getTransactionPing());
        // With no MOVE this tick, the current last position is used as the eye base.
        if (!moveSeen) { eyeX = data.getLastX(); eyeY = data.getLastY(); eyeZ = data.getLastZ(); }
        try {
            noteProbesAndAttributes(now);
            // settle runs before judge, so a case created this tick is never settled in the same
            // tick.
            settle(now);
            if (mainSwing && !otherAction && !digging && judgeable(now, ping)) judge(now, ping);
        } finally {
            // In finally so the flags reset even if a step throws; a tick with neither a main
            // swing nor a DIG_START drops the mining latch.
            if (!mainSwing && !digStarted) digging = false; // no packet-level latch for abandoned mining
            mainSwing = otherAction = digStarted = moveSeen = false;
        }
    }

    /** Latch probe-test and attribute activity; any shape edit taints the window. */
    private void noteProbesAndAttributes(long now) {
        Platform pl = Platform.get();
        boolean probe = (data.getAuraBotCheck() != null && data.getAuraBotCheck().isTesting())
                || (data.getLureCheck() != null && data.getLureCheck().getLureId() != Integer.MIN_VALUE)
                || (pl != null && pl.testBot(data.getUuid()) != null);
        if (probe) probeSeenAt = now;
        MovementContext c = data.getContext();
        if (c.attrScale != lastScale || c.attrEntityRange != lastRange) {
            lastScale = c.attrScale; lastRange = c.attrEntityRange; attrChangedAt = now;
        }
    }

    private boolean judgeable(long now, int ping) {
        if (!isEnabled() || !data.hasTickClock() || !data.isTickViewSettled() || !view.isAcking()) return false;
        if (data.isBedrockClient() || data.isLegacyCombatClient()) return false;
        if (data.recentlyTeleported() || data.isInVehicle() || data.canFlyLegitimately()
                || data.isGliding() || data.isInLiquid() || data.isSpectator()) return false;
        MovementContext c = data.getContext();
        if (c.creative || c.riptiding || c.lowPose || c.usingItem) return false;
        // E.g. slotTicks 4 and a slot change at client tick 100: judging stays off through tick
        // 104.
        if (data.getClientTick() - lastSlotTick <= (long) setting("slotTicks", 4)) return false;
        if (now - c.heldItemChangedAt < ping + 300) return false;
        if (c.itemReach != 0 || c.itemReachMargin != 0 || c.heldSpear
                || now - c.spearSeenAt <= ping + 500) return false;
        String held = c.heldItemType == null ? "" : c.heldItemType;
        if (held.equals("LIGHT") || held.equals("SCAFFOLDING")) return false;
        // Probe tests and attribute changes must be older than ping plus a grace period.
        long shapeMs = (long) setting("shapeMs", 300);
        // E.g. ping 50 with defaults: a probe must be over 1050 ms old and an attribute change
        // over 350 ms old.
        if (now - probeSeenAt <= ping + 1000 || now - attrChangedAt <= ping + shapeMs) return false;
        if (data.getExactEngine() != null && data.getExactEngine().clientEdits().hasMaybe(now)) return false;
        if (!data.isInCombat((long) setting("combatWindow", 10_000))) return false;
        return true;
    }

    private void judge(long now, int ping) {
        MovementContext c = data.getContext();
        // Non-positive attribute values fall back to scale 1.0 and range 3.0.
        double scale = c.attrScale > 0 ? c.attrScale : 1.0;
        double range = c.attrEntityRange > 0 ? c.attrEntityRange : 3.0;
        if (!data.isModernClient()) range = Math.min(range, 3.0);
        // E.g. range 3.0 and reachMargin 0.10 give limit 2.9, the farthest allowed box entry
        // distance.
        double limit = range - setting("reachMargin", 0.10);
        // Core hitbox is shrunk by this inset on every side.
        double inset = setting("inset", 0.05);
        long shapeMs = (long) setting("shapeMs", 300);
        Vec2f rot = data.getRotation();
        double[] look = HitboxMath.look(rot.getX(), rot.getY());
        double[] eyes = dev.prisma.ac.check.CrawlPose.eyes(data,
                new double[]{EYES[0] * scale, EYES[1] * scale}, scale);
        // Per eye, the smallest qualifying far distance over all certain candidates, used as the
        // trace length.
        double[] dist = new double[eyes.length];
        java.util.Arrays.fill(dist, Double.MAX_VALUE);
        // Stays MIN_VALUE when no candidate is certain; it only serves as a found flag.
        int target = Integer.MIN_VALUE;
        for (var entry : view.candidates().entrySet()) {
            double[] d = ClientEntityView.DIMENSIONS.get(entry.getKey());
            // The code uses d[3] as width, d[4] as height and d[5], d[6], d[7] as times; skip
            // unless the entry was updated within 200 ms and is more than two widths tall.
            if (d == null || d.length < 8 || now - (long) d[5] > 200 || !(d[4] > d[3] * 2.0)) continue;
            // Hitbox shape must be unedited over the interpolation+replication flight
            if (now - (long) d[6] <= ping + shapeMs) continue;
            // E.g. width 0.6 and inset 0.05 give half 0.25, a core 0.5 blocks wide.
            double half = d[3] * 0.5 - inset;
            // A recently changed volume is capped at 2.5 widths tall
            double height = now - (long) d[7] <= ping + shapeMs
                    ? Math.min(d[4], d[3] * 2.5) : d[4];
            double[] far = new double[eyes.length];
            boolean certain = true;
            for (double[] b : entry.getValue()) {
                double cx = (b[0] + b[3]) * 0.5, cz = (b[2] + b[5]) * 0.5;
                double[] core = {cx - half, b[1] + inset, cz - half,
                                 cx + half, b[1] + height - inset, cz + half};
                for (int e = 0; e < eyes.length && certain; e++) {
                    double t = HitRaycast.rayBoxEntry(eyeX, eyeY + eyes[e], eyeZ,
                                                      look[0], look[1], look[2], core);
                    // A negative entry distance or one past limit makes the candidate uncertain;
                    // otherwise far keeps the deepest entry over its boxes.
                    if (t < 0 || t > limit) certain = false; else far[e] = Math.max(far[e], t);
                }
                if (!certain) break; // candidate impure
            }
            // Every part of the hitbox must be intercepted within reach from every eye.
            if (certain) {
                target = entry.getKey();
                // The 0.05 pad lets the block trace reach slightly past the hitbox entry.
                for (int e = 0; e < eyes.length; e++) dist[e] = Math.min(dist[e], far[e] + 0.05);
            }
        }
        if (target == Integer.MIN_VALUE) return;
        Case k = new Case();
        k.at = now; k.ping = ping;
        // Reports the first eye's distance rounded to two places, e.g. 2.456 becomes 2.46.
        k.info = "A: " + Lang.t("swing sul bersaglio senza colpo, a ", "swing on the target without a hit, at ")
                + (Math.round(dist[0] * 100) / 100.0) + Lang.t(" blocchi", " blocks");
        // Cells along each eye's ray, checked later for recent block changes.
        double[][] origins = new double[eyes.length][];
        for (int e = 0; e < eyes.length; e++) {
            origins[e] = new double[]{eyeX, eyeY + eyes[e], eyeZ};
            // Cells run 0.1 past the trace length so the block just beyond the entry point is
            // covered too.
            cells(origins[e], look, dist[e] + 0.1, k.cells);
        }
        dev.prisma.ac.platform.BlockWorld bench = testWorld;
        // With a test world the trace is synchronous and the case is already resolved when queued.
        if (bench != null) { k.result = trace(bench, origins, look, dist); }
        else {
            Platform pl = Platform.get();
            // Without a platform, no case is recorded.
            if (pl == null) return;
            // No cancellability: a lost task would strand the case PENDING and it
            // would camp the 8-slot queue until the 5s expire.
            java.util.UUID uuid = data.getUuid();
            pl.runSync(() -> {
                try {
                    dev.prisma.ac.platform.BlockWorld w = pl.world(uuid);
                    // A null world counts as BLOCKED, so settle stays silent for that case.
                    k.result = (w == null) ? BLOCKED : trace(w, origins, look, dist);
                } catch (RuntimeException ex) { k.result = BLOCKED; } // lookup failed: treat as blocked
            });
        }
        // Queued even while still PENDING; the result is filled in later by the task.
        cases.add(k);
        while (cases.size() > 8) cases.pollFirst();
    }

    private static int trace(dev.prisma.ac.platform.BlockWorld w,
            double[][] origins, double[] look, double[] dist) {
        for (int e = 0; e < origins.length; e++) {
            double[] o = origins[e];
            // Any eye whose ray hits a block within its length makes the case BLOCKED; CLEAR needs
            // all eyes unobstructed.
            if (w.rayTrace(o[0], o[1], o[2], look[0], look[1], look[2], dist[e], false) != null)
                return BLOCKED;
        }
        return CLEAR;
    }

    private void settle(long now) {
        long settleMs = (long) setting("settleMs", 150);
        long changeMs = (long) setting("changeMs", 300);
        java.util.Iterator<Case> it = cases.iterator();
        while (it.hasNext()) {
            Case k = it.next();
            // Cases older than 5 s are dropped whatever their result, which frees slots held by
            // tasks that never finished.
            if (now - k.at > 5000) { it.remove(); continue; }
            // A case waits until it has a result and is at least settleMs old.
            if (k.result == PENDING || now - k.at < settleMs) continue;
            it.remove();
            if (k.result == BLOCKED) continue; // occluded or unknown: silence
            boolean changed = false;
            // Window covers the case age, the ping and the change margin.
            long window = (now - k.at) + k.ping + changeMs;
            for (int[] cell : k.cells)
                if (data.blockChangedRecently(cell[0], cell[1], cell[2], window)) {
                    changed = true; break;
                }
            if (changed) data.debug("&7droppedattack: " + Lang.t("blocco cambiato lungo il raggio, caso scartato", "block changed along the ray, case dropped"));
            else increaseBuffer(1.0, setting("maxBuffer", 3.0), k.info);
        }
    }

    /**
     * Amanatides-Woo traversal: collects every cell the ray enters up to the
     * given length, starting with the origin cell (at most 65 cells).
     */
    static void cells(double[] o, double[] d, double length, java.util.List<int[]> out) {
        int x = (int) Math.floor(o[0]), y = (int) Math.floor(o[1]), z = (int) Math.floor(o[2]);
        int[] pos = {x, y, z}, step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            // A near-zero direction component never steps on that axis, since its tMax is never
            // the smallest.
            if (Math.abs(d[a]) < 1e-12) { step[a] = 0; tMax[a] = tDelta[a] = Double.MAX_VALUE; }
            else {
                step[a] = d[a] > 0 ? 1 : -1;
                double edge = d[a] > 0 ? pos[a] + 1.0 : pos[a];
                // tMax is the ray parameter at the next boundary and tDelta is the parameter per
                // cell; e.g. o 0.3, d 0.5 gives edge 1.0, tMax 1.4, tDelta 2.0.
                tMax[a] = (edge - o[a]) / d[a];
                tDelta[a] = Math.abs(1.0 / d[a]);
            }
        }
        out.add(new int[]{pos[0], pos[1], pos[2]});
        for (int guard = 0; guard < 64; guard++) {
            // Steps the axis with the nearest boundary; on a tie the later axis wins.
            int a = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            // Stops once the next boundary lies past length; the guard caps the walk at 64 steps
            // regardless.
            if (tMax[a] > length) return;
            pos[a] += step[a];
            tMax[a] += tDelta[a];
            out.add(new int[]{pos[0], pos[1], pos[2]});
        }
    }
}
