package dev.prisma.ac.math;

/**
 * Coppia immutabile di float: x e' lo yaw, y il pitch.
 */
public final class Vec2f {

    private final float x;
    private final float y;

    public Vec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /** Differenza assoluta da other: lo yaw per la via piu' corta, il pitch cosi' com'e'. */
    public Vec2f absDelta(Vec2f other) {
        return new Vec2f(Math.abs(MathUtil.wrapDegrees(x - other.x)), Math.abs(y - other.y));
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
