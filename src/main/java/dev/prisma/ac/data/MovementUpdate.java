/*
 * Holds one movement frame as an immutable value: every field is final and set only by the
 * constructors, so a frame can be shared between readers without copying.
 */
package dev.prisma.ac.data;

/**
 * Describes a single movement frame: the position delta, ground state, position, horizontal
 * collision and the number of ticks the frame covers (at least 1).
 */
public final class MovementUpdate {
    private final double deltaX;
    private final double deltaY;
    private final double deltaZ;
    /**
     * Horizontal distance is stored as the caller passes it; the constructor does not derive it
     * from deltaX and deltaZ or check that they agree.
     */
    private final double deltaXZ;
    private final boolean onGround;
    private final double x;
    private final double y;
    private final double z;
    private final boolean horizontalCollision;
    private final int ticks;
    /**
     * Whether the tick count is exact.
     */
    private final boolean ticksExact;

    public MovementUpdate(double deltaX, double deltaY, double deltaZ, double deltaXZ,
                          boolean onGround) {
        // Frames without a position get the origin, no horizontal collision, one tick and an
        // inexact tick count.
        this(deltaX, deltaY, deltaZ, deltaXZ, onGround, 0d, 0d, 0d, false, 1, false);
    }

    public MovementUpdate(double deltaX, double deltaY, double deltaZ, double deltaXZ,
                          boolean onGround, double x, double y, double z,
                          boolean horizontalCollision, int ticks, boolean ticksExact) {
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.deltaXZ = deltaXZ;
        this.onGround = onGround;
        this.x = x;
        this.y = y;
        this.z = z;
        this.horizontalCollision = horizontalCollision;
        // Ticks below 1 are clamped, so 0 or -3 becomes 1, and a caller dividing by getTicks never
        // divides by zero.
        this.ticks = Math.max(1, ticks);
        this.ticksExact = ticksExact;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaZ() {
        return deltaZ;
    }

    public double getDeltaY() {
        return deltaY;
    }

    public double getDeltaXZ() {
        return deltaXZ;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }

    public int getTicks() {
        return ticks;
    }

    /**
     * False for every frame built with the five-argument constructor.
     */
    public boolean isTicksExact() {
        return ticksExact;
    }
}
