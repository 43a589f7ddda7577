package dev.prisma.ac.physics;

/**
 * Tick counts until a grounded player leaves the ground, taken from the
 * player physics simulation; {@link #UNKNOWN} when it cannot be evaluated.
 */
public final class EdgeTiming {
    /** Still grounded after every simulated tick. */
    public static final int NONE = Integer.MAX_VALUE;
    /** The simulation cannot evaluate this start. */
    public static final int UNKNOWN = -1;

    private EdgeTiming() {}

    /**
     * Ticks simulated from {@code start} until the first off-ground state, with
     * shift and jump released and the variant's last two flags off, for ticks
     * {@code 0..max}: the tick index at which the player is airborne,
     * {@link #NONE} when still grounded after {@code max}, {@link #UNKNOWN}
     * when the start is not grounded, there is no snapshot, or a tick falls
     * outside the model.
     */
    public static int ticksToFall(PlayerPhysics.State start, PlayerPhysics.Input keys, PlayerPhysics.Env env,
            PlayerPhysics.Variant v, CollisionSnapshot w, int max) {
        if (start == null || !start.onGround || w == null) return UNKNOWN;
        // Works on copies, so the caller's state and keys are left untouched.
        PlayerPhysics.State state = start.copy();
        PlayerPhysics.Input input = keys.copy();
        input.shift = false;
        input.jump = false;
        PlayerPhysics.Variant dropped = new PlayerPhysics.Variant(v.inputMode, v.horizontalZero, false, false);
        // The bound is inclusive, so up to max + 1 ticks are simulated. A result of 0 means the
        // player is airborne after the first tick.
        for (int tick = 0; tick <= max; tick++) {
            PlayerPhysics.Result r;
            try {
                r = PlayerPhysics.tick(state, input, env, dropped, w);
            } catch (RuntimeException outOfModel) {
                return UNKNOWN;
            }
            if (r.outOfModel != null) return UNKNOWN; // never treat an unsimulated state as grounded
            if (!r.after.onGround) return tick;
            state = r.after;
        }
        return NONE;
    }

    /**
     * Tick count for a shift swing: one less than {@code ticksToFall};
     * {@link #NONE} and {@link #UNKNOWN} pass through, and 0 maps to
     * {@link #UNKNOWN}.
     */
    public static int shiftK(int ticksToFall) {
        if (ticksToFall == NONE || ticksToFall == UNKNOWN) return ticksToFall;
        // Examples: 3 becomes 2 and 1 becomes 0. A result of 0 would give -1, which would clash
        // with UNKNOWN, so it is mapped to UNKNOWN explicitly.
        return ticksToFall >= 1 ? ticksToFall - 1 : UNKNOWN;
    }

    /** Tick count for a jump swing: {@code ticksToFall} unchanged. */
    public static int jumpK(int ticksToFall) {
        return ticksToFall;
    }
}
