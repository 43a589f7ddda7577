package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.physics.HorsePhysics;
import dev.prisma.ac.physics.PigPhysics;
import dev.prisma.ac.physics.StriderPhysics;

import java.util.List;

/**
 * Physics check for a player riding a strider.
 *
 * <p>Phantom-based like the pig's (see {@link PigPhysicsCheck}); {@link
 * #candidates} extends the sampled mounts with the lanes from
 * {@link StriderPhysics#lanes} and {@link StriderPhysics#modes()}.</p>
 */
public final class StriderPhysicsCheck extends HorsePhysicsCheck {

    public StriderPhysicsCheck(PlayerData data) {
        super(data, "Movement", "striderphysics", 2);
    }

    /** The last reported phantom total and the speeds reported with it. */
    private volatile int phantomTotal;
    private volatile double[] speeds;
    private final PigPhysics.Phantom phantom = new PigPhysics.Phantom();

    /**
     * Stores the phantom total and the speeds used to build the horizontal
     * candidate lanes.
     */
    public void phantom(int total, double[] speeds) {
        this.phantomTotal = total;
        // The array is kept by reference, so later changes by the caller show up here.
        this.speeds = speeds;
    }

    /** Phantom counts, for diagnostics. */
    public List<Integer> getPhantomCounts() {
        return phantom.counts();
    }

    @Override
    protected List<HorsePhysics.Mount> candidates(
            List<HorsePhysics.Mount> sampled) {
        // Read once so the null test and the indexing see the same array.
        double[] s = speeds;
        // Before any speeds arrive both lanes are NaN; otherwise the array needs at least two
        // entries.
        double[] lanes = s == null ? new double[] { Double.NaN, Double.NaN }
                : StriderPhysics.lanes(s[0], s[1]);
        return phantom.mounts(sampled, phantomTotal, lanes,
                StriderPhysics.modes());
    }

    @Override
    protected void judged(HorsePhysics.Verdict verdict, double tolerance) {
        // Every verdict and its tolerance go to the phantom state.
        phantom.verdict(verdict, tolerance);
    }

    @Override
    protected void vehicleChanged() {
        // A vehicle change drops all accumulated phantom state.
        phantom.reset();
    }
}
