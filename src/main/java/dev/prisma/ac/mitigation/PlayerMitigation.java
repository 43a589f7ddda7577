package dev.prisma.ac.mitigation;

import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.physics.ExactEngine;
import dev.prisma.ac.prediction.Prediction;

/**
 * Per-player mitigation state: the last safe spot, the cancel windows and
 * action counters.
 */
public final class PlayerMitigation {

    /** Maximum prediction offset for a movement to count as clean. */
    static final double CLEAN = 0.03;
    /** After a movement flag, no new safe spot is recorded for this long. */
    static final long AFTER_FLAG_MS = 1000;

    /**
     * Always replaced by a new array and never mutated, so a reader holding one sees a consistent
     * triple.
     */
    private volatile double[] safe;       // {x, y, z} last safe spot
    private volatile long safeAt;

    private volatile long movementFlagAt;

    /**
     * Throttle timestamps written by Mitigation.
     */
    volatile long lastSetbackAt;
    volatile long lastDismountAt;
    volatile long lastCloseAt;

    // Cancel windows: timestamps until which placing / breaking /
    // inventory clicks / item use are rejected for this player.
    private volatile long placeBlockedUntil;
    private volatile long breakBlockedUntil;
    private volatile long clickBlockedUntil;
    private volatile long useBlockedUntil;

    // Action counters.
    volatile int setbacks;
    volatile int blocksCancelled;
    volatile int instant;

    /**
     * Record the position as the safe spot when the movement was clean:
     * predictable, on the ground, not falling, within the prediction
     * tolerance, and with no movement flag in the last second.
     */
    public void afterMovement(MovementUpdate u, Prediction p, ExactEngine.Result exact, long now) {
        if (isClean(u, p, exact, now)) {
            safe = new double[]{u.getX(), u.getY(), u.getZ()};
            safeAt = now;
        }
    }

    boolean isClean(MovementUpdate u, Prediction p, ExactEngine.Result exact, long now) {
        // Ground must be both reported and predicted. The -0.001 bound allows float drift but
        // excludes falling. With the flag time at its initial 0, movements count as clean from the
        // start. After a flag at 5000, spots are recorded again from 6001.
        return p != null && p.isPredictable()
                && u.isOnGround() && p.isGroundAtEnd()
                && u.getDeltaY() >= -0.001
                && p.getOffset() <= CLEAN
                && p.getVerticalOffset() <= CLEAN
                && p.getDownwardOffset() <= CLEAN
                // A judged exact-engine result must also be within tolerance.
                && (exact == null || !exact.judged || exact.offset <= CLEAN)
                && now - movementFlagAt > AFTER_FLAG_MS;
    }

    /** Called by {@link Mitigation} when a movement check flags; suspends
     *  safe-spot updates for a second. */
    public void noteMovementFlag(long now) {
        movementFlagAt = now;
    }

    /** Set the safe spot directly, e.g. after a teleport, world change or join. */
    public void resetTo(double x, double y, double z, long now) {
        this.safe = new double[]{x, y, z};
        this.safeAt = now;
    }

    public void forget() {
        // setback does nothing while the spot is null.
        safe = null;
    }

    public double[] getSafe() {
        return safe;
    }

    public long getSafeAt() {
        return safeAt;
    }

    public void blockPlacing(long millis, long now) {
        // max means a shorter window never cuts an active longer one. If the window runs until
        // 5000, a 500 ms block at 4000 leaves it at 5000.
        placeBlockedUntil = Math.max(placeBlockedUntil, now + millis);
    }

    public void blockBreaking(long millis, long now) {
        breakBlockedUntil = Math.max(breakBlockedUntil, now + millis);
    }

    public void blockClicks(long millis, long now) {
        clickBlockedUntil = Math.max(clickBlockedUntil, now + millis);
    }

    public void blockUse(long millis, long now) {
        useBlockedUntil = Math.max(useBlockedUntil, now + millis);
    }

    public boolean isUseBlocked(long now) {
        // The check is strict, so the window ends exactly at its timestamp.
        return now < useBlockedUntil;
    }

    public boolean isPlacingBlocked(long now) {
        return now < placeBlockedUntil;
    }

    public boolean isBreakingBlocked(long now) {
        return now < breakBlockedUntil;
    }

    public boolean areClicksBlocked(long now) {
        return now < clickBlockedUntil;
    }

    public int getSetbacks() {
        return setbacks;
    }

    public int getBlocksCancelled() {
        return blocksCancelled;
    }

    public int getInstant() {
        return instant;
    }

    void countBlockCancelled() {
        blocksCancelled++;
    }
}
