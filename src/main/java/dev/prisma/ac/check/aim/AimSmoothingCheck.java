/*
 * Looks for aim that slows down by a nearly constant factor from one rotation to the next. Each
 * rotation's combined yaw and pitch step is added to a run while it keeps shrinking. A growing,
 * near-zero or oversized step, or a run that grows too long, closes the run and judges it. Leaving
 * scope or mouse input throws the run away. A run of at least five steps is judged by the ratios
 * between consecutive steps: a relative spread under maxRatioCv raises the buffer, otherwise it
 * decays.
 */
package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;

import java.util.ArrayList;
import java.util.List;

public final class AimSmoothingCheck extends Check {

    private static final int MIN_RUN = 5;
    private static final int MAX_RUN = 24;

    private final List<Double> run = new ArrayList<>();
    /**
     * MAX_VALUE makes the first step after a reset count as shrinking, so that step opens a new
     * run.
     */
    private double lastMagnitude = Double.MAX_VALUE;

    public AimSmoothingCheck(PlayerData data) {
        super(data, "Aim", "smoothing");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (isOutOfScope(3000)) {
            run.clear();
            lastMagnitude = Double.MAX_VALUE;
            return;
        }
        // cinematica, virate di camera del server e veicoli spezzano la serie
        if (data.getCinematic().isCinematic() || data.viewTurnedByServer() || data.isInVehicle()) {
            run.clear();
            lastMagnitude = Double.MAX_VALUE;
            return;
        }

        double dyaw = update.getDeltaYaw();
        double dpitch = update.getDeltaPitch();
        double magnitude = Math.sqrt(dyaw * dyaw + dpitch * dpitch);

        // movimento nullo o troppo ampio: la serie si chiude
        if (magnitude < 0.01 || magnitude > 40.0) {
            evaluate();
            return;
        }

        // in decelerazione il passo è minore del precedente; appena cresce, la serie è finita.
        if (magnitude < lastMagnitude) {
            run.add(magnitude);
            // The run judged here has 25 steps including the current one, and the current step
            // then also starts the next run.
            if (run.size() > MAX_RUN) { // serie troppo lunga: si valuta e si riparte
                evaluate();
                run.add(magnitude);
            }
        } else {
            // The growing step closes the old run and becomes the first, largest step of the new
            // one.
            evaluate();
            run.add(magnitude);
        }
        lastMagnitude = magnitude;
    }

    // rapporti tra passi consecutivi troppo costanti: rallentamento generato
    private void evaluate() {
        if (run.size() < MIN_RUN) {
            run.clear();
            return;
        }
        List<Double> ratios = new ArrayList<>(run.size() - 1);
        for (int j = 1; j < run.size(); j++) {
            double prev = run.get(j - 1);
            if (prev > 0) ratios.add(run.get(j) / prev);
        }
        run.clear();
        if (ratios.size() < 3) return;

        double mean = MathUtil.average(ratios);
        if (mean <= 0) return;
        // Example: steps 10, 8, 6.4, 5.12 and 4.096 give four ratios of 0.8 with deviation 0, so
        // ratioCv is 0 and the buffer rises, reported with s=0.2 and len=5.
        double ratioCv = MathUtil.standardDeviation(ratios) / mean;
        double smoothness = 1.0 - mean;

        if (ratioCv < setting("maxRatioCv", 0.05)) {
            increaseBuffer(1, setting("maxBuffer", 3),
                "ratioCv=" + MathUtil.round(ratioCv, 5) + " s=" + MathUtil.round(smoothness, 3)
                    + " len=" + (ratios.size() + 1));
        } else {
            decreaseBuffer(0.5);
        }
    }

}
