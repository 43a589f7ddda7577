/*
 * Measures how often rotations bring the aim closer to the current target while in scope. Each
 * rotation that has a target and moves enough adds a 1 or a 0 to a 40-sample block. A full block
 * gives a tracking ratio, and whether that ratio is over trackingRatio goes into an 8-slot ring.
 * The check fails when enough of the latest ring entries are over the limit. Leaving scope drops
 * the current block but keeps the ring.
 */
package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.EvictingList;
import dev.prisma.ac.math.MathUtil;

import java.util.function.DoubleConsumer;

public final class AimTargetCheck extends Check {

    private static final int BLOCK = 40; // campioni tra due valutazioni del ratio
    private final EvictingList<Integer> tracking = new EvictingList<>(BLOCK); // 1 = la rotazione ha avvicinato la mira al target
    private int moved;
    public static volatile DoubleConsumer testRatios;

    public AimTargetCheck(PlayerData data) {
        super(data, "Aim", "target");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (isOutOfScope(800)) {
            tracking.clear();
            moved = 0;
            return;
        }
        // cinematica, virate di camera del server e veicoli non si campionano
        if (data.getCinematic().isCinematic() || data.viewTurnedByServer() || data.isInVehicle()) {
            // Unlike leaving scope, these rotations leave the block intact, so sampling picks up
            // again on the next mouse rotation.
            return;
        }

        double before = data.angleToTarget(update.getFrom().getX(), update.getFrom().getY());
        double after = data.angleToTarget(update.getTo().getX(), update.getTo().getY());
        if (before < 0 || after < 0) return; // nessun target

        // rotazioni quasi ferme non sono campioni
        double move = Math.abs(update.getDeltaYaw()) + Math.abs(update.getDeltaPitch());
        if (move < 0.05) return;

        moved++;
        // The angle must drop by more than 0.001 for the rotation to count as moving toward the
        // target.
        tracking.add(after < before - 0.001 ? 1 : 0);
        if (!tracking.isFull()) return;

        int hits = 0;
        for (int t : tracking) hits += t;
        double trackingRatio = (double) hits / tracking.size();
        tracking.clear();

        // troppo pochi movimenti nel blocco: non si giudica
        if (moved < BLOCK / 2) {
            moved = 0;
            return;
        }

        moved = 0;
        DoubleConsumer tap = testRatios;
        if (tap != null) tap.accept(trackingRatio);

        // quanti degli ultimi blocchi erano sopra il limite
        int span = (int) Math.max(2, Math.min(ringAt.length, setting("history", 5)));
        int needed = (int) Math.max(1, Math.min(span, setting("needed", 4)));
        double limit = setting("trackingRatio", 0.925);
        ringAt[ringNext] = trackingRatio > limit;
        ringNext = (ringNext + 1) % ringAt.length;
        ringCount = Math.min(ringCount + 1, ringAt.length);
        int over = 0;
        int depth = Math.min(span, ringCount);
        for (int i = 1; i <= depth; i++) {
            // Reads back from the newest slot: with ringNext at 2, i=1, 2 and 3 read slots 1, 0
            // and 7.
            if (ringAt[(ringNext - i + ringAt.length) % ringAt.length]) over++;
        }
        data.debug("&7target tracking=" + MathUtil.round(trackingRatio, 3)
            + Lang.t(" sopra ", " above ") + over + "/" + depth);
        if (over >= needed) {
            ringCount = 0; // dopo un flag la storia riparte da zero
            fail("tracking=" + MathUtil.round(trackingRatio, 3) + ", " + over + "/" + depth
                + Lang.t(" blocchi sopra ", " blocks above ") + MathUtil.round(limit, 3));
        }
    }

    private final boolean[] ringAt = new boolean[8];
    private int ringCount;
    private int ringNext;

}
