/*
 * Simulates one movement tick of a player against a CollisionSnapshot. tick copies the State, then
 * applies fluid pushes, the jump, input acceleration, a collision move with step-up and sneak-edge
 * clipping, drag and gravity, and finally block effects such as slime, honey, entangling cells and
 * bubbles. It returns a Result holding the new state, the displacement, the drag factors and a
 * per-axis Trace. Any situation the model does not cover is signalled by throwing OutOfModel from
 * a helper; tick catches it and returns a Result carrying the reason with default air factors. The
 * same collision and fluid helpers also back public queries on whether a box fits standing,
 * crouched or crawling, and on whether the feet or eyes are in water or lava.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Simulazione di un tick di movimento del giocatore contro una fotografia del mondo.
 */
public final class PlayerPhysics {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PlayerPhysics() {}

    /** Tabella del seno a 65536 passi in singola precisione. */
    private static final float[] SIN = new float[65536];

    /**
     * Protocol thresholds, mostly compared with >= (and == for 1.21.1). rules262, the lava-depth
     * re-measure, the bounce comparison and the isFree cell range all switch behaviour at these
     * values, so their numeric order decides which rule set a tick uses.
     */
    static final int PROTOCOL_1_21_1 = 767;
    static final int PROTOCOL_26_1 = 775;
    static final int PROTOCOL_26_2 = 776;
    static final int PROTOCOL_26_3 = 777;
    static {
        // Entry i holds sin(i * 2π / 65536), so the table spans exactly one full turn and sin/cos
        // below can index it with a 16-bit mask.
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 65536.0);
    }

    /**
     * 10430.378 is 65536 / (2π), which turns radians into a table index; the & 65535 mask wraps
     * negative angles and angles beyond one turn. Example: v = π/2 gives index 16384, and
     * SIN[16384] = 1.
     */
    static float sin(float v) { return SIN[(int) (v * 10430.378F) & 65535]; }
    /**
     * Adding 16384, a quarter of the table, gives cos(v) = sin(v + π/2). Example: v = 0 gives
     * index 16384, which yields 1.
     */
    static float cos(float v) { return SIN[(int) (v * 10430.378F + 16384.0F) & 65535]; }

    /**
     * Threshold used against squared lengths (stuck multipliers, collided against requested
     * movement, input vectors) and as the inward shrink of the box in isFree.
     */
    static final double EPS = 1.0E-7;
    private static final float DEG_TO_RAD = 0.017453292F;

    /**
     * Shapes are flat groups of six doubles: min x, y, z, then max x, y, z, relative to the cell
     * corner. This one is a slab 0.125 tall across the bottom of the cell, which boxes() returns
     * for cells flagged 4096 when the player is below their top or descending.
     */
    private static final double[] SCAFFOLD_BOTTOM = {0, 0, 0, 1, 0.125, 1};
    /**
     * Shared empty shape; callers only read it, and a length of 0 means the cell has no collision.
     */
    private static final double[] NO_BOXES = new double[0];

    /**
     * Mutable per-tick player state. stuck* are velocity multipliers set by makeStuck and consumed
     * by the next move; support* name the cell found under the feet and are valid only while
     * hasSupport is true.
     */
    public static final class State {
        public double x, y, z;
        public double vx, vy, vz;
        public boolean onGround, horizontalCollision;
        public int noJumpDelay;
        public double fallDistance;
        public boolean hasSupport;
        public int supportX, supportY, supportZ;
        public boolean onGroundNoBlocks;
        public double stuckX, stuckY, stuckZ;

        /**
         * Field-by-field copy. tick works on the copy, so the caller's State is never modified; a
         * field added to State must also be copied here, or each tick will start with its default
         * value.
         */
        public State copy() {
            State s = new State();
            s.x = x; s.y = y; s.z = z; s.vx = vx; s.vy = vy; s.vz = vz;
            s.onGround = onGround; s.horizontalCollision = horizontalCollision;
            s.noJumpDelay = noJumpDelay; s.fallDistance = fallDistance;
            s.hasSupport = hasSupport; s.supportX = supportX; s.supportY = supportY; s.supportZ = supportZ;
            s.onGroundNoBlocks = onGroundNoBlocks;
            s.stuckX = stuckX; s.stuckY = stuckY; s.stuckZ = stuckZ;
            return s;
        }
    }

    /** Input netti della simulazione, in gradi e nel verso del gioco. */
    public static final class Input {
        /**
         * Movement keys as signed amounts; input() turns them into the acceleration vector used by
         * moveRelative.
         */
        public float forward, strafe;
        public boolean jump, shift, sprinting, usingItem;
        /**
         * Multiplier applied when usingItem is set, but only outside inputMode 2, which uses a
         * fixed 0.2 instead.
         */
        public float useSpeed = 0.2F;
        public float yaw, pitch;

        /**
         * Also copies jumpBlocked and riptide, which are declared further down in the class.
         */
        public Input copy() {
            Input i = new Input();
            i.forward = forward; i.strafe = strafe; i.jump = jump; i.shift = shift;
            i.sprinting = sprinting; i.usingItem = usingItem; i.useSpeed = useSpeed;
            i.yaw = yaw; i.pitch = pitch; i.jumpBlocked = jumpBlocked; i.riptide = riptide;
            return i;
        }

        /**
         * Suppresses only the ground jump in tick; swimming up in water or lava still happens
         * while jump is held.
         */
        public boolean jumpBlocked;
        /** Potenza di lancio del tridente Riptide, zero se nessun lancio nel tick. */
        public float riptide;
    }

    /**
     * Attributes and rule switches for one tick. Speeds, gravity and step height are per-tick
     * values, and the protocol number selects among the version branches below.
     */
    public static final class Env {
        public double speed = 0.1, sneakSpeed = 0.3;
        public double jumpStrength = 0.42, gravity = 0.08, stepHeight = 0.6;
        public double scale = 1.0;
        /**
         * -1 means no jump boost. Level n adds 0.1 * (n + 1) to the jump power in jumpFromGround;
         * for example, level 0 adds 0.1.
         */
        public int jumpBoost = -1;
        public boolean weaving, dolphinsGrace, leatherBoots, soulSpeed;
        public double waterEfficiency, movementEfficiency;
        public int protocol = 774;
        public double frictionModifier = 1.0, airDragModifier = 1.0, bounciness = 0.0;
        /**
         * -1 means no levitation. Otherwise tick moves vy 20% of the way toward 0.05 * (n + 1)
         * each tick, in place of gravity.
         */
        public int levitation = -1;
        public boolean slowFalling;
        /**
         * 0 lets fallingBeforeMove choose by protocol; FALLING_BEFORE_MOVE or FALLING_AFTER_MOVE
         * force which falling flag selects slow-falling gravity.
         */
        public int slowFallRule;
        public static final int FALLING_BEFORE_MOVE = 1;
        public static final int FALLING_AFTER_MOVE = 2;
        public int fastLava = -1;
        public long flowChangedAfter = Long.MAX_VALUE;
        public boolean bubbles;
        public boolean mayFly;
        public boolean vfp26;

        public int mover = PLAYER;
        public static final int PLAYER = 0, MOB = 1, BOAT = 2;
    }

    /**
     * True only for exactly 1.21.1 (767) and for 774 or later. Protocols 768 to 773 and those
     * below 767 are therefore excluded, and riptideLaunch rejects them.
     */
    public static boolean bubblesModeled(int protocol) {
        return protocol == PROTOCOL_1_21_1 || protocol >= 774;
    }

    /**
     * A null snapshot passes through unchanged; a non-null one is swapped for its bubble view only
     * on protocols where bubbles are modelled.
     */
    public static CollisionSnapshot playerView(CollisionSnapshot w, int protocol) {
        return w != null && bubblesModeled(protocol) ? w.bubbleView() : w;
    }

    /**
     * From 26.2 on, friction and air drag go through modifiedFriction and wall or floor contact
     * goes through restitute instead of simply zeroing velocity.
     */
    static boolean rules262(Env env) { return env.protocol >= PROTOCOL_26_2; }

    /**
     * Scales the resistance (1 - friction) by the modifier and clamps the result to [0, 1].
     * Example: friction 0.6 with modifier 2 gives resistance 0.8, hence 0.2; modifier 0 always
     * yields 1, and modifier 1 returns friction unchanged.
     */
    static float modifiedFriction(float friction, float modifier) {
        float resistance = 1.0F - friction;
        float value = 1.0F - resistance * modifier;
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }

    /** L'attributo riduce la resistenza verso il valore base, non aggiunge un attrito all'aria. */
    static float verticalAirDrag(Env env) {
        // With airDragModifier 1 this stays 0.98; with 2 it becomes 1 - 0.02 * 2 = 0.96.
        return rules262(env) ? modifiedFriction(0.98F, (float) env.airDragModifier) : 0.98F;
    }

    /**
     * One hypothesis about the tick: the input mode, whether near-zero horizontal speed is zeroed
     * as a pair, and the pose box (crouch, crawl, swim). A caller can simulate several variants
     * and compare them.
     */
    public static final class Variant {
        public final int inputMode;
        public final boolean horizontalZero, slow, crouchBox, crawlBox, swim;
        public Variant(int inputMode, boolean horizontalZero, boolean slow, boolean crouchBox) {
            this(inputMode, horizontalZero, slow, crouchBox, false, false);
        }

        public Variant(int inputMode, boolean horizontalZero, boolean slow, boolean crouchBox, boolean crawlBox) {
            this(inputMode, horizontalZero, slow, crouchBox, crawlBox, false);
        }

        public Variant(int inputMode, boolean horizontalZero, boolean slow, boolean crouchBox, boolean crawlBox, boolean swim) {
            this.inputMode = inputMode;
            this.horizontalZero = horizontalZero; this.slow = slow; this.crouchBox = crouchBox; this.crawlBox = crawlBox; this.swim = swim;
        }
        public String label() {
            // Builds a compact tag; for example Variant(1, false, true, true) gives "in1asc".
            return "in" + inputMode + (horizontalZero ? "h" : "a") + (slow ? "s" : "") + (crouchBox ? "c" : "") + (crawlBox ? "k" : "") + (swim ? "n" : "");
        }
    }

    /**
     * Outcome of tick. outOfModel is null on success and holds a reason otherwise. align* are
     * per-axis products of the factors that carried the starting velocity through the tick, and
     * are 0 where a value was replaced outright.
     */
    public static final class Result {
        public final State after;
        public final double dx, dy, dz;
        public final String outOfModel;
        /**
         * Horizontal drag of the branch taken: water, lava or ground/air.
         */
        public final float drag;  // attrito orizzontale applicato
        public final double dragY;
        public final boolean fluid;

        public final double alignX, alignY, alignZ;
        public final boolean special;
        public final boolean slowFallFalling;
        /**
         * Difference in dragged gravity between the two choices of the falling flag, letting a
         * caller test the other slow-falling rule without simulating again.
         */
        public final double slowFallFlip;
        public final boolean bubbleOut, bubbled, bounceCeiling;

        /**
         * Copies the Trace fields into finals; align must not be null.
         */
        Result(State after, double dx, double dy, double dz, String outOfModel, float drag, double dragY, boolean fluid, Trace align) {
            this.after = after; this.dx = dx; this.dy = dy; this.dz = dz;
            this.outOfModel = outOfModel; this.drag = drag; this.dragY = dragY; this.fluid = fluid;
            this.alignX = align.x; this.alignY = align.y; this.alignZ = align.z; this.special = align.special;
            this.slowFallFalling = align.fallingUsed; this.slowFallFlip = align.fallFlip; this.bubbleOut = align.bubbleOut; this.bubbled = align.bubbled; this.bounceCeiling = align.bounceCeiling;
        }
    }

    /**
     * Thrown as control flow from deep helpers. The four-argument super call disables suppression
     * and the stack trace, which keeps each throw cheap.
     */
    static final class OutOfModel extends RuntimeException {
        /**
         * Marks failures from bubble handling; tick turns it into Result.bubbleOut.
         */
        final boolean bubble;

        OutOfModel(String reason) { this(reason, false); }

        OutOfModel(String reason, boolean bubble) {
            super(reason, null, false, false);
            this.bubble = bubble;
        }
    }

    /**
     * Output of fluids(): which fluids touch the box, and the deepest surface above the base of
     * the box for each.
     */
    static final class Fluids {
        boolean water, lava;
        double waterHeight, lavaHeight;
    }

    /**
     * Per-axis factors start at 1 and are multiplied by each drag or scale applied, or set to 0
     * when a component is overwritten. special records any influence outside plain drag and
     * gravity.
     */
    static final class Trace {
        double x = 1, y = 1, z = 1;
        boolean special;
        boolean fallingUsed;
        double fallFlip;
        boolean bubbleOut, bubbled, bounceCeiling;
    }

    /**
     * Record of one collision move. It holds the start and end positions, the horizontal request
     * after stuck scaling and sneak clipping, and whether the position was actually applied.
     * afterMove and effects read its flags.
     */
    static final class Move {
        final double fromX, fromY, fromZ, toX, toY, toZ, askX, askZ;
        final boolean recorded;
        boolean stuckReset;
        float speedFactor = 1.0F;
        boolean bounced, bounceCeiling, pushed, bubbled, bubbleCut, vertical;

        Move(double fromX, double fromY, double fromZ, double toX, double toY, double toZ, double askX, double askZ, boolean recorded) {
            this.fromX = fromX; this.fromY = fromY; this.fromZ = fromZ;
            this.toX = toX; this.toY = toY; this.toZ = toZ;
            this.askX = askX; this.askZ = askZ; this.recorded = recorded;
        }
    }

    /**
     * Returns min when value < min, otherwise at most max; it assumes min <= max.
     */
    private static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /**
     * Each step mutates the copied state in game order; an out-of-model case unwinds to the catch,
     * which still reports the displacement reached so far.
     */
    public static Result tick(State start, Input in, Env env, Variant v, CollisionSnapshot w) {
        // The copy keeps the caller's State intact and gives the catch a partial state to measure.
        State s = start.copy();
        double startX = s.x, startY = s.y, startZ = s.z;
        boolean fluid = false;
        Trace tr = new Trace();
        try {
            // The sizes are computed in float and then widened. At scale 1 the width is 0.6 and
            // the height 0.6 crawling, 1.5 crouched or 1.8 standing.
            double width = 0.6F * (float) env.scale;
            double height = (v.crawlBox ? 0.6F : v.crouchBox ? 1.5F : 1.8F) * (float) env.scale;
            float eyeHeight = (v.crawlBox ? 0.4F : v.crouchBox ? 1.27F : 1.62F) * (float) env.scale;
            // A ground jump out of shallow fluid is allowed up to this depth. An eye lower than
            // 0.4 disables it: at scale 0.5 a crawl eye of 0.2 gives 0.0.
            double lavaJumpHeight = eyeHeight < 0.4F ? 0.0 : 0.4;

            // The launch runs before the fluid test, so any step it takes changes which fluid
            // cells are touched.
            if (in.riptide > 0) riptideLaunch(s, in, env, width, height, w, tr);

            // baseAsDeep skips the flowing-fluid rejection here, but a bubble-column cell inside
            // the box still throws.
            Fluids fl = fluids(s, width, height, w, env.protocol, true);
            if (fl.water) WorldForces.push(s, width, height, w, env, true);
            if (fl.lava) WorldForces.push(s, width, height, w, env, false);
            fluid = fl.water || fl.lava;
            tr.special |= fluid;

            if (v.crawlBox && fl.lava) {
                throw new OutOfModel(Lang.t("posa bassa nella lava", "low pose in lava"));
            }

            if (v.swim && !fl.water) {
                throw new OutOfModel(Lang.t("nuoto fuori dall'acqua", "swimming out of water"));
            }

            if (fl.water) s.fallDistance = 0.0;

            // Sneaking in water sinks by 0.04 before the move.
            if (fl.water && in.shift) s.vy += -0.03999999910593033D;

            if (s.noJumpDelay > 0) s.noJumpDelay--;
            // In horizontalZero mode both components are zeroed only when the combined speed is
            // below 0.003 (9.0E-6 is 0.003 squared); otherwise each axis is tested alone. Example:
            // vx 0.002 and vz 0.0025 give 1.025E-5, which is kept here, while the per-axis rule
            // zeroes both.
            if (v.horizontalZero) {
                double speed2 = s.vx * s.vx + s.vz * s.vz;
                if (speed2 < 9.0E-6) { s.vx = 0; s.vz = 0; }
            } else {
                if (Math.abs(s.vx) < 0.003D) s.vx = 0.0D;
                if (Math.abs(s.vz) < 0.003D) s.vz = 0.0D;
            }
            if (Math.abs(s.vy) < 0.003D) s.vy = 0.0D;

            // Order matters. In water or lava, being airborne or deeper than lavaJumpHeight means
            // swimming up by 0.04. Otherwise a ground jump needs the ground (or shallow water), a
            // zero delay and no block, and it arms a 10-tick delay. Releasing jump clears the
            // delay. Example: on the ground in water 0.3 deep, 0.3 <= 0.4 leads to a ground jump.
            if (in.jump) {
                double depth = fl.lava ? fl.lavaHeight : fl.waterHeight;
                boolean inWater = fl.water && depth > 0;
                if (inWater && (!s.onGround || !(depth <= lavaJumpHeight))) s.vy += 0.03999999910593033D;
                else if (fl.lava && (!s.onGround || !(depth <= lavaJumpHeight))) s.vy += 0.03999999910593033D;
                else if ((s.onGround || inWater && depth <= lavaJumpHeight) && s.noJumpDelay == 0 && !in.jumpBlocked) {
                    // A block jump factor other than 1 marks the tick as special.
                    tr.special |= jumpFactor(s, w) != 1.0F;
                    jumpFromGround(s, in, env, w);
                    s.noJumpDelay = 10;
                }
            } else s.noJumpDelay = 0;

            // ma[0] is strafe and ma[1] is forward, after sneak and item scaling.
            float[] ma = input(in, env, v);
            // Swimming eases vy toward the vertical look component, -sin(pitch), at 0.085 per tick
            // when looking down steeper than 0.2 and at 0.06 otherwise. Looking upward applies
            // only while jumping or with fluid in the cell at y + 0.9.
            if (v.swim) {
                double horizontalLook = -lookSin(in.pitch, env.protocol);
                double lookDrag = horizontalLook < -0.2D ? 0.085D : 0.06D;
                if (horizontalLook <= 0.0D || in.jump || cell(w, CollisionSnapshot.floor(s.x), CollisionSnapshot.floor(s.y + 1.0 - 0.1D), CollisionSnapshot.floor(s.z)).fluid != 0) {
                    s.vy += (horizontalLook - s.vy) * lookDrag;
                    tr.y *= 1.0 - lookDrag;
                }
            }

            // Slow falling or levitation cancel the fall distance before the move.
            if (env.slowFalling || env.levitation >= 0) s.fallDistance = 0.0;
            // Captured before the move, because the slow-falling gravity rule can depend on the
            // state before or after it.
            boolean fallingAtStart = s.vy <= 0.0;
            Move mv;
            float drag;
            double dragY;

            if (fluid) {
                boolean fallingBefore = fallingAtStart;
                double startHeight = s.y;

                // Fluid gravity always uses the falling state from before the move.
                double gravityApplied = effectiveGravity(env, fallingBefore);
                if (fl.water) {
                    // Water drag is 0.9 sprinting and 0.8 otherwise. waterEfficiency blends the
                    // drag toward 0.546 and the acceleration toward the walking speed, at half
                    // strength while airborne. Example: efficiency 1 on the ground, not sprinting,
                    // gives drag 0.546 and acceleration 0.1.
                    float fbWaterDrag = in.sprinting ? 0.9F : 0.8F;
                    float fbAccel = 0.02F;
                    float depth = (float) env.waterEfficiency;
                    if (!s.onGround) depth *= 0.5F;
                    if (depth > 0.0F) {
                        fbWaterDrag += (0.54600006F - fbWaterDrag) * depth;
                        fbAccel += ((float) (env.speed * (in.sprinting ? 1.3 : 1.0)) - fbAccel) * depth;
                    }
                    // Overrides any efficiency blend.
                    if (env.dolphinsGrace) fbWaterDrag = 0.96F;
                    moveRelative(s, fbAccel, ma[0], ma[1], in.yaw);
                    mv = move(s, in, env, width, height, w);
                    afterMove(tr, mv);
                    // A climbable block touched sideways in water sets vy outright, so the y trace
                    // is zeroed.
                    if (s.horizontalCollision && onClimbable(s, w)) { s.vy = 0.2D; tr.y = 0; }
                    s.vx *= fbWaterDrag; s.vy *= 0.800000011920929D; s.vz *= fbWaterDrag;
                    // Runs after drag, so the fluid gravity fraction is not dragged in the same
                    // tick.
                    fluidFalling(s, gravityApplied, fallingBefore, in.sprinting);
                    drag = fbWaterDrag; dragY = 0.800000011920929D;
                    tr.x *= fbWaterDrag; tr.y *= dragY; tr.z *= fbWaterDrag;
                } else {
                    float fallingDrag = 0.5F;
                    moveRelative(s, 0.02F, ma[0], ma[1], in.yaw);
                    mv = move(s, in, env, width, height, w, true);
                    afterMove(tr, mv);
                    // From 26.1, or with vfp26, lava depth is measured again after the move; older
                    // protocols keep the depth from the start of the tick.
                    double lavaDepth = env.protocol < PROTOCOL_26_1 && !env.vfp26 ? fl.lavaHeight
                            : fluids(s, width, height, w, Math.max(env.protocol, PROTOCOL_26_1), true).lavaHeight;
                    // Shallow lava, no deeper than lavaJumpHeight, damps vertical speed by 0.8 and
                    // applies fluid gravity; deep lava halves every axis.
                    if (lavaDepth <= lavaJumpHeight) {
                        s.vx *= 0.5D; s.vy *= 0.800000011920929D; s.vz *= 0.5D;
                        fluidFalling(s, gravityApplied, fallingBefore, in.sprinting);
                        dragY = 0.800000011920929D;
                    } else { s.vx *= 0.5D; s.vy *= 0.5D; s.vz *= 0.5D; dragY = 0.5D; }
                    // Lava adds a quarter of gravity after drag, on top of any fluidFalling share.
                    if (gravityApplied != 0.0D) s.vy += -gravityApplied / 4.0D;
                    drag = fallingDrag;
                    tr.x *= fallingDrag; tr.y *= dragY; tr.z *= fallingDrag;
                }
                // Edge hop: after a sideways collision, the code checks whether the box offset by
                // the velocity, raised to 0.6 above the starting height, is free of solids and
                // fluid; if so, vy becomes 0.3.
                if (s.horizontalCollision && isFree(s, s.vx, s.vy + 0.6000000238418579 - s.y + startHeight, s.vz, width, height, w, in.shift, env.protocol)) {
                    s.vy = 0.30000001192092896; tr.y = 0;
                }
            } else {
                // Block friction applies only on the ground; in the air it is 1, so airDrag is
                // simply 0.91 (or its modified value).
                float friction = s.onGround ? cellBelow(s, w).friction : 1.0F;
                boolean rules = rules262(env);
                if (rules && s.onGround) friction = modifiedFriction(friction, (float) env.frictionModifier);
                float airDrag = friction * (rules ? modifiedFriction(0.91F, (float) env.airDragModifier) : 0.91F);
                float baseSpeed = (float) (env.speed * (in.sprinting ? 1.3D : 1.0D));
                // On the ground the acceleration is baseSpeed * 0.216 / friction³, about baseSpeed
                // at friction 0.6 and less on slipperier blocks; under rules262 any friction up to
                // 0.6 uses baseSpeed directly. In the air it is 0.02, or 0.026 sprinting. Example:
                // speed 0.1 sprinting at friction 0.6 gives about 0.13.
                float pre = s.onGround ? (rules && !(friction > 0.6D) ? baseSpeed : baseSpeed * (0.21600002F / (friction * friction * friction))) : (in.sprinting ? 0.025999999F : 0.02F);
                moveRelative(s, pre, ma[0], ma[1], in.yaw);
                // Climbing caps horizontal speed at ±0.15 and the descent at -0.15, zeroing the
                // trace on any axis that was clamped; sneaking while descending holds vy at 0
                // unless the feet cell is flagged 4096.
                double climbCap = 0.15000000596046448D;
                if (onClimbable(s, w)) {
                    tr.special = true;
                    s.fallDistance = 0.0;
                    if (Math.abs(s.vx) > climbCap) tr.x = 0;
                    if (Math.abs(s.vz) > climbCap) tr.z = 0;
                    if (s.vy < -climbCap) tr.y = 0;
                    s.vx = clamp(s.vx, -climbCap, climbCap);
                    s.vz = clamp(s.vz, -climbCap, climbCap);
                    s.vy = Math.max(s.vy, -climbCap);
                    if (s.vy < 0.0D && in.shift && !cell(w, CollisionSnapshot.floor(s.x), CollisionSnapshot.floor(s.y), CollisionSnapshot.floor(s.z)).has(4096)) {
                        s.vy = 0.0D; tr.y = 0;
                    }
                }
                mv = move(s, in, env, width, height, w, true);
                afterMove(tr, mv);
                // Taken after collision, so a landing or a ceiling hit has already zeroed or
                // bounced vy.
                boolean fallingAfterMove = s.vy <= 0.0D;
                // A sideways collision or a held jump on a climbable block sets vy to 0.2 after
                // the move.
                if ((s.horizontalCollision || in.jump) && onClimbable(s, w)) { s.vy = 0.2D; tr.y = 0; tr.special = true; }
                double vyNoClimb;
                // Levitation replaces gravity: vy moves 20% toward 0.05 * (level + 1).
                if (env.levitation >= 0) { vyNoClimb = s.vy + (0.05D * (env.levitation + 1) - s.vy) * 0.2D; tr.y *= 0.8D; }
                else {
                    // The falling flag chosen here decides whether slow-falling gravity applies;
                    // fallFlip keeps the difference to the other choice.
                    boolean fall = fallingBeforeMove(env) ? fallingAtStart : fallingAfterMove;
                    vyNoClimb = s.vy - effectiveGravity(env, fall);
                    tr.fallingUsed = fall;
                    tr.fallFlip = effectiveGravity(env, fall) - effectiveGravity(env, !fall);
                }
                float modifiedAirDrag = verticalAirDrag(env);
                // Gravity comes first, then drag: vy = (vy - g) * 0.98. Example: vy 0 with g 0.08
                // gives -0.0784.
                s.vx *= airDrag; s.vy = vyNoClimb * modifiedAirDrag; s.vz *= airDrag; drag = airDrag; dragY = modifiedAirDrag;
                tr.x *= airDrag; tr.y *= dragY; tr.z *= airDrag;
                // fallFlip is dragged like vy so it matches the stored velocity.
                tr.fallFlip *= dragY;
            }

            // Block effects run after drag, on the final velocity of the tick.
            effects(s, in, env, mv, width, height, w, tr);

            return new Result(s, s.x - startX, s.y - startY, s.z - startZ, null, drag, dragY, fluid, tr);
        } catch (OutOfModel oom) {
            // Fuori modello: il tick resta con i fattori standard dell'aria.
            Trace mTr = new Trace();
            // On failure the trace reports plain air factors, 0.91 horizontally and 0.98
            // vertically, instead of any partial values.
            mTr.x = mTr.z = 0.91F; mTr.y = 0.98F;
            // bubbleOut is also set when a bubble push already applied before a later failure.
            mTr.bubbleOut = oom.bubble || tr.bubbled;
            return new Result(s, s.x - startX, s.y - startY, s.z - startZ, oom.getMessage(),
                    0.91F, 0.98F, fluid, mTr);
        }
    }

    /**
     * Adds a velocity of magnitude in.riptide along the look direction. On the ground it also
     * performs an upward move of 1.2 before the main tick, but only after rejecting cases it does
     * not model: stuck state, special cells in the swept column, a bouncy ceiling, or a current
     * that would change the velocity.
     */
    static void riptideLaunch(State s, Input in, Env env, double width, double height, CollisionSnapshot w, Trace tr) {
        if (!bubblesModeled(env.protocol)) throw new OutOfModel(Lang.t("lancio Riptide su un client non verificato", "Riptide launch on an unverified client"));
        float launchX = -lookSin(in.yaw, env.protocol) * lookCos(in.pitch, env.protocol);
        float launchY = -lookSin(in.pitch, env.protocol);
        float launchZ = lookCos(in.yaw, env.protocol) * lookCos(in.pitch, env.protocol);
        // The look vector is normalized by its own length, so table rounding cancels and the added
        // speed equals power exactly. Example: yaw 0 and pitch 0 with power 3 give (0, 0, 3).
        float spin = (float) Math.sqrt(launchX * launchX + launchY * launchY + launchZ * launchZ);
        float power = in.riptide;
        launchX *= power / spin;
        launchY *= power / spin;
        launchZ *= power / spin;

        s.vx += launchX;
        s.vy += launchY;
        s.vz += launchZ;
        tr.special = true;
        if (!s.onGround) return;

        // Pending stuck multipliers would scale the launch step, so that case is rejected.
        if (s.stuckX * s.stuckX + s.stuckY * s.stuckY + s.stuckZ * s.stuckZ > EPS) throw new OutOfModel(Lang.t("lancio Riptide da incastrato", "Riptide launch while stuck"));

        final double upwardPref = 1.1999999284744263D;
        final double halfWidth = width / 2;
        final int minX = CollisionSnapshot.floor(s.x - halfWidth);
        final int maxX = CollisionSnapshot.floor(s.x + halfWidth);
        final int minY = CollisionSnapshot.floor(s.y);
        // The scanned column covers the box from the feet up to its top plus the 1.2 lift.
        final int maxY = CollisionSnapshot.floor(s.y + upwardPref + height);
        final int minZ = CollisionSnapshot.floor(s.z - halfWidth);
        final int maxZ = CollisionSnapshot.floor(s.z + halfWidth);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    CellInfo cell = cell(w, x, y, z);
                    if (cell.stuck != 0 || cell.has(8) || cell.has(64) || cell.has(512) || cell.has(32768) || cell.has(16384) || cell.fluid == 2) throw new OutOfModel(Lang.t("blocco speciale nel passo del lancio Riptide", "special block in the Riptide launch step"));
                }
            }
        }
        // The launch step asks for pure vertical motion of 1.2 and does not trigger the later
        // fluid push.
        Move launchMove = move(s, in, env, width, height, w, false, 0.0D, upwardPref, 0.0D);
        if (launchMove.vertical && rules262(env) && env.bounciness != 0.0D) throw new OutOfModel(Lang.t("lancio Riptide contro un soffitto con rimbalzo", "Riptide launch into a ceiling with bounciness"));
        // Una corrente che cambierebbe la velocita' nel passo di lancio non e' modellata.
        State probe = s.copy();
        // The pushes run on a probe copy, so s is untouched; only a change in velocity counts as a
        // current.
        boolean water = WorldForces.push(probe, width, height, w, env, true);
        if (env.protocol >= PROTOCOL_26_1) water |= WorldForces.push(probe, width, height, w, env, false);
        if (water && (probe.vx != s.vx || probe.vy != s.vy || probe.vz != s.vz))
            throw new OutOfModel(Lang.t("corrente nel passo del lancio Riptide",
                    "current in the Riptide launch step"));
        afterMove(tr, launchMove);
    }

    /**
     * Folds the flags of one move into the trace. A bubble cut zeroes y, a stuck reset zeroes
     * every axis, and the block speed factor scales x and z.
     */
    static void afterMove(Trace tr, Move mv) {
        tr.special |= mv.stuckReset || mv.bounced || mv.speedFactor != 1.0F || mv.pushed || mv.bubbled;
        tr.bubbled |= mv.bubbled;
        tr.bounceCeiling |= mv.bounceCeiling;
        if (mv.bubbleCut) tr.y = 0.0;
        if (mv.stuckReset) { tr.x = 0.0; tr.y = 0.0; tr.z = 0.0; }
        tr.x *= mv.speedFactor;
        tr.z *= mv.speedFactor;
    }

    static double effectiveGravity(Env env, boolean falling) {
        // Slow falling caps gravity at 0.01 only while falling; for example, 0.08 becomes 0.01.
        return falling && env.slowFalling ? Math.min(env.gravity, 0.01) : env.gravity;
    }

    static boolean fallingBeforeMove(Env env) {
        // Rule 0 uses the state from before the move on protocols up to 1.21.1 and the state after
        // it on later ones.
        return env.slowFallRule == 0
                ? env.protocol <= PROTOCOL_1_21_1 : env.slowFallRule == Env.FALLING_BEFORE_MOVE;
    }

    /**
     * Applies gravity/16 after fluid drag; sprinting or zero gravity skip it. Near 0.005 the snap
     * to -0.003 can never trigger, because both tests compare vy with that same value. Example
     * with slow-falling gravity 0.01: vy 0.001 is 0.004 from 0.005 but within 0.003 of 0.000625,
     * so vy becomes -0.003.
     */
    static void fluidFalling(State s, double gravity, boolean falling, boolean sprinting) {
        if (gravity == 0.0 || sprinting) return;
        if (falling && Math.abs(s.vy - 0.005) >= 3.0E-3 && Math.abs(s.vy - gravity / 16.0) < 3.0E-3) {
            s.vy = -0.003;
        } else {
            s.vy -= gravity / 16.0;
        }
    }

    private static void jumpFromGround(State s, Input in, Env env, CollisionSnapshot w) {
        // Power is jumpStrength times the block jump factor, plus 0.1 * (level + 1) for jump
        // boost; with no boost it adds 0.
        float jumpPower = (float) env.jumpStrength * jumpFactor(s, w) + (env.jumpBoost >= 0 ? 0.1F * (env.jumpBoost + 1.0F) : 0);
        if (!(jumpPower <= 1.0E-5F)) {
            // max keeps a faster upward speed the player already has.
            s.vy = Math.max(jumpPower, s.vy);
            if (in.sprinting) {
                float radians = in.yaw * DEG_TO_RAD;
                // A sprint jump adds 0.2 along the facing direction; at yaw 0 that is +0.2 on z.
                s.vx += -sin(radians) * 0.2;
                s.vz += cos(radians) * 0.2;
            }
        }
    }

    /**
     * Mode 2 scales raw keys by the item factor 0.2, the sneak factor and 0.98. Other modes
     * normalize the keys, apply 0.98, useSpeed and sneak, then stretch the vector so that a
     * diagonal keeps the same per-axis value as a straight input. Example: diagonal keys give
     * 0.693 per axis, length 0.98, stretched by √2 and capped at 1, hence 0.7071 per axis.
     */
    static float[] input(Input in, Env env, Variant v) {
        float strafe = in.strafe;
        float forward = in.forward;
        if (v.inputMode == 2) {
            if (in.usingItem) { strafe *= 0.2F; forward *= 0.2F; }
            if (v.slow) { float sneak = (float) env.sneakSpeed; strafe *= sneak; forward *= sneak; }
            return new float[]{strafe * 0.98F, forward * 0.98F};
        }
        float keys = (float) Math.sqrt(strafe * strafe + forward * forward);
        // No keys, or keys too small to normalize, produce no acceleration.
        if (keys < 1.0E-4F) return new float[]{0, 0};
        strafe /= keys;
        forward /= keys;
        strafe *= 0.98F;
        forward *= 0.98F;
        if (in.usingItem) { strafe *= in.useSpeed; forward *= in.useSpeed; }
        if (v.slow) { float sneak = (float) env.sneakSpeed; strafe *= sneak; forward *= sneak; }
        float length = (float) Math.sqrt(strafe * strafe + forward * forward);
        if (length > 0.0F) {
            float inverse = 1.0F / length;
            float nx = strafe * inverse, nz = forward * inverse;
            float ax = Math.abs(nx), az = Math.abs(nz);
            // m is the smaller component over the larger, so d = √(1 + m²) is the factor from the
            // unit circle out to the unit square in that direction.
            float m = az > ax ? ax / az : az / ax;
            float d = (float) Math.sqrt(1.0F + m * m);
            float scaled = Math.min(length * d, 1.0F);
            strafe = nx * scaled;
            forward = nz * scaled;
        }
        return new float[]{strafe, forward};
    }

    /**
     * Adds speed times the input vector rotated by yaw. A vector longer than 1 is normalized
     * first, and a squared length below EPS adds nothing. Example: yaw 90 with forward 1 and speed
     * 0.1 subtracts 0.1 from vx.
     */
    static void moveRelative(State s, float speed, float xxa, float zza, float yaw) {
        double rx = xxa, rz = zza;
        double euclide = rx * rx + rz * rz;
        if (euclide < EPS) return;
        if (euclide > 1.0D) {
            double length = Math.sqrt(euclide);
            if (length < 9.999999747378752E-6) return;
            rx /= length;
            rz /= length;
        }
        rx *= speed; rz *= speed;
        float yawRad = yaw * DEG_TO_RAD;
        float sin = sin(yawRad), cos = cos(yawRad);
        s.vx += rx * cos - rz * sin;
        s.vz += rz * cos + rx * sin;
    }

    static Fluids fluids(State s, double width, double height, CollisionSnapshot w, int protocol) {
        return fluids(s, width, height, w, protocol, false);
    }

    /**
     * Scans cells from 0.001 above the feet to just under the top of the box. A fluid cell counts
     * when its surface reaches the feet line, and depth is measured from the base of the box (from
     * 26.1) or from the feet line. Example: feet at 64.0 in water of own height 0.5 with air above
     * give depth 0.5, or 0.499 on older protocols.
     */
    static Fluids fluids(State s, double width, double height, CollisionSnapshot w, int protocol, boolean baseAsDeep) {
        boolean current775 = protocol >= PROTOCOL_26_1;
        Fluids out = new Fluids();
        double[] table = box(s.x, s.y, s.z, width, height);
        double feetLine = table[1] + 0.001;
        // The upper bounds come from ceil and the loops use <, so a box edge lying exactly on a
        // cell boundary does not include the next cell.
        int x0 = CollisionSnapshot.floor(table[0] + 0.001), x1 = ceil(table[3] - 0.001);
        int y0 = CollisionSnapshot.floor(feetLine), y1 = ceil(table[4] - 0.001);
        int z0 = CollisionSnapshot.floor(table[2] + 0.001), z1 = ceil(table[5] - 0.001);
        for (int bx = x0; bx < x1; bx++) {
            for (int by = y0; by < y1; by++) {
                for (int bz = z0; bz < z1; bz++) {
                    CellInfo cell = cell(w, bx, by, bz);
                    if (cell.fluid == 0) continue;
                    // A bubble-column cell in the box always throws, even with baseAsDeep.
                    if (cell.has(512)) throw new OutOfModel(Lang.t("colonna di bolle", "bubble column"));
                    float localHeight = fluidHeight(w, bx, by, bz, cell);
                    double surface = current775 ? (double) by + localHeight : by + localHeight;
                    double base = current775 ? table[1] : feetLine;
                    if (surface >= feetLine) {
                        // Flowing fluid is only rejected when the caller does not treat it as
                        // plain depth.
                        if (!baseAsDeep && flowing(w, bx, by, bz, cell)) {
                            throw new OutOfModel(cell.fluid == 1 ? Lang.t("corrente d'acqua", "water current") : Lang.t("corrente di lava", "lava current"));
                        }
                        if (cell.fluid == 1) {
                            out.water = true; out.waterHeight = Math.max(surface - base, out.waterHeight);
                        } else {
                            out.lava = true; out.lavaHeight = Math.max(surface - base, out.lavaHeight);
                        }
                    }
                }
            }
        }
        return out;
    }

    static float fluidHeight(CollisionSnapshot w, int x, int y, int z, CellInfo cell) {
        // A cell with the same fluid above counts as full height 1, since the surface lies higher.
        return cell(w, x, y + 1, z).fluid == cell.fluid ? 1.0F : cell.ownHeight();
    }

    /**
     * Reports a cell as flowing when it is falling or when any of the four horizontal neighbours
     * yields a nonzero height difference. A neighbour holding another fluid is ignored. An empty
     * neighbour that is not a full cube is compared through the cell below it, offset by
     * 0.8888889. Example: own height 0.5 with every neighbour at 0.5 gives 0 on each side, so the
     * cell is still.
     */
    static boolean flowing(CollisionSnapshot w, int x, int y, int z, CellInfo cell) {
        if (cell.fluidFalling) return true;
        float ownHeight = cell.ownHeight();
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        for (int[] d : dirs) {
            CellInfo n = cell(w, x + d[0], y, z + d[1]);
            if (!affectsFlow(n, cell)) continue;
            float neighborHeight = n.fluid == cell.fluid ? n.ownHeight() : 0;
            float depth = 0;
            if (neighborHeight == 0) {
                if (!n.fullCube) {
                    CellInfo below = cell(w, x + d[0], y - 1, z + d[1]);
                    if (affectsFlow(below, cell)) {
                        float neighborBelowHeight = below.fluid == cell.fluid ? below.ownHeight() : 0;
                        if (neighborBelowHeight > 0) {
                            // Fluid below a solid but non-full neighbour is outside the model.
                            if (n.solid()) throw new OutOfModel(Lang.t("liquido accanto a un blocco non pieno", "liquid next to a non-full block"));
                            depth = ownHeight - (neighborBelowHeight - 0.88888890F);
                        }
                    }
                }
            } else if (neighborHeight > 0) {
                depth = ownHeight - neighborHeight;
            }
            if (depth != 0) return true;
        }
        return false;
    }

    static boolean affectsFlow(CellInfo neighbor, CellInfo cell) {
        // True when the neighbour has no fluid or the same fluid, so a different fluid never
        // counts toward the flow test.
        return neighbor.fluid == 0 || neighbor.fluid == cell.fluid;
    }

    /**
     * The offset box is shrunk by EPS for the solid test, then rejected when any cell it covers
     * holds fluid. From 26.3 the upper cell bound is floor + 1, so an edge exactly on an integer
     * includes that cell: a top at 65.0 scans up to cell 65 instead of 64.
     */
    static boolean isFree(State s, double x, double y, double z, double width, double height, CollisionSnapshot w, boolean descending, int protocol) {
        double[] table = moved(box(s.x, s.y, s.z, width, height), x, y, z);
        double eps = EPS;
        double[] inner = {table[0] + eps, table[1] + eps, table[2] + eps, table[3] - eps, table[4] - eps, table[5] - eps};
        if (anyIntersects(inner, w, s.y, descending)) return false;
        boolean exclusiveUpper = protocol >= PROTOCOL_26_3;
        int x1 = exclusiveUpper ? CollisionSnapshot.floor(table[3]) + 1 : ceil(table[3]);
        int y1 = exclusiveUpper ? CollisionSnapshot.floor(table[4]) + 1 : ceil(table[4]);
        int z1 = exclusiveUpper ? CollisionSnapshot.floor(table[5]) + 1 : ceil(table[5]);
        for (int bx = CollisionSnapshot.floor(table[0]); bx < x1; bx++) {
            for (int by = CollisionSnapshot.floor(table[1]); by < y1; by++) {
                for (int bz = CollisionSnapshot.floor(table[2]); bz < z1; bz++) {
                    if (cell(w, bx, by, bz).fluid != 0) return false;
                }
            }
        }
        return true;
    }

    /**
     * Integer ceiling by truncation: 1.2 gives 2, -1.5 gives -1. It assumes the value fits in an
     * int.
     */
    static int ceil(double value) {
        int result = (int) value;
        return value > result ? result + 1 : result;
    }

    /**
     * Only the feet cell is tested. Flag 2 means climbable, but with flag 64 and without 4096 the
     * cell is out of model; a cell flagged 1024 above one flagged 2048 is also rejected.
     */
    static boolean onClimbable(State s, CollisionSnapshot w) {
        int x = CollisionSnapshot.floor(s.x), y = CollisionSnapshot.floor(s.y), z = CollisionSnapshot.floor(s.z);
        CellInfo cell = cell(w, x, y, z);
        if (cell.has(2)) {
            if (cell.has(64) && !cell.has(4096)) throw new OutOfModel("impalcatura");
            return true;
        }
        if (cell.has(1024) && cell(w, x, y - 1, z).has(2048)) {
            throw new OutOfModel(Lang.t("botola sopra una scala", "trapdoor above a ladder"));
        }
        return false;
    }

    static void effects(State s, Input in, Env env, Move mv, double width, double height, CollisionSnapshot w, Trace tr) {
        // On the named slime surface and not sneaking, a nearly still vy damps horizontal speed by
        // 0.4 + 0.2|vy|; for example, vy 0 keeps 40%.
        if (s.onGround) {
            CellInfo legacy = onPosLegacyCell(s, w);
            if (legacy.name.equals("SLIME_BLOCK") && !in.shift) {
                double groundMotion = Math.abs(s.vy);
                if (groundMotion < 0.1D) {
                    double xlock = 0.4D + groundMotion * 0.2D;
                    s.vx *= xlock;
                    s.vz *= xlock;
                    tr.x *= xlock;
                    tr.z *= xlock;
                    tr.special = true;
                }
            }
        }

        // Stuck type found in the swept cells; it must be one and the same for the whole tick.
        int stucking = 0;
        boolean slid = false;
        int centerX = CollisionSnapshot.floor(s.x), centerY = CollisionSnapshot.floor(s.y), centerZ = CollisionSnapshot.floor(s.z);
        // Cells come in the order the collision crossed them, so the first honey slide and
        // entangle match the order of movement.
        for (Long cellKey : sweptCells(mv, s, width, height)) {
            long key = cellKey;
            // Chiave impacchettata: x nei 22 bit alti, y e z in 21 bit con segno.
            int x = (int) (key >> 42), y = (int) (key << 22 >> 43), z = (int) (key << 43 >> 43);
            CellInfo cell = cell(w, x, y, z);
            if (cell.stuck != 0) {
                // Type 3 counts only while the feet-centre cell is also type 3.
                if (cell.stuck == 3 && cell(w, centerX, centerY, centerZ).stuck != 3) continue;
                if (stucking != 0 && stucking != cell.stuck) throw new OutOfModel(Lang.t("due blocchi che incastrano diversi", "two different entangling blocks"));
                stucking = cell.stuck;
            }
            // A flag-8 cell slides only while honeySliding holds; the trace factor mirrors the
            // horizontal damping in honeySlide.
            if (cell.has(8) && honeySliding(x, y, z, s, width)) {
                double didTick = s.vy / 0.9800000190734863D + 0.08D;
                if (didTick < -0.13D) { double lock = -0.05D / didTick; tr.x *= lock; tr.z *= lock; }
                tr.y = 0.0;
                tr.special = true;
                honeySlide(s);
                slid = true;
            }
        }

        // The multipliers take effect in the next tick's move, not in this one.
        if (stucking != 0) {
            tr.special = true;
            makeStuck(s, stucking, env.weaving);
            s.fallDistance = 0;
        }

        if (env.bubbles) {
            try {
                // Honey and bubbles in one tick are not modelled, and every failure in this block
                // is rewrapped by WorldForces.bubbleOut.
                if (slid && mv.bubbled) throw new OutOfModel(Lang.t("miele e bolle nello stesso tick", "honey and bubbles in the same tick"));
                if (WorldForces.bubbleNear(mv, width, height, w) && env.protocol >= 774) {
                    WorldForces.bubbles(s, env, mv, width, height, w, tr, slid);
                }
            } catch (OutOfModel e) { throw WorldForces.bubbleOut(e); }
        }
    }

    /**
     * Sets the next move's multipliers by type. Type 1 gives 0.25 and 0.05, or 0.5 and 0.25 with
     * weaving; type 2 gives 0.8 and 0.75; any other type gives 0.9 and 1.5.
     */
    static void makeStuck(State s, int stuck, boolean weaving) {
        if (stuck == 1) {
            s.stuckX = weaving ? 0.5D : 0.25D; s.stuckY = weaving ? 0.25D : 0.05000000074505806D; s.stuckZ = s.stuckX;
        } else if (stuck == 2) {
            s.stuckX = 0.800000011920929D; s.stuckY = 0.75D; s.stuckZ = 0.800000011920929D;
        } else {
            s.stuckX = 0.8999999761581421D; s.stuckY = 1.5D; s.stuckZ = 0.8999999761581421D;
        }
    }

    /**
     * Returns the stuck type of the box at a position, or 0. Cells missing from the snapshot count
     * as 0 instead of throwing; type 3 counts only when the feet cell is type 3, and when several
     * cells match the last one scanned wins.
     */
    public static int stuckAt(CollisionSnapshot w, double x, double y, double z, double width, double height) {
        double reference = width / 2 - 1.0E-5;
        int stucking = 0;
        int floorStuck = stuckOf(w, CollisionSnapshot.floor(x), CollisionSnapshot.floor(y), CollisionSnapshot.floor(z));
        for (int sx = CollisionSnapshot.floor(x - reference); sx <= CollisionSnapshot.floor(x + reference); sx++) {
            for (int sy = CollisionSnapshot.floor(y + 1.0E-5); sy <= CollisionSnapshot.floor(y + height - 1.0E-5); sy++) {
                for (int sz = CollisionSnapshot.floor(z - reference); sz <= CollisionSnapshot.floor(z + reference); sz++) {
                    int hit = stuckOf(w, sx, sy, sz);
                    if (hit != 0 && (hit != 3 || floorStuck == 3)) stucking = hit;
                }
            }
        }
        return stucking;
    }

    /**
     * Clears any earlier multipliers before applying the new type, so 0 leaves the state free.
     */
    public static void restartStuck(State s, int stuck, boolean weaving) {
        s.stuckX = 0; s.stuckY = 0; s.stuckZ = 0;
        if (stuck != 0) makeStuck(s, stuck, weaving);
    }

    private static int stuckOf(CollisionSnapshot w, int x, int y, int z) {
        CellInfo cell = w.get(x, y, z);
        return cell == null ? 0 : cell.stuck;
    }

    /** Celle attraversate dal movimento, asse per asse nell'ordine della collisione. */
    private static Set<Long> sweptCells(Move mv, State s, double width, double height) {
        // The LinkedHashSet keeps the order of first crossing and drops cells reached by several
        // legs.
        Set<Long> cells = new LinkedHashSet<Long>();
        double eps = 9.999999747378752E-6, half = width / 2;
        // A move that was not applied, or went nowhere, covers just the current box.
        boolean movedAxis = mv.recorded && (mv.toX != mv.fromX || mv.toY != mv.fromY || mv.toZ != mv.fromZ);
        if (!movedAxis) { hull(cells, s.x, s.y, s.z, s.x, s.y, s.z, half, height, eps); return cells; }
        // Y first, then the same horizontal order as collideWithShapes: Z before X when |askX| <
        // |askZ|.
        int[] axes = Math.abs(mv.askX) < Math.abs(mv.askZ) ? new int[]{1, 2, 0} : new int[]{1, 0, 2};
        double ax = mv.fromX, ay = mv.fromY, az = mv.fromZ;
        for (int axis : axes) {
            double step = (axis == 0 ? mv.toX - mv.fromX : axis == 1 ? mv.toY - mv.fromY : mv.toZ - mv.fromZ);
            if (step == 0) continue;
            double bx = axis == 0 ? ax + step : ax, by = axis == 1 ? ay + step : ay, bz = axis == 2 ? az + step : az;
            hull(cells, ax, ay, az, bx, by, bz, half, height, eps);
            ax = bx; ay = by; az = bz;
        }
        return cells;
    }

    private static void hull(Set<Long> out, double ax, double ay, double az, double bx, double by, double bz,
                             double half, double height, double eps) {
        // Each bound is pulled inward by eps, so a face that only touches a cell does not include
        // it. Example: half 0.3 at x 0.3 spans floor(1e-5) = 0 to floor(0.59999) = 0.
        int minX = CollisionSnapshot.floor(Math.min(ax, bx) - half + eps);
        int maxX = CollisionSnapshot.floor(Math.max(ax, bx) + half - eps);
        int minY = CollisionSnapshot.floor(Math.min(ay, by) + eps);
        int maxY = CollisionSnapshot.floor(Math.max(ay, by) + height - eps);
        int minZ = CollisionSnapshot.floor(Math.min(az, bz) - half + eps);
        int maxZ = CollisionSnapshot.floor(Math.max(az, bz) + half - eps);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Packs x into the top 22 bits and y, z into 21-bit fields, which the decoder in
                // effects sign-extends back.
                for (int z = minZ; z <= maxZ; z++) out.add(((long) x << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF));
            }
        }
    }

    private static boolean honeySliding(int x, int y, int z, State s, double width) {
        // Only airborne players below the top of the cell (0.9375) who are falling fast, and whose
        // box is beside the cell rather than over it, slide.
        if (s.onGround) return false;
        if (s.y > y + 0.9375 - 1.0E-7) return false;
        // s.vy / 0.98 + 0.08 inverts the air step vy = (v - 0.08) * 0.98, recovering the speed
        // before drag and gravity.
        if (s.vy / 0.9800000190734863D + 0.08D >= -0.08D) return false;
        double dx = Math.abs(x + 0.5 - s.x);
        double dz = Math.abs(z + 0.5 - s.z);
        // Example: width 0.6 gives 0.7375, so the centre must be more than that from the cell
        // centre on x or z.
        double overlap = 0.4375 + (float) width / 2;
        return dx + 1.0E-7 > overlap || dz + 1.0E-7 > overlap;
    }

    private static void honeySlide(State s) {
        double didTick = s.vy / 0.9800000190734863D + 0.08D;
        // Faster than -0.13 before drag, horizontal speed scales by -0.05 / v; for example, -0.2
        // gives 0.25.
        if (didTick < -0.13D) { double factor = -0.05D / didTick; s.vx *= factor; s.vz *= factor; }
        s.vy = -0.12740000247955321D;
        s.fallDistance = 0.0;
    }

    /**
     * Moves by the current velocity without the later fluid push.
     */
    static Move move(State s, Input in, Env env, double width, double height, CollisionSnapshot w) {
        return move(s, in, env, width, height, w, false);
    }

    static Move move(State s, Input in, Env env, double width, double height, CollisionSnapshot w, boolean laterPush) {
        return move(s, in, env, width, height, w, laterPush, s.vx, s.vy, s.vz);
    }

    /**
     * Runs one collision move and updates position, ground state, support, fall distance and
     * velocity. The caller reads the returned Move for the trace and the swept cells.
     */
    static Move move(State s, Input in, Env env, double width, double height, CollisionSnapshot w, boolean laterPush, double askX, double askY, double askZ) {
        boolean stuckReset = false, bounced = false, bounceCeiling = false;
        // Pending stuck multipliers scale this request once and are cleared; the velocity is
        // zeroed, so only the scaled amount moves.
        if (s.stuckX * s.stuckX + s.stuckY * s.stuckY + s.stuckZ * s.stuckZ > EPS) {
            stuckReset = true;
            askX *= s.stuckX; askY *= s.stuckY; askZ *= s.stuckZ;
            s.stuckX = 0; s.stuckY = 0; s.stuckZ = 0;
            s.vx = 0; s.vy = 0; s.vz = 0;
        }
        float stepHeight = (float) env.stepHeight;

        // Accovacciato sul bordo: riduce il movimento finche' non si cadrebbe.
        if (!(askY > 0.0) && in.shift && isAboveGround(s, stepHeight, width, in.shift, w)) {
            // Sneaking at an edge shrinks each horizontal request by 0.05 until the box would stay
            // supported, then drops it to 0 once within 0.05. Example: askX 0.12 tries 0.12, then
            // 0.07, then reaches 0.02 and becomes 0.
            double bucketX = askX, bucketZ = askZ;
            double resolutionX = Math.signum(bucketX) * 0.05D, resolutionZ = Math.signum(bucketZ) * 0.05D;
            for (; bucketX != 0 && canFallAtLeast(s, bucketX, 0, stepHeight, width, in.shift, w); bucketX -= resolutionX) {
                if (Math.abs(bucketX) <= 0.05D) { bucketX = 0; break; }
            }
            for (; bucketZ != 0 && canFallAtLeast(s, 0, bucketZ, stepHeight, width, in.shift, w); bucketZ -= resolutionZ) {
                if (Math.abs(bucketZ) <= 0.05D) { bucketZ = 0; break; }
            }
            while (bucketX != 0 && bucketZ != 0 && canFallAtLeast(s, bucketX, bucketZ, stepHeight, width, in.shift, w)) {
                if (Math.abs(bucketX) <= 0.05D) bucketX = 0; else bucketX -= resolutionX;
                if (Math.abs(bucketZ) <= 0.05D) bucketZ = 0; else bucketZ -= resolutionZ;
            }
            askX = bucketX;
            askZ = bucketZ;
        }
        double startX = s.x, startY = s.y, startZ = s.z;
        double[] table = box(s.x, s.y, s.z, width, height);
        // Leather boots or a fall over 2.5 make entangling type-3 cells throw inside shapesIn.
        boolean bigPowder = env.leatherBoots || s.fallDistance > 2.5;
        double[] collide = collide(askX, askY, askZ, table, s.onGround, stepHeight, w, bigPowder, in.shift);

        double collidedSquared = collide[0] * collide[0] + collide[1] * collide[1] + collide[2] * collide[2];
        double moveSquared = askX * askX + askY * askY + askZ * askZ;
        // Tiny moves that were cut by collision are not applied, while a move completed almost in
        // full always is.
        boolean recorded = collidedSquared > EPS || moveSquared - collidedSquared < EPS;
        if (recorded) { s.x += collide[0]; s.y += collide[1]; s.z += collide[2]; }

        // Horizontal contact uses a 1e-5 tolerance, while vertical contact compares exactly.
        boolean horizontalCollision = !mthEqual(askX, collide[0]) || !mthEqual(askZ, collide[2]);
        s.horizontalCollision = horizontalCollision;
        boolean vertical = askY != collide[1];
        // Only a blocked downward request lands the player.
        boolean onGround = vertical && askY < 0.0;
        s.onGround = onGround;
        checkSupportingBlock(s, onGround, collide[0], collide[2], width, in.shift, w);
        boolean pushed = false;
        if (laterPush) {
            // The water push zeroes the fall distance when it reports a push; the lava push runs
            // only from 26.1 or with vfp26.
            if (WorldForces.push(s, width, height, w, env, true)) { s.fallDistance = 0; pushed = true; }
            if (env.protocol >= PROTOCOL_26_1 || env.vfp26) {
                pushed |= WorldForces.push(s, width, height, w, env, false);
            }
        }
        // On the ground the fall distance resets; otherwise downward movement adds to it.
        if (onGround) s.fallDistance = 0;
        else if (collide[1] < 0.0) s.fallDistance -= collide[1];
        if (rules262(env)) {
            bounced = restitute(s, in, env, !mthEqual(askX, collide[0]), !mthEqual(askZ, collide[2]), vertical, onGround, collide[1], w);
        } else {
            // Before 26.2 a blocked axis simply loses its velocity.
            if (s.horizontalCollision) {
                if (!mthEqual(askX, collide[0])) s.vx = 0.0D;
                if (!mthEqual(askZ, collide[2])) s.vz = 0.0D;
            }
            if (vertical) {
                CellInfo surface = onPosLegacyCell(s, w);
                // A flag-16 surface bounces when not sneaking: downward vy flips fully, or at 0.66
                // on a bed. Upward vy only marks a ceiling bounce and is zeroed with vfp26; any
                // other vertical contact zeroes vy.
                if (surface.has(16) && !in.shift) {
                    bounced = true;
                    if (s.vy < 0.0D) s.vy = surface.bed ? -s.vy * 0.6600000262260437D : -s.vy;
                    else if (s.vy > 0.0D) {
                        bounceCeiling = true;
                        if (env.vfp26) s.vy = 0.0D;
                    }
                } else s.vy = 0.0D;
            }
        }

        int bubbled;
        try {
            // Legacy bubble handling runs only on 1.21.1 with bubbles on; 0 means none, 1 bubbled,
            // and more than 1 also cuts vertical speed.
            bubbled = env.bubbles && env.protocol == PROTOCOL_1_21_1 ? WorldForces.bubblesLegacy(s, env, width, height, w) : 0;
        } catch (OutOfModel e) { throw WorldForces.bubbleOut(e); }

        // The block speed factor scales the velocity after collision, so it takes effect on the
        // next tick's move.
        float factor = blockSpeedFactor(s, env, w);
        s.vx *= factor;
        s.vz *= factor;

        Move mv = new Move(startX, startY, startZ, s.x, s.y, s.z, askX, askZ, recorded);
        mv.stuckReset = stuckReset;
        mv.speedFactor = factor;
        mv.bounced = bounced;
        mv.bounceCeiling = bounceCeiling;
        mv.pushed = pushed;
        mv.bubbled = bubbled != 0;
        mv.bubbleCut = bubbled > 1;
        mv.vertical = vertical;
        return mv;
    }

    /**
     * Walls reflect velocity times env.bounciness, which is 0 while sneaking. On landing, a block
     * restitution can also apply, if the fall is faster than gravity and the surface is not honey.
     * The new vy undoes the part of gravity and drag that went unused. Example: input -0.5, actual
     * -0.25, g 0.08, drag 0.98, restitution 0.5 give (0.04 + 0.5) * 0.99 * 0.5 ≈ 0.267.
     */
    private static boolean restitute(State s, Input in, Env env, boolean horizontalX, boolean horizontalZ, boolean vertical, boolean onGround, double actualMovementY, CollisionSnapshot w) {
        double restitution = in.shift ? 0.0 : env.bounciness;
        double inputX = s.vx, inputY = s.vy, inputZ = s.vz;
        if (horizontalX) s.vx = -inputX * restitution;
        if (horizontalZ) s.vz = -inputZ * restitution;
        boolean bounced = restitution > 0.0 && (horizontalX || horizontalZ);
        if (vertical) {
            if (onGround) {
                CellInfo surface = onPosLegacyCell(s, w);
                // Before 26.3 the shelf mushroom gives no block restitution.
                float blockRestitution = surface.shelfMushroom && env.protocol < PROTOCOL_26_3 ? 0.0F : surface.bounceRestitution;
                double drop = effectiveGravity(env, inputY <= 0.0);
                // From 26.3 the fall must be strictly faster than gravity; before it, equal also
                // counts.
                boolean composed = env.protocol >= PROTOCOL_26_3 ? -inputY > drop : -inputY >= drop;
                restitution = composed && !in.shift && !surface.name.equals("HONEY_BLOCK") ? Math.max(restitution, blockRestitution) : 0.0;
            }
            double launch;
            double modifiedDrag;
            if (restitution > 0.0) {
                double fraction = actualMovementY / inputY;
                launch = fraction * effectiveGravity(env, inputY <= 0.0);
                modifiedDrag = 1.0 + fraction * (verticalAirDrag(env) - 1.0);
                bounced = true;
            } else {
                // With no restitution, the vertical component becomes zero.
                launch = 0.0;
                modifiedDrag = 1.0;
            }
            s.vy = (launch - inputY) * modifiedDrag * restitution;
        }
        return bounced;
    }

    private static boolean mthEqual(double a, double b) {
        // Tolerance of about 1e-5 for comparing requested with collided movement.
        return Math.abs(b - a) < 9.999999747378752E-6;
    }

    private static boolean isAboveGround(State s, float stepHeight, double width, boolean descending, CollisionSnapshot w) {
        // Also true shortly after leaving the ground, while the fall is under the step height and
        // there is still ground within the rest of it.
        return s.onGround || s.fallDistance < stepHeight && !canFallAtLeast(s, 0.0D, 0.0D, stepHeight - s.fallDistance, width, descending, w);
    }

    private static boolean canFallAtLeast(State s, double x, double z, double distanceY, double width, boolean descending, CollisionSnapshot w) {
        double halfWidth = width / 2;
        // A thin column under the feet, shrunk 1e-7 sideways and extended down by distanceY after
        // the shift; an empty column means the player could fall.
        double[] query = {s.x - halfWidth + 1.0E-7D + x, s.y - distanceY - 1.0E-7D, s.z - halfWidth + 1.0E-7D + z, s.x + halfWidth - 1.0E-7D + x, s.y, s.z + halfWidth - 1.0E-7D + z};
        return !anyIntersects(query, w, s.y, descending);
    }

    static boolean anyIntersects(double[] query, CollisionSnapshot w) {
        // Double.MAX_VALUE means no descent height, so flag-8192 cells have no shape and flag-4096
        // cells use their full shape.
        return anyIntersects(query, w, Double.MAX_VALUE, false);
    }

    /**
     * Bottom half of a cell, used as the shape of flag-8192 cells when standing above their
     * midpoint.
     */
    private static final double[] LAVA_SLAB = {0, 0, 0, 1, 0.5, 1};

    /**
     * Forces the grounded state and looks for a support cell. When none is found, the previous
     * support is kept unless the player was already grounded with no blocks.
     */
    static void setOnGround(State s, double width, CollisionSnapshot w) {
        s.onGround = true;
        double halfWidth = width / 2;
        double[] table = {s.x - halfWidth, s.y - 1.0e-6D, s.z - halfWidth, s.x + halfWidth, s.y, s.z + halfWidth};
        int[] surface = findSupporting(table, s, false, w);
        if (surface != null || s.onGroundNoBlocks) {
            s.hasSupport = surface != null;
            if (surface != null) {
                s.supportX = surface[0]; s.supportY = surface[1]; s.supportZ = surface[2];
            }
        }
        s.onGroundNoBlocks = surface == null;
    }

    /**
     * Strict inequalities mean that touching a face is no hit. The y scan starts one cell lower so
     * that shapes rising out of the cell below are found.
     */
    static boolean anyIntersects(double[] query, CollisionSnapshot w, double descendFrom, boolean descending) {
        int x0 = CollisionSnapshot.floor(query[0]), y0 = CollisionSnapshot.floor(query[1]), z0 = CollisionSnapshot.floor(query[2]);
        int x1 = CollisionSnapshot.floor(query[3]), y1 = CollisionSnapshot.floor(query[4]), z1 = CollisionSnapshot.floor(query[5]);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0 - 1; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    double[] boxes = boxes(cell(w, bx, by, bz), by, descendFrom, descending);
                    for (int i = 0; i < boxes.length; i += 6) {
                        if (query[0] < bx + boxes[i + 3] && query[3] > bx + boxes[i]
                                && query[1] < by + boxes[i + 4] && query[4] > by + boxes[i + 1]
                                && query[2] < bz + boxes[i + 5] && query[5] > bz + boxes[i + 2]) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Forme di collisione di una cella viste dal giocatore, secondo la quota da cui scende. */
    static double[] boxes(CellInfo cell, int by, double descendFrom, boolean descending) {
        // Flag-8192 cells are solid only when descending from above their midpoint. Flag-4096
        // cells lose their full shape when the player is below their top or sneaking, keeping only
        // the bottom slab when scaffoldBottom is set and the player is above the cell floor.
        if (cell.has(8192)) {
            return descendFrom != Double.MAX_VALUE && descendFrom > by + 0.5 - 9.999999747378752E-6 ? LAVA_SLAB : NO_BOXES;
        }
        if (!cell.has(4096)) return cell.boxes;
        if (descendFrom <= by + 1.0 - 9.999999747378752E-6 || descending) {
            return cell.scaffoldBottom && descendFrom > by + 0.0 - 9.999999747378752E-6 ? SCAFFOLD_BOTTOM : NO_BOXES;
        }
        return cell.boxes;
    }

    static CellInfo cell(CollisionSnapshot w, int x, int y, int z) {
        CellInfo c = w.get(x, y, z);
        // A cell missing from the snapshot, or flagged 128, ends the simulation as out of model.
        if (c == null) throw new OutOfModel(Lang.t("fuori dalla fotografia del mondo", "outside the world snapshot"));
        if (c.has(128)) throw new OutOfModel(Lang.t("chunk non caricato", "chunk not loaded"));
        return c;
    }

    static double[] box(double x, double y, double z, double width, double height) {
        double halfWidth = width / 2;
        // Axis-aligned box centred on x and z, with its base at y.
        return new double[]{x - halfWidth, y, z - halfWidth, x + halfWidth, y + height, z + halfWidth};
    }

    /** In piedi non ci sta ma accovacciato si'. Fuori modello vale false. */
    public static boolean forcedCrouch(State s, double scale, CollisionSnapshot w) {
        // True when the standing box is blocked but the crouching box fits; an out-of-model case
        // counts as false.
        double width = 0.6F * (float) scale;
        try {
            return !fits(s, width, 1.8F * (float) scale, w)
                    && fits(s, width, 1.5F * (float) scale, w);
        } catch (OutOfModel fuori) {
            return false;
        }
    }

    /** Tre stati: null se non ci sta nemmeno strisciando o fuori modello. */
    public static Boolean crawlFit(State s, double scale, CollisionSnapshot w) {
        // null when even the crawl box is blocked or the test leaves the model; true when only
        // crawling fits, and false when crouching fits too.
        double width = 0.6F * (float) scale;
        try {
            if (!fits(s, width, 0.6F * (float) scale, w)) return null;
            return !fits(s, width, 1.5F * (float) scale, w);
        } catch (OutOfModel fuori) {
            return null;
        }
    }

    static float lookSin(float pitch, int protocol) {
        float radians = pitch * DEG_TO_RAD;
        // From 774 on this uses BoatPhysics.sin instead of the local table.
        return protocol >= 774 ? BoatPhysics.sin(radians) : sin(radians);
    }

    static float lookCos(float angle, int protocol) {
        float radians = angle * DEG_TO_RAD;
        return protocol >= 774 ? BoatPhysics.cos(radians) : cos(radians);
    }

    public static Boolean crouchFits(State s, double scale, CollisionSnapshot w) {
        try {
            // null when the test leaves the model.
            return fits(s, 0.6F * (float) scale, 1.5F * (float) scale, w);
        } catch (OutOfModel fuori) {
            return null;
        }
    }

    public static float eyeHeight(double scale, boolean crawlBox, boolean crouchBox) {
        // Same eye heights that tick uses for each pose.
        return (crawlBox ? 0.4F : crouchBox ? 1.27F : 1.62F) * (float) scale;
    }

    public static boolean touchingLava(State s, double scale, CollisionSnapshot w, int protocol) {
        try {
            // Uses the standing box; unlike the other queries, an out-of-model case yields false,
            // not null.
            return fluids(s, 0.6F * (float) scale, 1.8F * (float) scale, w, protocol, true).lava;
        } catch (OutOfModel fuori) {
            return false;
        }
    }

    public static Boolean touchingWater(State s, double scale, boolean crawlBox, boolean crouchBox, CollisionSnapshot w,
                                        int protocol) {
        // The box matches the pose, as in tick.
        double width = 0.6F * (float) scale;
        double height = (crawlBox ? 0.6F : crouchBox ? 1.5F : 1.8F) * (float) scale;
        try {
            return fluids(s, width, height, w, protocol, true).water;
        } catch (OutOfModel fuori) {
            return null;
        }
    }

    /** @return l'occhio e' in acqua? null se gli otto angoli non concordano o fuori modello */
    public static Boolean eyeInWater(double x, double y, double z, float eyeHeight, CollisionSnapshot w, double horizontal) {
        // Samples the eight corners of a cube of half-size horizontal around the eye. The result
        // is true or false only when every corner agrees; with horizontal 0 all eight points
        // coincide.
        try {
            return eyeInWaterOrThrow(x, y, z, eyeHeight, w, horizontal);
        } catch (OutOfModel fuori) {
            return null;
        }
    }

    private static Boolean eyeInWaterOrThrow(double x, double y, double z, float eyeHeight, CollisionSnapshot w, double horizontal) {
        Boolean stato = null;
        for (int angolo = 0; angolo < 8; angolo++) {
            double px = x + ((angolo & 1) == 0 ? -horizontal : horizontal);
            double py = y + eyeHeight + ((angolo & 2) == 0 ? -horizontal : horizontal);
            double pz = z + ((angolo & 4) == 0 ? -horizontal : horizontal);
            int bx = CollisionSnapshot.floor(px), by = CollisionSnapshot.floor(py), bz = CollisionSnapshot.floor(pz);
            CellInfo cella = cell(w, bx, by, bz);
            // A corner is wet only below the water surface of its cell, with height 1 when water
            // lies above.
            boolean allagato = cella.fluid == 1 && by + fluidHeight(w, bx, by, bz, cella) > py;
            if (stato == null) stato = allagato;
            else if (stato != allagato) return null;
        }
        return stato;
    }

    /**
     * Like eyeInWater, but only the fluid type of each corner cell counts, without a surface
     * height.
     */
    public static Boolean waterAtFeet(double x, double y, double z, CollisionSnapshot w, double horizontal) {
        try {
            return waterAtFeetOrThrow(x, y, z, w, horizontal);
        } catch (OutOfModel fuori) {
            return null;
        }
    }

    private static Boolean waterAtFeetOrThrow(double x, double y, double z, CollisionSnapshot w, double horizontal) {
        Boolean stato = null;
        for (int angolo = 0; angolo < 8; angolo++) {
            CellInfo cella = cell(w, CollisionSnapshot.floor(x + ((angolo & 1) == 0 ? -horizontal : horizontal)),
                    CollisionSnapshot.floor(y + ((angolo & 2) == 0 ? -horizontal : horizontal)),
                    CollisionSnapshot.floor(z + ((angolo & 4) == 0 ? -horizontal : horizontal)));
            boolean allagato = cella.fluid == 1;
            if (stato == null) stato = allagato;
            else if (stato != allagato) return null;
        }
        return stato;
    }

    /**
     * Shrinks the box by 1e-7. Any out-of-model cell overlapping it throws; otherwise it fits when
     * no shape, taken with descent from the feet, intersects it.
     */
    private static boolean fits(State s, double width, double height, CollisionSnapshot w) {
        double[] table = box(s.x, s.y, s.z, width, height);
        for (int i = 0; i < 3; i++) { table[i] += 1.0e-7D; table[i + 3] -= 1.0e-7D; }
        for (int bx = CollisionSnapshot.floor(table[0]); bx <= CollisionSnapshot.floor(table[3]); bx++) {
            for (int by = CollisionSnapshot.floor(table[1]); by <= CollisionSnapshot.floor(table[4]); by++) {
                for (int bz = CollisionSnapshot.floor(table[2]); bz <= CollisionSnapshot.floor(table[5]); bz++) {
                    if (cell(w, bx, by, bz).outOfModel() && overlapsCell(table, bx, by, bz)) throw new OutOfModel("out-of-model block in the box");
                }
            }
        }
        return !anyIntersects(table, w, s.y, false);
    }

    static List<double[]> shapesIn(double[] query, CollisionSnapshot w, boolean bigPowder) {
        // The non-player view uses raw shapes and the 704 flag test, with no descent logic.
        return shapesIn(query, w, bigPowder, false, Double.MAX_VALUE, false);
    }

    /** Forme assolute delle celle che toccano la query; per il giocatore secondo la quota di discesa. */
    private static List<double[]> shapesIn(double[] query, CollisionSnapshot w, boolean bigPowder, boolean player, double descendFrom, boolean descending) {
        // Scans cells 1e-7 beyond the query plus one layer below. Overlapping out-of-model cells,
        // or entangling type 3 with bigPowder, throw. Each cell with at least one shape crossing
        // the query is returned whole, in absolute coordinates, in z, y, x order.
        List<double[]> shapes = new ArrayList<double[]>();
        int x0 = CollisionSnapshot.floor(query[0] - 1e-7D), y0 = CollisionSnapshot.floor(query[1] - 1e-7D) - 1;
        int z0 = CollisionSnapshot.floor(query[2] - 1e-7D);
        int x1 = CollisionSnapshot.floor(query[3] + 1e-7D), y1 = CollisionSnapshot.floor(query[4] + 1e-7D);
        int z1 = CollisionSnapshot.floor(query[5] + 1e-7D);
        for (int bz = z0; bz <= z1; bz++) {
            for (int by = y0; by <= y1; by++) {
                for (int bx = x0; bx <= x1; bx++) {
                    CellInfo cell = cell(w, bx, by, bz);
                    boolean morta = player ? cell.outOfModel() : cell.has(704);
                    if (morta && overlapsCell(query, bx, by, bz)) {
                        throw new OutOfModel(Lang.t("blocco fuori modello (", "out-of-model block (") + cell.name + ")");
                    }
                    if (bigPowder && cell.stuck == 3 && overlapsCell(query, bx, by, bz)) {
                        throw new OutOfModel(Lang.t("neve polverosa con gli stivali di cuoio o cadendo", "powder snow with leather boots or while falling"));
                    }
                    double[] boxes = player ? boxes(cell, by, descendFrom, descending) : cell.boxes;
                    if (boxes.length == 0) continue;
                    boolean hits = false;
                    for (int index = 0; index < boxes.length && !hits; index += 6) {
                        if (query[0] < bx + boxes[index + 3] && query[3] > bx + boxes[index]
                                && query[1] < by + boxes[index + 4] && query[4] > by + boxes[index + 1]
                                && query[2] < bz + boxes[index + 5] && query[5] > bz + boxes[index + 2]) hits = true;
                    }
                    if (!hits) continue;
                    double[] absolute = new double[boxes.length];
                    for (int index = 0; index < boxes.length; index += 6) {
                        absolute[index] = bx + boxes[index]; absolute[index + 1] = by + boxes[index + 1]; absolute[index + 2] = bz + boxes[index + 2];
                        absolute[index + 3] = bx + boxes[index + 3]; absolute[index + 4] = by + boxes[index + 4]; absolute[index + 5] = bz + boxes[index + 5];
                    }
                    shapes.add(absolute);
                }
            }
        }
        return shapes;
    }

    private static boolean overlapsCell(double[] query, int bx, int by, int bz) {
        return query[0] < bx + 1 && query[3] > bx
                && query[1] < by + 1 && query[4] > by
                && query[2] < bz + 1 && query[5] > bz;
    }

    /** Collisione con tentativo di salita del gradino. */
    private static double[] collide(double mx, double my, double mz, double[] box, boolean onGround, float step, CollisionSnapshot w, boolean bigPowder, boolean descending) {
        // Gathers shapes over the box swept by the whole request, with descent measured from the
        // feet.
        List<double[]> shapes = shapesIn(expandTowards(box, mx, my, mz), w, bigPowder, true, box[1], descending);
        // A zero request skips collision but can still reach the step test below.
        double[] collided = mx * mx + my * my + mz * mz == 0.0D ? new double[]{mx, my, mz} : collideWithShapes(mx, my, mz, box, shapes);
        boolean xCollision = mx != collided[0], yCollision = my != collided[1], zCollision = mz != collided[2];
        boolean vertical = yCollision && my < 0.0D;
        // Step-up is tried only with a positive step, while grounded or landing this tick, and
        // after a horizontal block.
        if (step <= 0.0F || !(vertical || onGround) || !(xCollision || zCollision)) return collided;
        // When landing, the step starts from the landed height.
        double[] steppedBox = vertical ? moved(box, 0.0D, collided[1], 0.0D) : box;
        double[] stepping = expandTowards(steppedBox, mx, step, mz);
        // Without a landing, the region also reaches 1e-5 down so that the current floor is
        // included.
        if (!vertical) stepping = expandTowards(stepping, 0.0D, -9.999999747378752E-6D, 0.0D);
        List<double[]> steppingShapes = shapesIn(stepping, w, bigPowder, true, box[1], descending);
        float verticalSkip = (float) collided[1];
        float[] planes = stepHeights(steppedBox, steppingShapes, step, verticalSkip);
        // Heights are tried in ascending order; the first one giving more horizontal travel wins.
        // Example: grounded against a 0.5 slab with step 0.6, height 0.5 lets the move continue
        // raised by 0.5.
        for (float plane : planes) {
            double[] stepCollided = collideWithShapes(mx, plane, mz, steppedBox, steppingShapes);
            if (stepCollided[0] * stepCollided[0] + stepCollided[2] * stepCollided[2]
                    > collided[0] * collided[0] + collided[2] * collided[2]) {
                // The vertical result is returned relative to the original box, so it includes any
                // landing drop.
                double restoredY = box[1] - steppedBox[1];
                return new double[]{stepCollided[0], stepCollided[1] - restoredY, stepCollided[2]};
            }
        }
        return collided;
    }

    /**
     * Collects every shape's bottom and top heights relative to the box. Each shape's tops are
     * sorted, so the loop stops at the first one above the step; negatives and the height equal to
     * the collided y are skipped. The TreeSet dedups and sorts across shapes.
     */
    private static float[] stepHeights(double[] box, List<double[]> shapes, float stepHeight, float verticalSkip) {
        TreeSet<Float> heights = new TreeSet<Float>();
        for (double[] shape : shapes) {
            TreeSet<Double> tops = new TreeSet<Double>();
            for (int i = 0; i < shape.length; i += 6) { tops.add(shape[i + 1]); tops.add(shape[i + 4]); }
            for (double top : tops) {
                float height = (float) (top - box[1]);
                if (height < 0.0F || height == verticalSkip) continue;
                if (height > stepHeight) break;
                heights.add(height);
            }
        }
        float[] out = new float[heights.size()];
        int i = 0;
        for (float height : heights) out[i++] = height;
        return out;
    }

    /**
     * Y first, then the larger horizontal axis; each later axis collides from the box already
     * moved by the earlier results.
     */
    static double[] collideWithShapes(double mx, double my, double mz, double[] box, List<double[]> shapes) {
        if (shapes.isEmpty()) return new double[]{mx, my, mz};
        double ay = 0, ax, az;
        if (my != 0.0) ay = collideAxis(1, box, shapes, my);
        if (Math.abs(mx) < Math.abs(mz)) {
            az = 0;
            if (mz != 0.0) az = collideAxis(2, moved(box, 0, ay, 0), shapes, mz);
            ax = 0;
            if (mx != 0.0) ax = collideAxis(0, moved(box, 0, ay, az), shapes, mx);
        } else {
            ax = 0;
            if (mx != 0.0) ax = collideAxis(0, moved(box, 0, ay, 0), shapes, mx);
            az = 0;
            if (mz != 0.0) az = collideAxis(2, moved(box, ax, ay, 0), shapes, mz);
        }
        return new double[]{ax, ay, az};
    }

    private static double collideAxis(int axis, double[] box, List<double[]> shapes, double desired) {
        for (double[] shape : shapes) {
            // The check runs before each shape, so once the motion is cut to under 1e-7 the
            // remaining shapes are skipped.
            if (Math.abs(desired) < 1.0e-7D) return 0.0D;
            for (int index = 0; index < shape.length; index += 6) desired = boxCollide(axis, shape, index, box, desired);
        }
        return desired;
    }

    /**
     * A shape only blocks when it overlaps the box on the two other axes by more than 1e-7.
     * Movement is then clipped to the gap, but only when the shape lies ahead. Example: box max x
     * 10.0, shape min x 10.3 and desired 0.5 give 0.3.
     */
    private static double boxCollide(int axis, double[] shape, int offset, double[] box, double desired) {
        int uAxis = axis, vAxis = (axis + 1) % 3, wAxis = (axis + 2) % 3;
        if (shape[offset + vAxis] - box[3 + vAxis] >= -1.0e-7D || shape[offset + 3 + vAxis] - box[vAxis] <= 1.0e-7D) return desired;
        if (shape[offset + wAxis] - box[3 + wAxis] >= -1.0e-7D || shape[offset + 3 + wAxis] - box[wAxis] <= 1.0e-7D) return desired;
        if (desired >= 0.0D) {
            double limit = shape[offset + uAxis] - box[3 + uAxis];
            return limit < -1.0e-7D ? desired : Math.min(limit, desired);
        }
        double limit = shape[offset + 3 + uAxis] - box[uAxis];
        return limit > 1.0e-7D ? desired : Math.max(limit, desired);
    }

    static double[] moved(double[] box, double x, double y, double z) {
        return new double[]{box[0] + x, box[1] + y, box[2] + z, box[3] + x, box[4] + y, box[5] + z};
    }

    /**
     * Grows the box toward each signed offset without moving the opposite face; the input box is
     * not modified.
     */
    static double[] expandTowards(double[] box, double x, double y, double z) {
        double[] out = box.clone();
        if (x < 0.0D) out[0] += x; else out[3] += x;
        if (y < 0.0D) out[1] += y; else out[4] += y;
        if (z < 0.0D) out[2] += z; else out[5] += z;
        return out;
    }

    /**
     * Airborne clears both support flags. Grounded looks for a support in a 1e-6 slab under the
     * feet and keeps its coordinates for friction and surface lookups.
     */
    private static void checkSupportingBlock(State s, boolean onGround, double collidedX, double collidedZ, double width, boolean shift, CollisionSnapshot w) {
        if (!onGround) {
            s.onGroundNoBlocks = false;
            s.hasSupport = false;
            return;
        }
        double halfWidth = width / 2;
        double[] table = {s.x - halfWidth, s.y - 1.0e-6D, s.z - halfWidth, s.x + halfWidth, s.y, s.z + halfWidth};
        int[] surface = findSupporting(table, s, shift, w);
        // Senza supporto sotto i piedi si riprova alla posizione prima dello spostamento orizzontale.
        if (surface == null && !s.onGroundNoBlocks) surface = findSupporting(moved(table, -collidedX, 0, -collidedZ), s, shift, w);
        s.hasSupport = surface != null;
        if (surface != null) {
            s.supportX = surface[0]; s.supportY = surface[1]; s.supportZ = surface[2];
        }
        s.onGroundNoBlocks = surface == null;
    }

    /**
     * Among cells whose shapes cross the slab, picks the centre nearest to the feet. On equal
     * distances the candidate wins when compare ranks the current best lower, ordering by y, then
     * z, then x.
     */
    private static int[] findSupporting(double[] table, State s, boolean shift, CollisionSnapshot w) {
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        int x0 = CollisionSnapshot.floor(table[0] - 1e-7D), y0 = CollisionSnapshot.floor(table[1] - 1e-7D) - 1;
        int z0 = CollisionSnapshot.floor(table[2] - 1e-7D);
        int x1 = CollisionSnapshot.floor(table[3] + 1e-7D), y1 = CollisionSnapshot.floor(table[4] + 1e-7D);
        int z1 = CollisionSnapshot.floor(table[5] + 1e-7D);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    double[] boxes = boxes(cell(w, bx, by, bz), by, s.y, shift);
                    boolean hits = false;
                    for (int index = 0; index < boxes.length && !hits; index += 6) {
                        if (table[0] < bx + boxes[index + 3] && table[3] > bx + boxes[index]
                                && table[1] < by + boxes[index + 4] && table[4] > by + boxes[index + 1]
                                && table[2] < bz + boxes[index + 5] && table[5] > bz + boxes[index + 2]) hits = true;
                    }
                    if (!hits) continue;
                    // The distance is squared and taken from the feet position to the cell centre.
                    double dx = bx + 0.5D - s.x, dy = by + 0.5D - s.y, dz = bz + 0.5D - s.z;
                    double distance = dx * dx + dy * dy + dz * dz;
                    if (distance < bestDistance || distance == bestDistance && (best == null || compare(best, bx, by, bz) < 0)) {
                        best = new int[]{bx, by, bz};
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private static int compare(int[] lhs, int x, int y, int z) {
        if (lhs[1] != y) return lhs[1] - y;
        if (lhs[2] != z) return lhs[2] - z;
        return lhs[0] - x;
    }

    static CellInfo cellBelow(State s, CollisionSnapshot w) {
        // Half a block below the feet: y 64.0 gives floor(63.499999) = 63. The support column is
        // used when one is known.
        int position = CollisionSnapshot.floor(s.y - 0.5000010132789612D);
        if (s.hasSupport) return modelCell(w, s.supportX, position, s.supportZ);
        return modelCell(w, CollisionSnapshot.floor(s.x), position, CollisionSnapshot.floor(s.z));
    }

    static CellInfo onPosLegacyCell(State s, CollisionSnapshot w) {
        // 0.2 below the feet: y 64.0 gives 63. A support cell flagged 256 is returned itself
        // instead.
        int position = CollisionSnapshot.floor(s.y - 0.20000000298023224D);
        if (s.hasSupport) {
            CellInfo support = cell(w, s.supportX, s.supportY, s.supportZ);
            if (support.has(256)) return support;
            return modelCell(w, s.supportX, position, s.supportZ);
        }
        return modelCell(w, CollisionSnapshot.floor(s.x), position, CollisionSnapshot.floor(s.z));
    }

    static CellInfo cellFeet(State s, CollisionSnapshot w) {
        return modelCell(w, CollisionSnapshot.floor(s.x), CollisionSnapshot.floor(s.y), CollisionSnapshot.floor(s.z));
    }

    /**
     * Same as cell(), but an out-of-model cell also throws.
     */
    private static CellInfo modelCell(CollisionSnapshot w, int x, int y, int z) {
        CellInfo cell = cell(w, x, y, z);
        if (cell.outOfModel()) throw new OutOfModel(Lang.t("blocco fuori modello (", "out-of-model block (") + cell.name + ")");
        return cell;
    }

    static float jumpFactor(State s, CollisionSnapshot w) {
        float feetFactor = cellFeet(s, w).jumpFactor;
        float belowFactor = cellBelow(s, w).jumpFactor;
        // The feet cell's jump factor wins unless it is 1, in which case the cell below decides.
        return feetFactor == 1.0F ? belowFactor : feetFactor;
    }

    private static float blockSpeedFactor(State s, Env env, CollisionSnapshot w) {
        CellInfo feet = cellFeet(s, w);
        CellInfo used = feet;
        // The feet cell decides unless it is not a water block and has a neutral factor; then the
        // cell below does.
        if (!feet.waterBlock && feet.speedFactor == 1.0) used = cellBelow(s, w);
        if (env.soulSpeed && (feet.has(32) || used.has(32)))
            throw new OutOfModel(Lang.t("velocita' dell'anima", "soul speed"));
        float f = used.speedFactor;
        float efficiency = (float) env.movementEfficiency;
        // movementEfficiency blends the factor toward 1; for example, 0.4 with efficiency 0.5
        // gives 0.7.
        return f + efficiency * (1.0F - f);
    }

}
