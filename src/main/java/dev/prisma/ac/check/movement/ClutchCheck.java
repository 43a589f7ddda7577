/*
 * Records one sample per client tick into 64-slot ring buffers and looks for a fall broken by a
 * scripted placement. Movement updates and USE signals only stage values, and TICK_END commits
 * them. A commit advances the tick counter, runs any landing verdict whose pickup ticks have
 * passed, then feeds the fall tracker in step. step follows each air time and, on a qualifying
 * landing, leaves a pending click for judge, which scores the pitch history around that click.
 * Each verdict goes into a small rolling window, and the buffer rises only when enough recent
 * verdicts look robotic.
 */
package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

import java.util.Arrays;
import java.util.function.Consumer;

public final class ClutchCheck extends Check {

    /**
     * Ring size; being a power of two lets idx mask with M instead of taking a remainder.
     */
    private static final int H = 64;
    private static final int M = H - 1;
    private static final int MAX_AFTER = 6;
    private static final int MIN_WINDOW = 3;
    /**
     * Ticks after landing that are recorded before the verdict, so judge can see a click made
     * right after touchdown.
     */
    private static final int PICKUP_TICKS = 2;
    private static final double EYE = 1.62;

    private final double[] ys = new double[H];
    private final float[] pitch = new float[H];
    private final boolean[] ground = new boolean[H];
    private final boolean[] click = new boolean[H];
    private final boolean[] held = new boolean[H];
    private long tick;
    private int usesNow;
    /**
     * NaN until the first movement arrives; commit records nothing before then.
     */
    private double yNow = Double.NaN;
    private boolean groundNow = true;

    private boolean falling;
    private boolean spoiled;
    private long airStart;
    private double peakY;
    private int clicksInAir;
    /**
     * Tick of the latest click made while already descending, or -1 when there is none this fall.
     */
    private long candidate = -1;
    private boolean candidateWasted;

    /**
     * Candidate click waiting for its verdict, or -1; pendingL is its landing tick and
     * pendingStart the first airborne tick of its fall.
     */
    private long pendingC = -1;
    private long pendingL;
    private long pendingStart;
    private boolean pendingWasted;

    /**
     * Last verdicts of judge, used as a rolling window; its length caps window().
     */
    private final boolean[] saves = new boolean[16];
    private int saveNext;

    /** Test/dev event sink: subscribes, never affects detection. */
    public static volatile Consumer<int[]> testEvents;

    public ClutchCheck(final PlayerData data) {
        super(data, "Movement", "clutch");
    }

    @Override
    public void onMovement(final MovementUpdate update) {
        this.yNow = update.getY();
        this.groundNow = update.isOnGround();
    }

    @Override
    public void onPacketSignal(final PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.USE) {
            this.usesNow++;
        } else if (signal.getType() == PacketSignal.Type.TICK_END) {
            this.commit();
        }
    }

    /**
     * Maps a tick to its slot, e.g. tick 65 gives 65 & 63 = 1, so data older than 63 ticks is
     * overwritten.
     */
    private static int idx(final long t) {
        return (int) (t & M);
    }

    private void commit() {
        // Clicks are read and cleared before the early return, so uses from a skipped tick never
        // count on a later one.
        final boolean clicked = this.usesNow > 0;
        this.usesNow = 0;
        if (Double.isNaN(this.yNow) || !this.isEnabled() || this.data.isBedrockClient()) {
            return;
        }
        // tick advances only for recorded ticks, so slot indexes stay continuous over gaps.
        final long i = this.tick++;
        final int k = idx(i);
        final MovementContext ctx = this.data.getContext();
        this.ys[k] = this.yNow;
        this.ground[k] = this.groundNow;
        this.pitch[k] = this.data.getRotation().getY();
        this.click[k] = clicked;
        this.held[k] = clutchItem(ctx.heldItemType);

        if (this.data.isInVehicle() || this.data.isGliding() || this.data.isGlidingPacket()
                || this.data.canFlyLegitimately() || this.data.hasVerticalEffect()
                || this.data.recentlyTeleported() || this.data.isSpectator() || ctx.creative) {
            // A fall that passes through any exempt state is spoiled and ignored until the player
            // is on the ground again; a pending verdict is dropped too.
            this.spoiled = true;
            this.falling = false;
            this.candidate = -1;
            this.pendingC = -1;
            return;
        }

        // Runs at landing + 2; slot i is already written above, so judge sees both pickup ticks.
        // It runs before step so a new landing this tick cannot overwrite the pending fields
        // first.
        if (this.pendingC >= 0 && i >= this.pendingL + PICKUP_TICKS) {
            final long c = this.pendingC;
            this.pendingC = -1;
            this.judge(c, ctx);
        }

        this.step(i);
    }

    private void step(final long i) {
        final int k = idx(i);
        final boolean g = this.ground[k];
        if (this.spoiled) {
            // Clears on the first grounded tick, so tracking resumes with the next air time.
            this.spoiled = !g;
            return;
        }
        if (!this.falling) {
            // Needs i of at least 1 because the peak starts from the previous tick's height.
            if (g || i < 1) {
                return;
            }
            this.falling = true;
            this.airStart = i;
            this.peakY = this.ys[idx(i - 1)];
            this.clicksInAir = 0;
            this.candidate = -1;
        }
        this.peakY = Math.max(this.peakY, this.ys[k]);
        if (this.click[k]) {
            // Only a click made once the height already fell between the two previous ticks
            // becomes the candidate; a later such click replaces an earlier one.
            if (i >= 2 && this.ys[idx(i - 1)] < this.ys[idx(i - 2)] - 1.0E-4) {
                this.candidate = i;
                // Any click earlier in the same air time marks the candidate as not the only one.
                this.candidateWasted = this.clicksInAir > 0;
            }
            this.clicksInAir++;
        }
        if (g) {
            this.falling = false;
            // Requires landing within MAX_AFTER ticks of the click, a candidate of at least 4 so
            // lookbacks to c - 3 hit recorded ticks, and fewer than 56 airborne ticks so the
            // fall's history is still in the ring. It also needs a drop of at least minFall from
            // the peak, e.g. peak 70 to floor 64 is 6, which passes the default 4.
            if (this.candidate >= 0 && i - this.candidate <= MAX_AFTER && this.candidate >= 4
                    && i - this.airStart < 56
                    && this.peakY - this.ys[k] >= this.setting("minFall", 4.0)) {
                this.pendingC = this.candidate;
                this.pendingL = i;
                this.pendingStart = this.airStart;
                this.pendingWasted = this.candidateWasted;
            }
        }
    }

    private void judge(final long c, final MovementContext ctx) {
        final long landing = this.pendingL;
        final long end = landing + PICKUP_TICKS;
        final double floor = this.ys[idx(landing)];
        // A non-positive block range falls back to 4.5.
        final double reach = ctx.attrBlockRange > 0 ? ctx.attrBlockRange : 4.5;

        if (!this.reachable(c, floor, reach)) {
            return;
        }
        for (long t = this.pendingStart + 1; t < landing; t++) {
            // Compares successive per-tick drops; e.g. drops of 0.30 then 0.20 end the verdict
            // since 0.20 < 0.30 - 0.05.
            if (this.drop(t) < this.drop(t - 1) - 0.05) {
                return; // jumped off something first
            }
        }

        boolean item = false;
        // A clutch item held on any tick from two before the click through the last pickup tick is
        // enough.
        for (long t = c - 2; t <= end; t++) {
            item |= this.held[idx(t)];
        }
        if (!item) {
            return;
        }

        // Backward extension: every extra initial window tick also reaches the floor.
        long first = c;
        while (first - 1 >= this.pendingStart && this.reachable(first - 1, floor, reach)) {
            first--;
        }
        // Counts ticks from the first reachable one through landing, e.g. first 18 and landing 23
        // give 6.
        final int usefulWindow = (int) (landing - first + 1);

        final double minPitch = this.setting("minPitch", 70.0);
        final double minJump = this.setting("minJump", 40.0);

        final boolean snap = this.jumpDown(c, minPitch, minJump, this.setting("calm", 5.0));
        final float atClick = this.pitch[idx(c)];
        // The view must come back up quickly: e.g. 85 at the click and 40 on either of the next
        // two ticks gives 45, which meets the default 30.
        final boolean back = atClick - Math.min(this.pitch[idx(c + 1)], this.pitch[idx(c + 2)])
                >= this.setting("backJump", 30.0);

        // The three scripted signals.
        final boolean oneClick = !this.pendingWasted;
        // True when the click fell on the very first tick the floor became reachable, that tick
        // came after the fall began, and the window spanned at least MIN_WINDOW ticks.
        final boolean firstTick = first > this.pendingStart && usefulWindow >= MIN_WINDOW && c == first;
        boolean pickup = false;
        for (long p = landing + 1; p <= end; p++) {
            final float at = this.pitch[idx(p)];
            float low = at;
            // Lowest pitch from two ticks before the click up to just before p.
            for (long q = c - 2; q < p; q++) {
                low = Math.min(low, this.pitch[idx(q)]);
            }
            pickup |= this.click[idx(p)] && at >= minPitch && at - low >= minJump;
        }

        final int signs = (oneClick ? 1 : 0) + (firstTick ? 1 : 0) + (pickup ? 1 : 0);
        // Both the snap down and the snap back are required; the other signals only add up toward
        // minSigns.
        final boolean robotic = snap && back && signs >= (int) this.setting("minSigns", 2.0);

        final int n = this.window();
        // Taking the index modulo n keeps it in range even when the window setting shrinks.
        this.saves[this.saveNext % n] = robotic;
        this.saveNext = (this.saveNext + 1) % n;
        int count = 0;
        for (int s = 0; s < n; s++) {
            count += this.saves[s] ? 1 : 0;
        }
        final boolean flagged = count >= (int) this.setting("minRobotic", 3.0);
        if (flagged) {
            this.increaseBuffer(1, 0.5,
                    ("AutoMLG: " + Lang.t("vista a scatto sul pavimento e ritorno subito dopo il clic",
                            "view snapped onto the floor and back right after the click")) + " (" + count + "/" + n + ")");
            // Clearing after a flag means the next flag needs a fresh run of robotic verdicts.
            Arrays.fill(this.saves, false);
            this.saveNext = 0;
        }
        // Read once into a local, so a concurrent reset between the null check and the call has no
        // effect.
        final java.util.function.Consumer<int[]> sink = testEvents;
        if (sink != null) {
            sink.accept(new int[]{robotic ? 1 : 0, snap ? 1 : 0, back ? 1 : 0, oneClick ? 1 : 0,
                    firstTick ? 1 : 0, pickup ? 1 : 0, usefulWindow, (int) (c - first), flagged ? 1 : 0});
        }
    }

    /** Can a fresh ray-cast reach the floor with a click at tick t? */
    private boolean reachable(final long t, final double floor, final double reach) {
        // Uses the height recorded on the tick before t plus EYE; with reach 4.5 and floor 64, y
        // 66.8 gives 4.42 (reachable) while y 67 gives 4.62 (not).
        return this.ys[idx(t - 1)] + EYE - floor <= reach;
    }

    private double drop(final long t) {
        // Positive while falling: the height lost from tick t - 1 to tick t.
        return this.ys[idx(t - 1)] - this.ys[idx(t)];
    }

    /**
     * Pitch jump down onto the floor ending at click c, with steady pitch before the jump.
     * The jump may span one or two ticks.
     */
    private boolean jumpDown(final long c, final double minPitch, final double minJump, final double calm) {
        final float at = this.pitch[idx(c)];
        if (at < minPitch) {
            return false;
        }
        // k = 1 is a one-tick snap; k = 2 lets it span two ticks, as long as the middle tick is
        // not below the starting pitch. E.g. pitch 10, 10, 85 at c - 2, c - 1, c: at k = 1 the
        // jump is 75 (at least 40) and the prior tick moved 0 (within calm), so it holds.
        for (int k = 1; k <= 2; k++) {
            final float before = this.pitch[idx(c - k)];
            if (at - before < minJump) {
                continue;
            }
            if (Math.abs(before - this.pitch[idx(c - k - 1)]) > calm) {
                continue;
            }
            if (k == 2 && this.pitch[idx(c - 1)] < before) {
                continue;
            }
            return true;
        }
        return false;
    }

    private int window() {
        // Default 5, clamped to 2..16, e.g. a setting of 20 gives 16.
        return Math.max(2, Math.min(this.saves.length, (int) this.setting("window", 5.0)));
    }

    /** Items that can be placed or used to break a fall. */
    static boolean clutchItem(final String type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case "WATER_BUCKET":
            case "BUCKET":
            case "POWDER_SNOW_BUCKET":
            case "COBWEB":
            case "SLIME_BLOCK":
            case "HAY_BLOCK":
            case "HONEY_BLOCK":
            case "LADDER":
            case "VINE":
            case "TWISTING_VINES":
            case "SCAFFOLDING":
                return true;
            default:
                // Any type ending in _BOAT or _RAFT also counts.
                return type.endsWith("_BOAT") || type.endsWith("_RAFT");
        }
    }
}
