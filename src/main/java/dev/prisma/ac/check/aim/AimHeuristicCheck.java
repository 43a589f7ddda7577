package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.aim.heuristic.ClusterComponent;
import dev.prisma.ac.check.aim.heuristic.HeuristicComponent;
import dev.prisma.ac.check.aim.heuristic.RandomizerComponent;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Aim / Heuristic – scores windows of yaw deltas with a cluster component and a
 * randomizer component.
 *
 * <p>The cluster component carries the signal; the randomizer only adds weight
 * when the cluster component has already matched.</p>
 */
public final class AimHeuristicCheck extends Check {

    private static final int WINDOW = 10;

    private final ClusterComponent cluster = new ClusterComponent();
    private final List<HeuristicComponent> components =
            List.of(cluster, new RandomizerComponent());

    private final List<Double> window = new ArrayList<>(WINDOW);
    /** The same deltas in reference scale, for the sensitivity-independent tests. */
    private final List<Double> scaledWindow = new ArrayList<>(WINDOW);

    /** Sensitivity quantum in effect while the window fills. */
    private double windowQuantum;

    public AimHeuristicCheck(PlayerData data) {
        super(data, "Aim", "heuristic");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;
        if (isOutOfScope(3000.0)) {
            window.clear();
            scaledWindow.clear();
            return;
        }
        // Unlike the scope reset above, these skips keep the deltas already collected.
        if (data.getCinematic().isCinematic()
                || data.viewTurnedByServer() || data.isInVehicle()) return;

        final double yaw = Math.abs(update.getDeltaYaw());
        // Only deltas between 0.5 and 40 degrees enter the window.
        if (yaw < 0.5 || yaw > 40) return;

        // An unlocked sensitivity counts as quantum 0. The count filter and the rescaling are then
        // skipped.
        final double quantum = data.getSensitivity().isLocked()
                ? data.getSensitivity().getQuantum() : 0.0;
        // Ignore deltas that are only a few sensitivity counts.
        if (quantum > 0.0 && yaw < quantum * setting("minCounts", 12.0)) return;
        // Changing the sensitivity mid-fill mixes two scales: we start empty.
        if (Math.abs(quantum - windowQuantum) > 0.01 * Math.max(quantum, windowQuantum)) {
            // Reached when the quantum differs by more than 1% of the larger value: 0.150 against
            // 0.151 is kept, 0.15 against 0.20 clears. Gaining or losing the lock also clears.
            window.clear();
            scaledWindow.clear();
            windowQuantum = quantum;
        }

        // Scale coarse sensitivities down to a 0.15 quantum reference.
        final double to15 = quantum > 0.15 ? 0.15 / quantum : 1.0;
        window.add(yaw);
        scaledWindow.add(yaw * to15);
        // Windows are judged in blocks of 10 accepted deltas that do not overlap, because both
        // lists are cleared after each judgement.
        if (window.size() < WINDOW) return;

        double clusterScore = 0;
        double randomScore = 0;
        final StringBuilder detail = new StringBuilder();
        // -1 tells the cluster component that no locked sensitivity is known.
        cluster.setSensitivity(data.getSensitivity().isLocked()
                ? data.getSensitivity().getPercent() : -1.0);
        for (HeuristicComponent c : components) {
            final double s = c.evaluate(c.scaledToQuantum() ? scaledWindow : window);
            if (s > 0.0) {
                // Components are told apart by reference. Only a positive score is kept and
                // described.
                if (c == cluster) clusterScore = s;
                else randomScore = s;
                detail.append(c.name()).append('(').append(c.detail()).append(") ");
            }
        }

        // The randomizer only corroborates: on its own it is not enough.
        final double score = clusterScore > 0.0 ? clusterScore + 0.5 * randomScore : 0.0;
        window.clear();
        scaledWindow.clear();

        if (score > 0) {
            increaseBuffer(score, setting("maxBuffer", 9.0), detail.toString().trim());
        }
        // The decay runs after every judged window, even after an increase, so the net gain is the
        // score minus the decay.
        decreaseBuffer(setting("decay", 0.1));
    }
}
