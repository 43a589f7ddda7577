package dev.prisma.ac.data;

import dev.prisma.ac.check.movement.NoClipCells;
import dev.prisma.ac.util.Clock;

/** Movement-relevant state sampled for a player. */
public final class MovementContext {
    /**
     * Volatile makes each write visible to other threads. Updates spanning several fields are not
     * atomic.
     */
    public volatile boolean sprinting;
    public volatile boolean sneaking;
    public volatile boolean usingItem;
    /** When the current item use started (millis). */
    public volatile long usingSince;
    public volatile boolean inWater;

    public volatile boolean onClimbable;
    public volatile boolean onIce;
    public volatile boolean riptiding;
    public volatile int riptideSamples;
    /** Riding a boat or minecart. */
    public volatile boolean inBoat;
    public volatile boolean vehicleSupported;
    public volatile double vehicleY;
    /**
     * The player stands on something solid. Defaults to supported until a sample says otherwise.
     */
    public volatile boolean supportedByBlock = true;
    public volatile boolean waterBelow;
    /** The player's body overlaps a solid block. */
    public volatile boolean insideBlock;
    public final NoClipCells noclipCells = new NoClipCells();
    public volatile long portalSince;
    /** Whether the movement input axes below are known. */
    public volatile boolean inputKnown;
    public volatile boolean inputJump;
    public volatile boolean inputSprint;
    public volatile float inputForward;
    public volatile float inputSideways;
    /** Name of the block under the feet. */
    public volatile String blockBelowName = "";
    public volatile boolean inWeb;
    public volatile boolean weaving;
    public volatile boolean inPowderSnow;
    public volatile boolean inBubbleColumn;
    public volatile boolean inBerryBush;
    public volatile boolean dolphinsGrace;
    public volatile int jumpBoostAmplifier;
    /** When the player last had support under them. */
    public volatile long lastSupportedAt;
    public volatile int speedAmplifier;
    public volatile int slownessAmplifier;
    public volatile int depthStrider;
    public volatile float yaw;
    /** Whether {@link #yaw} holds a real value rather than the default. */
    public volatile boolean yawKnown;
    public volatile float pitch;
    public volatile boolean packetSprinting;
    public volatile boolean packetSneaking;
    public volatile int sneakChanges;
    public volatile boolean dead;
    public volatile long ceilingAt;
    /** Blocked sides of the player's box. */
    public volatile boolean blockedPosX;
    public volatile boolean blockedNegX;
    public volatile boolean blockedPosZ;
    public volatile boolean blockedNegZ;
    /** When the blocked flags were last set. */
    public volatile long blockedAt;
    /** A velocity packet is awaiting the next movement tick. */
    public volatile boolean velocityPending;
    public volatile int swiftSneak;
    public volatile int nearbyPushers;
    public volatile int nearbyHardColliders;
    public volatile int fastLava = -1;

    public volatile long vehicleSupportedAt;
    public volatile long vehicleWaterAt;
    public volatile long vehicleBounceAt;
    public volatile long vehicleMountedAt;
    public volatile long lastVehicleAt;
    public volatile long vehicleCorrectedAt;
    public volatile long vehiclePushedAt;
    /** Entity id of the vehicle, -1 when none. */
    public volatile int vehicleId = -1;
    public volatile boolean paddleLeft;
    public volatile boolean paddleRight;
    public volatile boolean paddleFresh;
    /** What is under the vehicle. */
    public volatile String vehicleGround = "";
    /** Tri-state answer to whether the rider can steer the vehicle. */
    public static final int CONTROL_UNKNOWN = -1, CONTROL_NO = 0, CONTROL_YES = 1;
    public volatile int vehicleControl = CONTROL_UNKNOWN;
    public volatile long vehicleControlAt;
    /** Type name of the vehicle the player rides. */
    public volatile String vehicleTypeName = "";
    public volatile String vehicleMissing = "";
    public volatile int vehicleStickSlots;

    public volatile long lastWaterAt;
    public volatile NearbySpecials nearby;
    public long nearbyQuietSince;
    public volatile long lastLavaAt;
    public volatile long lastClimbableAt;

    public boolean onClimbableNowOrRecently() {
        // A climbable within the last 150 ms still counts. A timestamp of 0 counts as never.
        return onClimbable || recent(lastClimbableAt, 150);
    }

    public boolean inWaterNowOrRecently() {
        return inWater || recent(lastWaterAt, 150);
    }
    public volatile long lastWebAt;
    public volatile long lastPowderSnowAt;
    public volatile long lastBerryBushAt;
    public volatile long lastBubbleAt;
    public volatile long lastGeyserAt;
    public volatile long lastHoneyAt;
    public volatile long lastBounceAt;
    public volatile long lastSoulSandAt;
    public volatile long lastEntitySupportAt;
    public volatile long lastPistonAt;
    public volatile long lastWallAt;
    public volatile long lastSoftSupportAt;
    /** Ground friction range the player walks on. */
    public volatile double frictionMin = 0.6;
    public volatile double frictionMax = 0.6;
    public volatile double attrSpeed = 0.1;
    public volatile double attrSpeedMin = 0.1;
    public volatile double attrSneak = 0.3;
    public volatile double attrJump = 0.42;
    /** Gravity attribute lo/hi. */
    public volatile double attrGravityMin = 0.08;
    public volatile double attrGravityMax = 0.08;
    public volatile double attrStep = 0.6;
    public volatile double attrBlockRange = 4.5;
    public volatile double attrScale = 1.0;
    /** Water and movement efficiency lo/hi. */
    public volatile double attrWaterEffMin;
    public volatile double attrWaterEffMax;
    public volatile double attrMoveEffMin;
    public volatile double attrMoveEffMax;
    /** Friction and air drag modifiers lo/hi. */
    public volatile double attrFrictionModMin = 1.0;
    public volatile double attrFrictionModMax = 1.0;
    public volatile double attrAirDragModMin = 1.0;
    public volatile double attrAirDragModMax = 1.0;
    /** Bounciness lo/hi. */
    public volatile double attrBouncinessMin;
    public volatile double attrBouncinessMax;
    public volatile boolean leatherBoots;
    public volatile boolean soulSpeed;
    public volatile double attrEntityRange = 3.0;
    public volatile double attrAttackSpeed = 4.0;
    public volatile int heldKnockbackLevel;
    public volatile boolean heldSpear;
    public volatile boolean heldSpearLunge;
    public volatile long spearSeenAt;
    /**
     * Only the array reference is volatile, not its elements.
     */
    public volatile float[] useSpeeds = {0.2f};
    public volatile double itemReach;
    public volatile double itemReachMargin;
    public volatile double attrAttackDamage = 1.0;
    public volatile double attrAttackKnockback;
    /** When the held item last changed (millis). */
    public volatile long heldItemChangedAt;
    /** Type of the item in the main hand. */
    public volatile String heldItemType = "";
    public volatile boolean lowPose;
    public volatile boolean lowPoseNotSwimming;
    public volatile boolean crawling;
    public volatile boolean serverSwimming;
    public volatile long serverSwimChangedAt;
    public volatile long crawlChangedAt;
    /** Trident state of each hand. */
    public volatile RiptideHands riptideHands = RiptideHands.NONE;
    public volatile boolean spinPose;
    public volatile long livingNearAt;
    /** Sky-coverage grid around the player, used to tell whether rain reaches them. */
    public volatile RainGrid rain = RainGrid.NONE;
    public volatile boolean attributesKnown;
    public volatile long lastLevitationAt;

    public volatile long lastSlowFallingAt;
    /** Levitation and Slow Falling, current and previous values. */
    public volatile VerticalEffects verticalEffects = VerticalEffects.NONE;
    /** When levitation runs out (millis), or Long.MAX_VALUE when absent or of unknown duration. */
    public volatile long levitationEndsAt = Long.MAX_VALUE;

    public static final class VerticalEffects {
        /**
         * Levitation -1 in both slots and no slow falling, so anyNowOrBefore is false.
         */
        public static final VerticalEffects NONE = new VerticalEffects(-1, false, -1, false, 0L);
        /** Levitation amplifier, -1 when absent. */
        public final int levitation;
        public final boolean slowFalling;
        public final int levitationBefore;
        public final boolean slowFallingBefore;
        public final long changedAt;

        public VerticalEffects(int levitation, boolean slowFalling, int levitationBefore, boolean slowFallingBefore, long changedAt) {
            this.levitation = levitation;
            this.slowFalling = slowFalling;
            this.levitationBefore = levitationBefore;
            this.slowFallingBefore = slowFallingBefore;
            this.changedAt = changedAt;
        }

        public boolean anyNowOrBefore() {
            return levitation >= 0 || slowFalling || levitationBefore >= 0 || slowFallingBefore;
        }
    }

    /** Riptide-relevant trident state of each hand, with when it last changed. */
    public static final class RiptideHands {
        public static final RiptideHands NONE = new RiptideHands(false, 0f, false, false, 0f, false, 0L);
        public final boolean mainTrident;
        public final float mainForce;
        public final boolean mainBreaks;
        public final boolean offTrident;
        public final float offForce;
        public final boolean offBreaks;
        public final long changedAt;

        public RiptideHands(boolean mainTrident, float mainForce, boolean mainBreaks, boolean offTrident,
                            float offForce, boolean offBreaks, long changedAt) {
            this.mainTrident = mainTrident;
            this.mainForce = mainForce;
            this.mainBreaks = mainBreaks;
            this.offTrident = offTrident;
            this.offForce = offForce;
            this.offBreaks = offBreaks;
            this.changedAt = changedAt;
        }

        public boolean trident(boolean off) {
            return off ? offTrident : mainTrident;
        }

        public float force(boolean off) {
            return off ? offForce : mainForce;
        }

        public boolean breaks(boolean off) {
            return off ? offBreaks : mainBreaks;
        }

        /** Either hand holds a trident with a non-zero force. */
        public boolean mayLaunch() {
            // && binds tighter than ||, so each hand is tested on its own.
            return mainTrident && mainForce != 0f || offTrident && offForce != 0f;
        }

        /** Returns this when nothing changed, otherwise a new state stamped with {@code now}. */
        public RiptideHands next(boolean mainTrident, float mainForce, boolean mainBreaks, boolean offTrident,
                                 float offForce, boolean offBreaks, long now) {
            // Float.compare treats NaN as equal to itself and tells 0.0 from -0.0. A NaN force
            // therefore does not yield a new state on every sample.
            if (mainTrident == this.mainTrident && Float.compare(mainForce, this.mainForce) == 0
                    && mainBreaks == this.mainBreaks && offTrident == this.offTrident
                    && Float.compare(offForce, this.offForce) == 0 && offBreaks == this.offBreaks) {
                return this;
            }
            // changedAt moves only when some field differs.
            return new RiptideHands(mainTrident, mainForce, mainBreaks, offTrident, offForce, offBreaks, now);
        }
    }

    /** Folds in a fresh sample; the previous values move to the "before" fields only when something changed. */
    public void sampleVerticalEffects(int levitation, boolean slowFalling, long now) {
        // Any negative input becomes -1 (absent), and amplifiers above 255 are clamped, so 300
        // becomes 255.
        int amp = levitation < 0 ? -1 : Math.min(255, levitation);
        VerticalEffects v = verticalEffects;
        // An unchanged sample keeps the same object and its changedAt.
        if (amp != v.levitation || slowFalling != v.slowFalling) {
            verticalEffects = new VerticalEffects(amp, slowFalling, v.levitation, v.slowFalling, now);
        }
    }

    /** Also records when levitation ends, from its remaining ticks (50 ms each). */
    public void sampleVerticalEffects(int levitation, boolean slowFalling, int levitationTicksLeft, long now) {
        sampleVerticalEffects(levitation, slowFalling, now);
        // Set on every call, even when the effect itself is unchanged. For example, 40 ticks left
        // gives now + 2000. This tests the raw levitation, not the clamped value.
        this.levitationEndsAt = levitation >= 0 && levitationTicksLeft >= 0
                ? now + 50L * levitationTicksLeft : Long.MAX_VALUE;
    }

    public volatile boolean blind;

    public volatile int foodLevel = 20;
    public volatile long lowFoodSince;
    public volatile long lastGlideAt;
    public volatile boolean elytraWorn;
    public volatile int hotbarAxes;
    public volatile long lastElytraWornAt;
    public volatile long fireworkUntil;
    public volatile boolean creative;

    public volatile long sampledAt;

    /**
     * Highest sky-covering block of each column in a SIZE x SIZE grid centred on (cx, cz), with the
     * millis each column has held its value.
     */
    public static final class RainGrid {
        /**
         * HALF 2 gives a 5 x 5 grid of 25 columns. UNKNOWN marks a column whose top is not known.
         */
        public static final int HALF = 2, SIZE = HALF * 2 + 1, SETTLE_TICKS = 100, UNKNOWN = Integer.MIN_VALUE;
        /** Margin applied around the footprint and the height bounds. */
        public static final double EDGE = 0.01;
        /**
         * settledAt 0 makes rainAt return null, and the null top puts every lookup outside the
         * grid.
         */
        public static final RainGrid NONE = new RainGrid(false, false, 0, 0, 0, null, null);

        public final boolean storm, playerWeather;
        public final long settledAt;
        public final int cx, cz;
        private final int[] top; // column top Y sky-covering from above, or UNKNOWN
        private final long[] since; // millis each column has stood continuously at its value, or 0

        public RainGrid(boolean storm, boolean playerWeather, long settledAt, int cx, int cz,
                        int[] top, long[] since) {
            this.storm = storm;
            this.playerWeather = playerWeather;
            this.settledAt = settledAt;
            this.cx = cx;
            this.cz = cz;
            this.top = top;
            this.since = since;
        }

        /** Builds a grid from fresh column tops, keeping the since stamp of every column whose top is unchanged. */
        public static RainGrid sample(RainGrid before, boolean storm, boolean playerWeather,
                                      long settledAt, int cx, int cz, int[] tops, long now) {
            if (tops == null) {
                // Returns the same instance when nothing relevant changed.
                if (before != null && before.top == null && before.storm == storm
                        && before.playerWeather == playerWeather && before.settledAt == settledAt) return before;
                return new RainGrid(storm, playerWeather, settledAt, cx, cz, null, null);
            }
            long[] since = new long[SIZE * SIZE];
            for (int dx = 0; dx < SIZE; dx++) {
                for (int dz = 0; dz < SIZE; dz++) {
                    // Row-major by dx. With cx 10, column x 8 is dx 0 and x 12 is dx 4.
                    int i = dx * SIZE + dz, x = cx - HALF + dx, z = cz - HALF + dz;
                    // Looked up by world coordinates, so when the centre moves, overlapping
                    // columns keep their stamps.
                    int was = before == null ? UNKNOWN : before.top(x, z);
                    // An UNKNOWN top always restamps to now. A match implies was is known, which
                    // also means before is non-null here.
                    since[i] = tops[i] != UNKNOWN && was == tops[i] ? before.since(x, z) : now;
                }
            }
            // Cloned, so later writes to the caller's array do not reach this grid.
            return new RainGrid(storm, playerWeather, settledAt, cx, cz, tops.clone(), since);
        }

        public int index(int x, int z) {
            if (top == null) return -1;
            int dx = x - cx + HALF, dz = z - cz + HALF;
            // Returns -1 outside the 5 x 5 window, which top and since map to UNKNOWN and 0.
            return dx < 0 || dx >= SIZE || dz < 0 || dz >= SIZE ? -1 : dx * SIZE + dz;
        }

        public int top(int x, int z) {
            int i = index(x, z);
            return i < 0 ? UNKNOWN : top[i];
        }

        /** When the column last took its current value (0 outside the grid). */
        public long since(int x, int z) {
            int i = index(x, z);
            return i < 0 ? 0 : since[i];
        }

        /**
         * TRUE when every column around the point is open below the lower height bound, FALSE in clear
         * weather or when every column is covered at or above the upper bound, null when unknown or
         * not yet stable for {@code grace} millis.
         */
        public Boolean rainAt(double x, double y, double z, double hMin, double hMax,
                              long now, long grace) {
            // With per-player weather, or before the world weather has settled for grace millis,
            // the answer is unknown.
            if (playerWeather || settledAt == 0 || now - settledAt < grace) return null;
            if (!storm) return Boolean.FALSE;
            // With y 64, hMin 0 and hMax 1.8: open is 63 and covered is 65. A column top below 63
            // is open, and a top at 65 or above is covered.
            int open = (int) Math.floor(y + hMin - EDGE), covered = (int) Math.floor(y + hMax + EDGE);
            boolean allOpen = true, allCovered = true;
            // The footprint spans a second column only within 0.01 of a block edge. For example, x
            // 10.005 checks columns 9 and 10.
            for (int bx = (int) Math.floor(x - EDGE); bx <= (int) Math.floor(x + EDGE); bx++) {
                for (int bz = (int) Math.floor(z - EDGE); bz <= (int) Math.floor(z + EDGE); bz++) {
                    int t = top(bx, bz);
                    long s = since(bx, bz);
                    if (t == UNKNOWN || s == 0 || now - s < grace) return null; // stable for the grace period
                    allOpen &= t < open;
                    allCovered &= t >= covered;
                }
            }
            // Columns that are neither all open nor all covered give null.
            return allOpen ? Boolean.TRUE : allCovered ? Boolean.FALSE : null;
        }
    }

    public static boolean recent(long at, long window) {
        // A timestamp of 0 means never. The window end is inclusive.
        return at != 0 && Clock.millis() - at <= window;
    }
}
