package dev.prisma.ac.prediction;

/**
 * Dependency-free model of player horizontal movement integration: a tick's
 * input is scaled by an acceleration (base speed over ground friction cubed,
 * or a flat air acceleration off the ground), added to the velocity, and the
 * result is decayed by ground friction times 0.91 (or bare 0.91 in air).
 */
public final class MovementPredictor {

    private MovementPredictor() {}

    /** Output of {@link #predict}: the predicted displacement
     *  and the post-decay velocity that seeds the next tick. */
    public static final class Result {
        /** Predicted horizontal displacement this tick, X axis. */
        public final double moveX;
        /** Predicted horizontal displacement this tick, Z axis. */
        public final double moveZ;
        /** Post-friction velocity the next tick is seeded from, X axis. */
        public final double nextVelocityX;
        /** Post-friction velocity the next tick is seeded from, Z axis. */
        public final double nextVelocityZ;

        Result(double moveX, double moveZ, double nextVelocityX, double nextVelocityZ) {
            this.moveX = moveX;
            this.moveZ = moveZ;
            this.nextVelocityX = nextVelocityX;
            this.nextVelocityZ = nextVelocityZ;
        }

        /** Predicted horizontal distance this tick ({@code sqrt(moveX^2+moveZ^2)}). */
        public double distance() {
            return Math.sqrt(moveX * moveX + moveZ * moveZ);
        }
    }

    /** Base walking speed. */
    public static final double BASE_SPEED = 0.1D;

    // Roughly 0.6^3, so on default ground friction the acceleration equals the speed.
    private static final double ACCEL_CONSTANT = 0.21600002D;

    /**
     * Predicts the horizontal displacement and the post-friction velocity for
     * one movement tick. The input vector is normalized when longer than 1.
     *
     * @param velX          current velocity, X axis
     * @param velZ          current velocity, Z axis
     * @param yaw           player yaw in degrees
     * @param forward       forward movement input
     * @param sideways      sideways movement input
     * @param onGround      whether the player is on the ground
     * @param friction      ground block friction
     * @param sprinting     whether the player is sprinting
     * @param sneaking      whether the player is sneaking (0.3 input factor)
     * @param usingItem     whether an item use is in progress (0.2 input factor)
     * @param speedAmplifier Speed effect level (0 = none)
     * @param slownessAmplifier Slowness effect level (0 = none)
     */
    public static Result predict(double velX, double velZ, float yaw,
            float forward, float sideways, boolean onGround,
            double friction, boolean sprinting, boolean sneaking,
            boolean usingItem, int speedAmplifier, int slownessAmplifier) {
        // Friction decays the velocity after the move. For example, ground friction 0.6 gives
        // 0.546, and ice at 0.98 gives 0.8918.
        double tickFriction = onGround ? friction * 0.91D : 0.91D;

        double speedAttribute = BASE_SPEED;
        if (sprinting) speedAttribute *= 1.3D;
        // For example, Speed II (amplifier 2) multiplies the speed by 1.4.
        if (speedAmplifier > 0) speedAttribute *= 1.0D + 0.2D * speedAmplifier;
        // The clamp keeps speed from going negative. For example, level 6 leaves a factor of 0.1,
        // while level 7 would give -0.05 and becomes 0.
        if (slownessAmplifier > 0) speedAttribute *= Math.max(0.0D, 1.0D + (-0.15D) * slownessAmplifier);

        // On friction 0.6 the acceleration equals the speed (sprint 0.13). On ice 0.98 it is 0.1 ×
        // 0.216 / 0.941192 ≈ 0.023. A friction of 0 divides by zero.
        double acceleration = onGround
                ? speedAttribute * ACCEL_CONSTANT / (friction * friction * friction)
                : (sprinting ? 0.026D : 0.02D);

        // vx holds the forward input, vz the sideways input.
        double vx = forward;
        double vz = sideways;
        if (sneaking) {
            vx *= 0.3D;
            vz *= 0.3D;
        }
        if (usingItem) {
            vx *= 0.2D;
            vz *= 0.2D;
        }
        double inputSq = vx * vx + vz * vz;
        // Normalization runs after the sneak and item scaling, so a sneaking diagonal of (0.3,
        // 0.3), with a length of about 0.42, is left as it is. A full diagonal of (1, 1) becomes
        // 1/√2 on each axis.
        if (inputSq > 1.0D) {
            double length = Math.sqrt(inputSq);
            vx /= length;
            vz /= length;
        }

        vx *= acceleration;
        vz *= acceleration;
        double yawRad = Math.toRadians(yaw);
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        // Rotates the input by yaw. At yaw 0 forward points to +Z; at yaw 90 forward points to -X.
        double moveX = velX + vz * cos - vx * sin;
        double moveZ = velZ + vx * cos + vz * sin;

        // The displacement is taken before friction. Only the seed for the next tick is decayed.
        return new Result(moveX, moveZ,
                moveX * tickFriction, moveZ * tickFriction);
    }

    /**
     * Highest per-tick horizontal acceleration {@link #predict} can
     * apply with full input.
     */
    public static double maxAcceleration(boolean onGround, double friction,
            boolean sprinting, boolean sneaking, boolean usingItem,
            int speedAmplifier, int slownessAmplifier) {
        return maxAcceleration(onGround, friction, sprinting, sneaking,
                usingItem, speedAmplifier, slownessAmplifier, 0);
    }

    /**
     * {@link #maxAcceleration} with Swift Sneak applied: the sneak factor is
     * {@code min(1, 0.3 + 0.15 * level)}.
     */
    public static double maxAcceleration(boolean onGround, double friction,
            boolean sprinting, boolean sneaking, boolean usingItem,
            int speedAmplifier, int slownessAmplifier, int swiftSneakLevel) {
        // Mirrors the speed and acceleration logic in predict(). Keep the two in step.
        double speedAttribute = BASE_SPEED;
        if (sprinting) speedAttribute *= 1.3D;
        if (speedAmplifier > 0) speedAttribute *= 1.0D + 0.2D * speedAmplifier;
        if (slownessAmplifier > 0) speedAttribute *= Math.max(0.0D, 1.0D + (-0.15D) * slownessAmplifier);
        double acceleration = onGround
                ? speedAttribute * ACCEL_CONSTANT / (friction * friction * friction)
                : (sprinting ? 0.026D : 0.02D);
        if (sneaking) {
            // The sneak factor is 0.3 at level 0 and 0.75 at level 3. From 0.3 + 0.15 × 5 = 1.05,
            // level 5 and above are capped at 1.
            acceleration *= Math.min(1.0D, 0.3D + 0.15D * swiftSneakLevel);
        }
        if (usingItem) {
            acceleration *= 0.2D;
        }
        return acceleration;
    }

    /**
     * Ceiling of the horizontal acceleration a tick can apply, computed from
     * the movement speed attribute instead of potion levels.
     */
    public static double accelerationFromAttribute(boolean onGround,
            double friction, double attribute, boolean sprinting,
            boolean sneaking, double sneakFactor, boolean usingItem) {
        return accelerationFromAttribute(onGround, friction, attribute,
                sprinting, sneaking, sneakFactor, usingItem ? 0.2D : 1.0D,
                false);
    }

    /**
     * The factor-precise ceiling. {@code sneakFactor} and {@code itemFactor}
     * are clamped to [0, 1]; with {@code diagonal} a reduced factor is widened
     * by sqrt(2), capped at 1.
     */
    public static double accelerationFromAttribute(boolean onGround,
            double friction, double attribute, boolean sprinting,
            boolean sneaking, double sneakFactor, double itemFactor,
            boolean diagonal) {
        // The attribute is expected to include effect modifiers already; only sprinting is applied
        // here.
        double speed = attribute * (sprinting ? 1.3D : 1.0D);
        double accel = onGround
                ? speed * ACCEL_CONSTANT / (friction * friction * friction)
                : (sprinting ? 0.025999999D : 0.02D);
        // For example, itemFactor 0.2 with diagonal gives 0.2828. Sneaking at 0.3 with an item at
        // 0.2 gives 0.06, which diagonal widens to about 0.085. A factor of 1 is never widened.
        double f = Math.max(0.0D, Math.min(1.0D, itemFactor));
        if (sneaking) {
            f *= Math.max(0.0D, Math.min(1.0D, sneakFactor));
        }
        if (diagonal && f < 1.0D) {
            f = Math.min(1.0D, f * Math.sqrt(2.0D));
        }
        return accel * f;
    }

    /**
     * Block friction by type name: blue ice 0.989, other ice 0.98,
     * slime 0.8, anything else 0.6.
     */
    public static double frictionOf(String typeName) {
        if (typeName == null) return 0.6D;
        // BLUE_ICE must be tested before ICE because the substring test for ICE also matches it.
        // Substring matching also sends any other name containing ICE to 0.98.
        if (typeName.contains("BLUE_ICE")) return 0.989D;
        if (typeName.contains("ICE")) return 0.98D;
        if (typeName.contains("SLIME")) return 0.8D;
        return 0.6D;
    }
}
