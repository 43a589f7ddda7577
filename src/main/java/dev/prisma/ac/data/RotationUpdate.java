/*
 * pairs a player's previous and new rotation and computes the yaw and pitch deltas once, in the
 * constructor; Lombok's @Getter adds getters for the stored fields.
 */
package dev.prisma.ac.data;

import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.math.Vec2f;
import lombok.Getter;

@Getter
public final class RotationUpdate {
    private final PlayerData data;
    private final Vec2f from;
    private final Vec2f to;
    private final Vec2f delta;
    private final Vec2f absDelta;

    public RotationUpdate(PlayerData data, Vec2f from, Vec2f to) {
        this.data = data;
        this.from = from;
        this.to = to;
        // only the yaw difference goes through MathUtil.wrapDegrees; the pitch difference is the
        // plain subtraction.
        this.delta = new Vec2f(MathUtil.wrapDegrees(to.getX() - from.getX()), to.getY() - from.getY());
        this.absDelta = to.absDelta(from);
    }

    public float getDeltaYaw() {
        return delta.getX();
    }

    public float getDeltaPitch() {
        return delta.getY();
    }

    public float getAbsDeltaYaw() {
        return absDelta.getX();
    }

    public float getAbsDeltaPitch() {
        return absDelta.getY();
    }

    /**
     * exact float comparison, so any nonzero change in yaw or pitch, however small, counts as a
     * rotation.
     */
    public boolean isStationary() {
        return delta.getX() == 0.0f && delta.getY() == 0.0f;
    }
}
