/*
 * Carries the result of comparing a tick's observed movement with a predicted allowance, plus
 * optional detail groups that are filled in later. The constructors fix the base comparison values
 * as final fields. The package-private with* methods then fill in the detail, air, landing, climb,
 * brake, keep-sprint and push groups; each returns this, so the calls can be chained in any order.
 * The two exact-engine methods set flags afterwards. Any group never set keeps its defaults:
 * false, zero, null, or the values given in the field initializers.
 */
package dev.prisma.ac.prediction;

import dev.prisma.ac.data.PendingVelocity;

/**
 * Outcome of a motion prediction: the base displacement comparison plus the
 * optional airborne, landing, climb, brake and keep-sprint details.
 */
public final class Prediction {

    // ----- base displacement comparison ---------------------------------

    private boolean predictable;
    /**
     * Not final because explainedByExactEngine replaces it, just as it clears predictable.
     */
    private String reason;

    private final double allowed;
    private final double actual;
    private final double expectedDeltaY;
    private final double verticalOffset;
    /** Horizontal offset; defaults to {@code actual - allowed} in the short constructor. */
    private final double horizontalOffset;
    private final double downwardOffset;
    private final double jumpDeficit;

    // ----- split horizontal components ----------------------------------

    private double magnitudeOffset;
    /**
     * Stays 0 until withDetail supplies a value; only the magnitude offset has a constructor
     * default.
     */
    private double directionalOffset;

    /** Allowed budget including the held item; defaults to {@link #allowed}. */
    private double allowedWithItem;

    // ----- physics state observed at this tick --------------------------

    private boolean jumpTick;
    private boolean groundAtStart;
    private boolean groundAtEnd;
    private boolean pushed;
    /**
     * These three defaults hold only until withDetail runs, which overwrites all of them.
     */
    private int ticks = 1;
    private double jumpPower = 0.42;
    private double stepHeight = 0.6;
    private double maxUp;
    /**
     * Derived only inside withDetail, so it reads false on a prediction that never received
     * detail.
     */
    private boolean inAir;

    // ----- AIRBORNE justification ---------------------------------------

    private boolean airborne;
    private boolean airJumped;
    private boolean airTainted;
    private int airTicks;
    private double airRise;
    private double airApex;
    private double airDistance;
    private double airExcess;

    // ----- LANDING justification ----------------------------------------

    private boolean landed;
    /**
     * Meaningful only once landed is true, and landed can only be set by withLanding.
     */
    private boolean landedJumped;
    private boolean landedTainted;
    private int landedTicks;
    private double landedDistance;
    private double landedExcess;

    // ----- CLIMB relationship -------------------------------------------

    /** NaN until set through {@link #withClimb(double)}. */
    private double climbMaxUp = Double.NaN;

    // ----- engine links -------------------------------------------------

    private boolean explained;
    /**
     * Independent of explained: confirming leaves predictable and reason unchanged.
     */
    private boolean confirmed;

    // ----- brake / keep-sprint ------------------------------------------

    private boolean brakeJudged;
    /**
     * Meaningful only when brakeJudged is true; otherwise it keeps its default of 0.
     */
    private double brakeDeficit;
    private double brakeMomentum;

    /**
     * Set by withKeepSprint, so a zero excess can be told apart from a keep-sprint check that
     * never ran.
     */
    private boolean keepSprintJudged;
    private double keepSprintExcess;
    private double keepSprintAllowed;

    /**
     * Set separately from withBrake, so a brake can be judged with no push attached, and the
     * reverse.
     */
    private dev.prisma.ac.data.PendingVelocity brakePush;

    // ----- wire-up helpers ----------------------------------------------

    public Prediction(boolean predictable, String reason, double allowed, double actual,
                      double expectedDeltaY, double verticalOffset) {
        // The offset is derived as the excess over the allowance; for example, allowed 0.30 and
        // actual 0.36 give about 0.06, and a negative value means movement stayed under budget.
        // Downward offset and jump deficit start at 0.
        this(predictable, reason, allowed, actual, expectedDeltaY, verticalOffset,
                actual - allowed, 0.0, 0.0);
    }

    public Prediction(boolean predictable, String reason, double allowed, double actual,
                      double expectedDeltaY, double verticalOffset, double horizontalOffset,
                      double downwardOffset, double jumpDeficit) {
        this.predictable = predictable;
        this.reason = reason;
        this.allowed = allowed;
        this.actual = actual;
        this.expectedDeltaY = expectedDeltaY;
        this.verticalOffset = verticalOffset;
        this.horizontalOffset = horizontalOffset;
        this.downwardOffset = downwardOffset;
        this.jumpDeficit = jumpDeficit;
        // Until withDetail is called, the magnitude offset is the single horizontal offset.
        this.magnitudeOffset = horizontalOffset;
        // Until withDetail supplies a separate budget that includes the held item, both budgets
        // are equal.
        this.allowedWithItem = allowed;
    }

    /** Marks this prediction as explained by the exact engine: no longer predictable, with the given reason. */
    public void explainedByExactEngine(String why) {
        // Setting explained lets callers tell a non-predictable result reported by the engine from
        // one that was built non-predictable.
        this.predictable = false;
        this.reason = why;
        this.explained = true;
    }

    /** Marks this prediction as confirmed by the exact engine. */
    public void confirmedByExactEngine() {
        // Only raises the flag; the predictable state and reason from construction are kept.
        this.confirmed = true;
    }

    public boolean isConfirmedByExactEngine() { return confirmed; }
    public boolean isExplainedByExactEngine() { return explained; }

    /**
     * Can flip from true to false after construction through explainedByExactEngine, so read it
     * after engine processing.
     */
    public boolean isPredictable() { return predictable; }
    public String getReason() { return reason; }
    public double getAllowed() { return allowed; }
    public double getAllowedWithItem() { return allowedWithItem; }
    public double getActual() { return actual; }
    /** The horizontal offset. */
    public double getOffset() { return horizontalOffset; }
    /**
     * Equals getOffset until withDetail replaces it with the split magnitude component.
     */
    public double getMagnitudeOffset() { return magnitudeOffset; }
    public double getDirectionalOffset() { return directionalOffset; }
    public double getExpectedDeltaY() { return expectedDeltaY; }
    public double getVerticalOffset() { return verticalOffset; }
    public double getDownwardOffset() { return downwardOffset; }
    public double getJumpDeficit() { return jumpDeficit; }

    public boolean isJumpTick() { return jumpTick; }
    public boolean isGroundAtStart() { return groundAtStart; }
    public boolean isGroundAtEnd() { return groundAtEnd; }
    public boolean isPushed() { return pushed; }
    public int getTicks() { return ticks; }
    public double getJumpPower() { return jumpPower; }
    public double getStepHeight() { return stepHeight; }
    public double getMaxUp() { return maxUp; }
    /** True if neither the start nor the end was on the ground. */
    public boolean isInAir() { return inAir; }

    // ----- AIRBORNE accessors ------------------------------------------

    public boolean isAirborne() { return airborne; }
    public boolean isAirJumped() { return airJumped; }
    public boolean isAirTainted() { return airTainted; }
    public int getAirTicks() { return airTicks; }
    public double getAirRise() { return airRise; }
    public double getAirApex() { return airApex; }
    public double getAirDistance() { return airDistance; }
    public double getAirExcess() { return airExcess; }

    // ----- LANDING accessors -------------------------------------------

    public boolean hasLanded() { return landed; }
    public boolean isLandedJumped() { return landedJumped; }
    public boolean isLandedTainted() { return landedTainted; }
    public int getLandedTicks() { return landedTicks; }
    public double getLandedDistance() { return landedDistance; }
    public double getLandedExcess() { return landedExcess; }

    // ----- CLIMB accessor ----------------------------------------------

    /** The climb's maximum rise, or NaN if none was set. */
    public double getClimbMaxUp() { return climbMaxUp; }

    // ----- package setters ---------------------------------------------

    Prediction withDetail(double magnitudeOffset, double directionalOffset,
                          double allowedWithItem, boolean jumpTick,
                          boolean groundAtStart, boolean groundAtEnd, boolean pushed,
                          int ticks, double jumpPower, double stepHeight, double maxUp) {
        // Replaces every detail value at once, so a second call discards the first entirely rather
        // than merging with it.
        this.magnitudeOffset = magnitudeOffset;
        this.directionalOffset = directionalOffset;
        this.allowedWithItem = allowedWithItem;
        this.jumpTick = jumpTick;
        this.groundAtStart = groundAtStart;
        this.groundAtEnd = groundAtEnd;
        this.pushed = pushed;
        this.ticks = ticks;
        this.jumpPower = jumpPower;
        this.stepHeight = stepHeight;
        this.maxUp = maxUp;
        // In the air only when both endpoints are off the ground.
        this.inAir = !groundAtStart && !groundAtEnd;
        // Returning the same instance lets the with* calls chain after construction.
        return this;
    }

    /**
     * Unlike withLanding, the caller passes the airborne flag itself, so calling this with false
     * records air details while isAirborne still reads false.
     */
    Prediction withAir(boolean airborne, boolean airJumped, boolean airTainted, int airTicks,
                       double airRise, double airApex, double airDistance, double airExcess) {
        this.airborne = airborne;
        this.airJumped = airJumped;
        this.airTainted = airTainted;
        this.airTicks = airTicks;
        this.airRise = airRise;
        this.airApex = airApex;
        this.airDistance = airDistance;
        this.airExcess = airExcess;
        return this;
    }

    Prediction withLanding(boolean landedJumped, boolean landedTainted, int landedTicks,
                           double landedDistance, double landedExcess) {
        // Calling withLanding always marks the prediction as landed; nothing resets the flag
        // afterwards.
        this.landed = true;
        this.landedJumped = landedJumped;
        this.landedTainted = landedTainted;
        this.landedTicks = landedTicks;
        this.landedDistance = landedDistance;
        this.landedExcess = landedExcess;
        return this;
    }

    Prediction withClimb(double climbMaxUp) {
        // A NaN default separates "no climb" from a real 0 rise; test it with Double.isNaN,
        // because NaN compares unequal to everything, itself included.
        this.climbMaxUp = climbMaxUp;
        return this;
    }

    // ----- brake / keep-sprint accessors -------------------------------

    public boolean isBrakeJudged() { return brakeJudged; }
    public double getBrakeDeficit() { return brakeDeficit; }
    public double getBrakeMomentum() { return brakeMomentum; }

    public boolean isKeepSprintJudged() { return keepSprintJudged; }
    public double getKeepSprintExcess() { return keepSprintExcess; }
    public double getKeepSprintAllowed() { return keepSprintAllowed; }

    /** The push attached to this prediction; null when none was set. */
    public dev.prisma.ac.data.PendingVelocity getBrakePush() { return brakePush; }

    Prediction withBrakePush(dev.prisma.ac.data.PendingVelocity push) {
        // Passing null clears any push set earlier.
        this.brakePush = push;
        return this;
    }

    Prediction withBrake(double deficit, double momentum) {
        // The judged flag is what marks the deficit and momentum as real, since 0 values are also
        // the defaults.
        this.brakeJudged = true;
        this.brakeDeficit = deficit;
        this.brakeMomentum = momentum;
        return this;
    }

    /**
     * This parameter named allowed shadows the base field of the same name. It is stored in
     * keepSprintAllowed, and the final allowed field stays untouched.
     */
    Prediction withKeepSprint(double excess, double allowed) {
        this.keepSprintJudged = true;
        this.keepSprintExcess = excess;
        this.keepSprintAllowed = allowed;
        return this;
    }
}
