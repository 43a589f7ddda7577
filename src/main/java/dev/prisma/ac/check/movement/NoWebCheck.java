/*
 * Checks movement while the player stays inside a cobweb. Horizontal, upward and downward distance
 * are compared against caps built from the web slow factors, the speed and jump attributes,
 * pending pushes and a margin. webAt gives a three-way answer each tick, and judging starts only
 * after two earlier ticks in a certain web, skipping the cases in exempt. A violation on any axis
 * raises the buffer by one; a clean tick lowers it.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.CrawlPose;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.physics.CellInfo;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.util.Clock;

import java.util.List;

public final class NoWebCheck extends Check {

    /**
     * Tick consecutivi dentro una ragnatela (al massimo 2). Si giudica solo dopo
     * almeno due tick già dentro.
     */
    private int insideStreak;

    public NoWebCheck(PlayerData data) {
        super(data, "Movement", "noweb");
    }

    @Override
    public void onMovement(MovementUpdate u) {
        if (!isEnabled()) {
            insideStreak = 0;
            return;
        }
        int lastInside = insideStreak;
        // Any result other than a certain web, including -1 for unknown, resets the streak; the
        // streak is updated even on exempt ticks so the history stays current.
        insideStreak = webAt(u.getX(), u.getY(), u.getZ()) == 1 ? Math.min(2, insideStreak + 1) : 0;
        // lastInside holds the value before this tick, so a judgement needs two earlier ticks in a
        // web.
        if (lastInside < 2 || exempt()) {
            return;
        }
        MovementContext c = data.getContext();

        /*
         * Fattori della ragnatela: 0,25 in orizzontale e 0,05 in verticale,
         * 0,50 e 0,25 con Tessitura. Le spinte in attesa alzano i tetti.
         */
        boolean weaving = c.weaving;
        double mulH = weaving ? 0.5 : 0.25;
        double mulV = weaving ? 0.25 : 0.05;
        double pushH = 0;
        double pushUp = 0;
        double pushDown = 0;
        // Both active and recent pending velocities are scanned; each maximum starts at 0, so a
        // push in the opposite direction never lowers a cap.
        for (List<PendingVelocity> list :
                List.of(data.getPendingVelocities().active(), data.getPendingVelocities().recent())) {
            for (var v : list) {
                pushH = Math.max(pushH, Math.hypot(v.x, v.z));
                pushUp = Math.max(pushUp, v.y);
                pushDown = Math.max(pushDown, -v.y);
            }
        }

        // Caps scale with the number of ticks the update spans, clamped to 1..3.
        int ticks = Math.max(1, Math.min(3, u.getTicks()));
        double margin = setting("margin", 0.03);

        // accelerazione orizzontale massima con sprint
        double accel = Math.max(0.1, c.attrSpeed) * 1.3 * 0.21600002 / 0.16277133600000004;
        // Example: speed 0.1 gives accel ≈ 0.1725, so with no push and no Weaving maxH = 0.3725 ×
        // 0.25 + 0.03 ≈ 0.123.
        double maxH = (accel + 0.2 + pushH) * mulH * ticks + margin;

        // salto, Jump Boost incluso; a terra vale anche il passo
        double jump = Math.max(0.42, c.attrJump) + 0.1 * Math.max(0, c.jumpBoostAmplifier);
        // Example: jump 0.42 with no boost gives 0.42 × 0.05 + 0.03 = 0.051.
        double maxUp = (jump + pushUp) * mulV * ticks + margin;
        if (u.isOnGround()) {
            maxUp = Math.max(maxUp, c.attrStep + 0.01);
        }

        // gravità con smorzamento 0,98
        double maxDown = (Math.max(0.08, c.attrGravityMax) * 0.98 + pushDown) * mulV * ticks + margin;

        double h = u.getDeltaXZ();
        double dy = u.getDeltaY();
        String info = null;
        // Only the first axis over its cap is reported, checked in the order horizontal, rise,
        // fall.
        if (h > maxH) {
            info = Lang.t("orizzontale ", "horizontal ") + MathUtil.round(h, 3)
                    + Lang.t(" a tick dentro una ragnatela (massimo ", " per tick inside a cobweb (max ") + MathUtil.round(maxH, 3) + ")";
        } else if (dy > maxUp) {
            info = Lang.t("salita ", "rise ") + MathUtil.round(dy, 3)
                    + Lang.t(" a tick dentro una ragnatela (massimo ", " per tick inside a cobweb (max ") + MathUtil.round(maxUp, 3) + ")";
        } else if (-dy > maxDown) {
            info = Lang.t("caduta ", "fall ") + MathUtil.round(-dy, 3)
                    + Lang.t(" a tick dentro una ragnatela (massimo ", " per tick inside a cobweb (max ") + MathUtil.round(maxDown, 3) + ")";
        }

        if (info != null) {
            increaseBuffer(1.0, setting("maxBuffer", 2.0),
                    info + (weaving ? Lang.t(" (Tessitura)", " (Weaving)") : ""));
        } else {
            decreaseBuffer(setting("reward", 0.1));
        }
    }

    private boolean exempt() {
        MovementContext c = data.getContext();
        // The hold window is the transaction ping, never negative, plus 300 ms.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        return data.recentlyTeleported()
                || data.isInVehicle()
                || data.isGliding() || data.isGlidingPacket() || c.riptiding
                || c.creative
                || c.lowPose
                || data.isBedrockClient()
                || data.canFlyLegitimately()
                || data.couldFlyRecently(hold)
                || c.inWater
                || MovementContext.recent(c.lastWaterAt, 500)
                || MovementContext.recent(c.lastLavaAt, 500)
                || c.inBubbleColumn
                || MovementContext.recent(c.lastPistonAt, 1_000)
                || MovementContext.recent(c.lastLevitationAt, hold);
    }

    /**
     * 1 se il giocatore è dentro una ragnatela, 0 se di certo non lo è, -1 se
     * il mondo non è noto o è cambiato da poco.
     */
    private int webAt(double x, double y, double z) {
        CollisionSnapshot w = data.getCollisionSnapshot();
        long now = Clock.millis();
        // A missing snapshot, or one older than 250 ms, gives no verdict.
        if (w == null || now - w.builtAt > 250) {
            return -1;
        }
        MovementContext c = data.getContext();
        double s = c.attributesKnown ? Math.max(0.0625, c.attrScale) : 1;
        // The box is shrunk by 0.001 on each side so that touching a neighbouring cell's face does
        // not count.
        double half = 0.3 * s - 0.001;
        double minY = y + 0.001;
        double maxY = y + (CrawlPose.of(data) == 0 ? 1.5 : 0.6) * s - 0.001;
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        // The client-edited view of the snapshot, used to confirm each web found on the server
        // side.
        CollisionSnapshot seen = data.getExactEngine().clientEdits().apply(w, now, true);
        boolean any = false;
        for (int ix = CollisionSnapshot.floor(x - half); ix <= CollisionSnapshot.floor(x + half); ix++) {
            for (int iy = CollisionSnapshot.floor(minY); iy <= CollisionSnapshot.floor(maxY); iy++) {
                for (int iz = CollisionSnapshot.floor(z - half); iz <= CollisionSnapshot.floor(z + half); iz++) {
                    // A cell outside the snapshot ends the scan with -1 even if a web was already
                    // found.
                    if (!w.inside(ix, iy, iz)) {
                        // cella fuori dallo snapshot: nessun verdetto
                        return -1;
                    }
                    if (!isWeb(w.get(ix, iy, iz))) {
                        continue;
                    }
                    long ch = w.changedAt(ix, iy, iz);
                    // A changedAt of 0 is taken as never changed.
                    if (ch != 0 && now - ch < hold) {
                        // ragnatela cambiata da poco: il client potrebbe non vederla ancora
                        return -1;
                    }
                    if (!isWeb(seen.get(ix, iy, iz))) {
                        // per il client la cella non è una ragnatela
                        return -1;
                    }
                    any = true;
                }
            }
        }
        // Returns 0 only when every covered cell was inside the snapshot and none held a web.
        return any ? 1 : 0;
    }

    private static boolean isWeb(CellInfo cell) {
        // Cells are matched by name, and a null cell never counts as a web.
        return cell != null && "COBWEB".equals(cell.name);
    }
}
