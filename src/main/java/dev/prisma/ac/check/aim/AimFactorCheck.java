package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;

/**
 * Aim / Factor – looks at the magnitudes of the last three yaw deltas for an
 * isolated jump (small – huge – small) or a return swing (huge – small – huge).
 *
 * <p>When such a pattern appears the buffer rises, weighted by the size of the
 * jump; otherwise it decays by the configured reward.</p>
 */
public final class AimFactorCheck extends Check {

    /** Oldest yaw delta magnitude of the three. */
    private double first;
    /** Middle yaw delta magnitude. */
    private double second;
    /** How many values have been collected so far (0–2). */
    private int filled;

    /** Whether the oldest delta ended at a {@link ScaffoldReset} pose. */
    private boolean firstReset;

    /** Whether the middle delta ended at a {@link ScaffoldReset} pose. */
    private boolean secondReset;

    public AimFactorCheck(PlayerData data) {
        super(data, "Aim", "factor");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (isOutOfScope(2000.0) || data.viewTurnedByServer() || data.isInVehicle()) {
            // Refilling shifts twice before the next judgement, so the stale first and second
            // values are overwritten and never judged.
            filled = 0;
            return;
        }

        final double third = Math.abs(update.getDeltaYaw());

        // Detect a resting snap on this packet's angles (see ScaffoldReset).
        final boolean thirdReset = setting("scaffoldGate", 1.0) >= 0.5
                && ScaffoldReset.matches(update, data.getSensitivity().getQuantum(),
                setting("scaffoldMinTurn", 3.0), setting("scaffoldMinPitch", 44.0));

        // We need three deltas: two previous ones and the newest.
        if (filled < 2) { shift(third, thirdReset); filled++; return; }

        // The three thresholds are read again on every judged packet, so a settings change applies
        // from the next packet.
        final double small = setting("smallThreshold", 1.2);
        final double huge = setting("hugeThreshold", 35.0);
        final double veryHuge = setting("veryHugeThreshold", 55.0);

        // A spike is a single huge middle delta between two small ones; a return swing
        // is two very large deltas around a small one. Deltas ending at a resting snap
        // are not counted.
        final boolean spike = second > huge && first < small && third < small && !secondReset;
        // The middle limit here is a fixed 2 degrees, independent of smallThreshold.
        final boolean returning = first > veryHuge && second < 2.0 && third > veryHuge
                && !firstReset && !thirdReset;
        if (spike || returning) {
            // A spike's weight is its middle delta; a return swing's is the larger outer delta.
            final double peak = spike ? second : Math.max(first, third);
            // The larger the pattern, the heavier the hit.
            final double add = peak > 160 ? 3.0 : peak < 60 ? 1.0 : 2.0;
            final String kind = spike ? "spike" : "return";
            increaseBuffer(add, setting("maxBuffer", 4), kind + " ["
                    + MathUtil.round(first, 2) + ", " + MathUtil.round(second, 2)
                    + ", " + MathUtil.round(third, 2) + "]");
        } else {
            decreaseBuffer(setting("reward", 0.0002));
        }
        // Shifting after the judgement makes this delta the middle one for the next packet.
        shift(third, thirdReset);
    }

    /** Slide the window: second → first, third → second. */
    private void shift(double third, boolean thirdReset) {
        first = second;
        second = third;
        // The reset flags slide together with the values, so each flag stays paired with its own
        // delta.
        firstReset = secondReset;
        secondReset = thirdReset;
    }
}
