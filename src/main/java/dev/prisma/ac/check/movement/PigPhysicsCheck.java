/*
 * Routes the parent check's candidate, verdict and vehicle-change hooks to a single
 * PigPhysics.Phantom, whose per-mount counts can be read back. phantom stores the total and
 * movement speed that later candidate calls pass on.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.physics.HorsePhysics;
import dev.prisma.ac.physics.PigPhysics;

import java.util.List;

public final class PigPhysicsCheck extends HorsePhysicsCheck {

    /**
     * Written by phantom and read by candidates; both fields are volatile so a value set on
     * another thread is seen by the next call.
     */
    private volatile int phantomTotal;
    /** NaN finché non è nota. */
    private volatile double movementSpeed = Double.NaN;
    private final PigPhysics.Phantom phantom = new PigPhysics.Phantom();

    public PigPhysicsCheck(PlayerData data) {
        super(data, "Movement", "pigphysics", true);
    }

    /**
     * The values stay in force for every later candidates call until they are replaced.
     */
    public void phantom(int total, double movementSpeed) {
        this.phantomTotal = total;
        this.movementSpeed = movementSpeed;
    }

    public List<Integer> getPhantomCounts() {
        return phantom.counts();
    }

    @Override
    protected List<HorsePhysics.Mount> candidates(List<HorsePhysics.Mount> sampled) {
        return phantom.mounts(sampled, phantomTotal, movementSpeed);
    }

    @Override
    protected void judged(HorsePhysics.Verdict verdict, double tolerance) {
        phantom.verdict(verdict, tolerance);
    }

    @Override
    protected void vehicleChanged() {
        phantom.reset();
    }
}
