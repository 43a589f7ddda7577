/*
 * Records the order of one player's client packets within each client tick and attaches that
 * context to every block use as a UseStamp. onUseItemOn snapshots the tick's flags, position and
 * rotation into a new stamp. Later events in the same tick set after-flags on the open stamps, and
 * onTickEnd stamps them with the final rotation, move count and teleport flag, closes them and
 * resets the per-tick state. Every stamp also enters a size- and age-bounded deque, which
 * beginInteraction searches to pair a later block interaction with its stamp for pollUseStamp.
 * Static ray helpers test the recorded eye positions and rotations against a box.
 */
package dev.prisma.ac.data;

import dev.prisma.ac.check.combat.HitRaycast;
import dev.prisma.ac.check.combat.HitboxMath;
import dev.prisma.ac.math.Vec2f;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

public final class TickTape {

    public static final int MAIN_HAND = 0;
    public static final int OFF_HAND = 1;

    public static final int PROTOCOL_1_21_4 = 769;
    public static final int PROTOCOL_VERIFIED_MAX = 774;

    public static final int DIG_OTHER = 0;
    public static final int DIG_START = 1;
    public static final int DIG_ITEM = 2;

    /**
     * Upper bound on stamps held in recent; KEEP_MS is the age limit in milliseconds, applied both
     * when pruning and when matching in beginInteraction.
     */
    private static final int KEEP = 256;
    private static final long KEEP_MS = 3000;
    /**
     * Sentinel for swingWait meaning no attack is waiting. It is MIN_VALUE rather than -1 because
     * onInteract(boolean) passes -1 as a real entity id, and that wait must still fire.
     */
    private static final int NO_TARGET = Integer.MIN_VALUE;
    private final PlayerData data;
    private final AtomicLong ids = new AtomicLong();
    /**
     * All stamps in arrival order, oldest first, whether modern or not; trimmed only inside
     * onUseItemOn.
     */
    private final ConcurrentLinkedDeque<UseStamp> recent = new ConcurrentLinkedDeque<>();
    /**
     * Modern stamps of the current tick that still receive after-flags; emptied at tick end and
     * capped at 32 entries by dropping the oldest.
     */
    private final List<UseStamp> open = new ArrayList<>(4);
    /**
     * Actions counted since the last tick end; it becomes a stamp's index and gates the
     * rotation-reply skip in onMove.
     */
    private int actions;
    private int moves;
    private boolean moved;
    private boolean teleportInWindow;
    private boolean expectTeleportReply;
    /**
     * Server rotations not yet answered by a rotation-only move, capped at 4 and not reset at tick
     * end.
     */
    private int pendingRotationReplies;
    private long rotationReplyAt;
    private boolean used;
    private boolean attacked;
    private boolean slotChanged;
    private boolean slotAfterUse;
    /**
     * Slot held when the tick began, or -1 when unknown; compared with later slot changes to
     * detect a swap back.
     */
    private int slotAtStart = -1;
    private int slot = -1;
    private boolean swungMain;
    private boolean swungOff;
    private boolean digStarted;
    private UseStamp lastMain;
    /**
     * Set to -1 when a main-hand stamp is made and raised to 0 in the same call, so it counts the
     * actions that followed that stamp.
     */
    private int actionsAfterLastMain;
    private boolean mainUseItemAfterLastMain;
    private UseStamp lastHit;
    /**
     * Entity id of an attack whose following event has not arrived yet; the next event reports it
     * through breakSwingWait.
     */
    private int swingWait = NO_TARGET;

    private UseStamp current;

    public TickTape(PlayerData data) {
        this.data = data;
    }

    /**
     * A slot change counts as an action and flags every open stamp. swapBack marks a return to the
     * tick's starting slot that differed from the click slot: the tick starts on 2, the use
     * happens on 5, and switching back to 2 sets it.
     */
    public void onSlotChange(int newSlot) {
        breakSwingWait(false);
        actions++;
        actionsAfterLastMain++;

        if (used) {
            slotAfterUse = true;
        }
        for (UseStamp stamp : open) {
            stamp.slotAfter = true;
            if (newSlot == stamp.slotBefore && stamp.slotBefore >= 0
                    && stamp.slotBefore != stamp.slotAtClick) {
                stamp.swapBack = true;
            }
        }
        slotChanged = true;
        slot = newSlot;
    }

    /**
     * Updates the tracked slot without counting an action or touching stamps, unlike onSlotChange.
     */
    public void onServerSlot(int newSlot) {
        slot = newSlot;
    }

    public void onServerRotation() {
        // The time is kept so onMove only absorbs a reply within 10 seconds of the latest server
        // rotation.
        pendingRotationReplies = Math.min(4, pendingRotationReplies + 1);
        rotationReplyAt = Clock.millis();
    }

    public void onTeleportConfirm() {
        onTeleportConfirm(true);
    }

    /**
     * With replyFollows true, the next onMove is swallowed once instead of being counted as a
     * move.
     */
    public void onTeleportConfirm(boolean replyFollows) {
        teleportInWindow = true;
        expectTeleportReply = replyFollows;
    }

    public void onMove() {
        onMove(false);
    }

    /**
     * The teleport reply is consumed before any rotation reply. A rotation-only move is absorbed
     * only while no action has happened this tick: after two server rotations, such a move leaves
     * one pending and moves unchanged.
     */
    public void onMove(boolean rotationOnly) {
        breakSwingWait(false);
        if (expectTeleportReply) {
            expectTeleportReply = false;
            return;
        }
        if (pendingRotationReplies > 0 && rotationOnly
                && actions == 0 && Clock.millis() - rotationReplyAt < 10_000) {
            pendingRotationReplies--;
            return;
        }
        moves++;
        moved = true;
    }

    /**
     * Marks only stamps of the current tick; stamps already closed are not affected.
     */
    public void onPong() {
        for (UseStamp stamp : open) {
            stamp.pongAfter = true;
        }
    }

    public void onWindowClick() {
        afterActionItemMove();
    }

    /**
     * Earlier open stamps of the same hand become superseded, which stops onUseItem from giving
     * them useItemAfter. The new stamp copies the tick's flags, position and rotation as they
     * stand before this action is counted.
     */
    public UseStamp onUseItemOn(int x, int y, int z, int face,
                                float cx, float cy, float cz,
                                Boolean inside, int hand, int sequence) {
        breakSwingWait(false);
        for (UseStamp stamp : open) {
            if (stamp.slotAfter) {
                stamp.actionAfterSlot = true;
            }
            if (stamp.hand == hand) {
                stamp.superseded = true;
            }
        }
        // Ids come from an atomic counter, so each stamp of this tape gets a distinct increasing
        // id.
        UseStamp s = new UseStamp(ids.incrementAndGet(), x, y, z, face, cx, cy, cz, inside, hand, sequence);
        s.window = data.getClientTick();
        s.index = actions;
        s.arrivalMs = Clock.millis();

        s.rotationSeq = data.getRotationSeq();
        s.flyingSeq = data.getFlyingSeq();
        s.eyeBaseX = data.getLastX();
        s.eyeBaseY = data.getLastY();
        s.eyeBaseZ = data.getLastZ();
        Vec2f rotation = data.getRotation();
        s.preYaw = rotation.getX();
        s.prePitch = rotation.getY();

        s.slotBefore = slotAtStart;
        s.slotAtClick = slot;
        s.swapBefore = slotChanged;
        s.afterMove = moved;
        s.teleportBefore = teleportInWindow;
        s.afterUse = used;
        s.afterAttack = attacked;
        s.sandwich = slotAfterUse;
        int version = data.getClientProtocol();
        // Only stamps from a client reporting tick ends with a protocol from 768 to
        // PROTOCOL_VERIFIED_MAX are modern, and only those join open.
        s.modern = data.supportsTickEnd() && version >= 768 && version <= PROTOCOL_VERIFIED_MAX;
        // lastHit is cleared by attacks and tick ends, so this compares only with the previous use
        // since then.
        s.differentHit = lastHit != null && !lastHit.sameHit(s);
        lastHit = s;
        if (hand == OFF_HAND) {
            // An off-hand use pairs with the main-hand use at the same hit only when nothing came
            // between them, or just one main-hand onUseItem. With both sequences known it must
            // also follow by one or two: main at 10 pairs with 11 or 12 but not with 10 or 13.
            boolean paired = lastMain != null && lastMain.sameHit(s)
                    && (actionsAfterLastMain == 0
                    || actionsAfterLastMain == 1 && mainUseItemAfterLastMain);
            if (paired && sequence >= 0 && lastMain.sequence >= 0) {
                paired = sequence > lastMain.sequence && sequence <= lastMain.sequence + 2;
            }
            s.offWithoutMain = !paired;
        } else {
            lastMain = s;
            actionsAfterLastMain = -1;
            mainUseItemAfterLastMain = false;
        }
        actions++;
        actionsAfterLastMain++;
        used = true;
        // Non-modern stamps skip open, so they are never closed and isJudgeable stays false for
        // them.
        if (s.modern) {
            if (open.size() >= 32) {
                open.remove(0);
            }
            open.add(s);
        }
        recent.addLast(s);
        // Pruning happens only here, so recent can hold stale entries until the next block use.
        prune(s.arrivalMs);
        return s;
    }

    /**
     * Flags only open stamps of the same hand that were not superseded. mainUseItemAfterLastMain
     * is set only when this main-hand use is the first action after the last main-hand stamp.
     */
    public void onUseItem(int hand) {
        breakSwingWait(false);
        for (UseStamp stamp : open) {
            if (stamp.hand == hand && !stamp.superseded) {
                stamp.useItemAfter = true;
            }
            if (stamp.slotAfter) {
                stamp.actionAfterSlot = true;
            }
        }
        actions++;
        actionsAfterLastMain++;
        if (hand == MAIN_HAND && actionsAfterLastMain == 1) {
            mainUseItemAfterLastMain = true;
        }
        used = true;
    }

    public void onInteract(boolean attack) {
        onInteract(attack, -1);
    }

    /**
     * An attack clears lastHit, so the next use is never differentHit, and stores the entity id
     * for breakSwingWait. A non-attack interaction counts as a use.
     */
    public void onInteract(boolean attack, int entityId) {
        breakSwingWait(false);
        for (UseStamp stamp : open) {
            if (stamp.slotAfter) {
                stamp.actionAfterSlot = true;
            }
            if (attack) {
                stamp.attackAfter = true;
            }
        }
        actions++;
        actionsAfterLastMain++;
        if (attack) {
            attacked = true;
            lastHit = null;
            swingWait = entityId;
        } else {
            used = true;
        }
    }

    /**
     * The pending attack is reported first, with mainSwing true only for a main-hand swing; any
     * other event reports it with false.
     */
    public void onSwing(int hand) {
        breakSwingWait(hand == MAIN_HAND);
        for (UseStamp stamp : open) {
            if (stamp.hand == hand) {
                stamp.swingAfter = true;
            }
        }
        actions++;
        actionsAfterLastMain++;
        if (hand == OFF_HAND) {
            swungOff = true;
        } else {
            swungMain = true;
        }
    }

    public void onDig(boolean start) {
        onDig(start ? DIG_START : DIG_OTHER);
    }

    /**
     * Only DIG_ITEM reaches the item-move handling, and only DIG_START feeds strayClickThisTick.
     */
    public void onDig(int kind) {
        breakSwingWait(false);
        if (kind == DIG_ITEM) {
            afterActionItemMove();
        }
        actions++;
        actionsAfterLastMain++;
        if (kind == DIG_START) {
            digStarted = true;
        }
    }

    /**
     * The swing wait is reported before the reset. slotAtStart takes the current slot so the next
     * tick compares against it. lastMain and lastHit are cleared so pairing and differentHit never
     * span ticks.
     */
    public void onTickEnd() {
        breakSwingWait(false);
        Vec2f rotation = data.getRotation();
        for (UseStamp stamp : open) {
            stamp.postYaw = rotation.getX();
            stamp.postPitch = rotation.getY();
            stamp.movesInWindow = moves;
            stamp.teleportInWindow = teleportInWindow;
            stamp.closed = true;
        }
        open.clear();
        actions = 0;
        moves = 0;
        moved = false;
        teleportInWindow = false;
        expectTeleportReply = false;
        used = false;
        attacked = false;
        slotChanged = false;
        slotAfterUse = false;
        slotAtStart = slot;
        swungMain = false;
        swungOff = false;
        digStarted = false;
        lastMain = null;
        lastHit = null;
    }

    public void onRespawn() {
        slot = -1;
        slotAtStart = -1;
    }

    /**
     * Does nothing unless a use or attack happened this tick; after an attack it also notifies the
     * auto-crystal check.
     */
    private void afterActionItemMove() {
        if (!used && !attacked) {
            return;
        }
        for (UseStamp stamp : open) {
            stamp.inventoryAfter = true;
        }
        if (attacked) {
            data.getAutoCrystalCheck().onItemMoveAfterAttack();
        }
    }

    /**
     * The wait is cleared before the callback, so a nested event reaching this method cannot
     * report the same attack twice.
     */
    private void breakSwingWait(boolean mainSwing) {
        if (swingWait == NO_TARGET) {
            return;
        }
        int target = swingWait;
        swingWait = NO_TARGET;
        data.getAutoCrystalCheck().onAttackSwing(target, mainSwing);
    }

    public boolean usedThisTick() {
        return used;
    }

    public boolean movedThisTick() {
        return moved;
    }

    public boolean attackedThisTick() {
        return attacked;
    }

    public boolean slotAfterUseThisTick() {
        return slotAfterUse;
    }

    /**
     * True for a dig start, or a swing in a tick with neither an attack nor a use.
     */
    public boolean strayClickThisTick() {
        return digStarted || (swungMain || swungOff) && !attacked && !used;
    }

    public int currentSlot() {
        return slot;
    }

    public UseStamp beginInteraction(int x, int y, int z, int hand) {
        return beginInteraction(x, y, z, hand, null);
    }

    /**
     * Takes the first match from the oldest end that is undelivered, within KEEP_MS, at the same
     * block and hand, and, when point is given, within 1e-5 on each axis after a float cast.
     * Marking it delivered keeps it from matching twice; current is overwritten even when nothing
     * matches.
     */
    public UseStamp beginInteraction(int x, int y, int z, int hand, double[] point) {
        UseStamp found = null;
        long now = Clock.millis();
        for (UseStamp stamp : recent) {
            if (!stamp.delivered
                    && now - stamp.arrivalMs <= KEEP_MS
                    && stamp.x == x && stamp.y == y && stamp.z == z && stamp.hand == hand
                    && (point == null
                    || !(Math.abs((float) point[0] - stamp.cursorX) > 1e-5)
                    && !(Math.abs((float) point[1] - stamp.cursorY) > 1e-5)
                    && !(Math.abs((float) point[2] - stamp.cursorZ) > 1e-5))) {
                stamp.delivered = true;
                found = stamp;
                break;
            }
        }
        return current = found;
    }

    /**
     * Returns the stamp from the latest beginInteraction only when block and hand match; it does
     * not mark or clear it.
     */
    public UseStamp pollUseStamp(int x, int y, int z, int hand) {
        UseStamp stamp = current;
        return stamp != null
                && stamp.x == x && stamp.y == y && stamp.z == z && stamp.hand == hand
                ? stamp : null;
    }

    /**
     * Trims by count first, then by age from the oldest end, stopping at the first entry young
     * enough; this relies on entries being added in arrival order.
     */
    private void prune(long now) {
        while (recent.size() > KEEP) {
            recent.pollFirst();
        }
        UseStamp oldest;
        while ((oldest = recent.peekFirst()) != null
                && now - oldest.arrivalMs > KEEP_MS) {
            recent.pollFirst();
        }
    }

    /**
     * One block use: the hit fields are fixed at creation, the snapshot fields are set by
     * onUseItemOn, the after-flags by later events in its tick, and the window fields by
     * onTickEnd.
     */
    public static final class UseStamp {
        private final long id;

        private final int x;
        private final int y;
        private final int z;
        private final int face;
        private final float cursorX;
        private final float cursorY;
        private final float cursorZ;
        private final Boolean inside;
        private final int hand;
        private final int sequence;

        private volatile long window;
        private volatile int index;

        private volatile long arrivalMs;
        private volatile int rotationSeq;
        private volatile int flyingSeq;
        private volatile double eyeBaseX;
        private volatile double eyeBaseY;
        private volatile double eyeBaseZ;
        private volatile float preYaw;
        private volatile float prePitch;

        private volatile int slotBefore;
        private volatile int slotAtClick;
        private volatile boolean swapBefore;
        private volatile boolean afterMove;
        private volatile boolean teleportBefore;
        private volatile boolean afterUse;
        private volatile boolean afterAttack;
        private volatile boolean sandwich;
        private volatile boolean differentHit;
        private volatile boolean offWithoutMain;
        private volatile boolean modern;

        private volatile boolean slotAfter;
        private volatile boolean swapBack;
        private volatile boolean actionAfterSlot;
        private volatile boolean attackAfter;
        private volatile boolean pongAfter;
        private volatile boolean swingAfter;
        private volatile boolean useItemAfter;
        private volatile boolean inventoryAfter;
        private boolean superseded;

        private volatile int movesInWindow;
        private volatile boolean teleportInWindow;
        private volatile float postYaw;
        private volatile float postPitch;
        private volatile boolean closed;

        private boolean delivered;

        UseStamp(long id, int x, int y, int z, int face,
                 float cursorX, float cursorY, float cursorZ,
                 Boolean inside, int hand, int sequence) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.face = face;
            this.cursorX = cursorX;
            this.cursorY = cursorY;
            this.cursorZ = cursorZ;
            this.inside = inside;
            this.hand = hand;
            this.sequence = sequence;
        }

        /**
         * Cursor coordinates must match exactly; Float.compare treats NaN as equal to NaN but 0.0
         * and -0.0 as different. Two null inside values match.
         */
        boolean sameHit(UseStamp stamp) {
            return stamp.x == x && stamp.y == y && stamp.z == z && stamp.face == face
                    && Float.compare(stamp.cursorX, cursorX) == 0
                    && Float.compare(stamp.cursorY, cursorY) == 0
                    && Float.compare(stamp.cursorZ, cursorZ) == 0
                    && (inside == null ? stamp.inside == null
                    : inside.equals(stamp.inside));
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public int getFace() {
            return face;
        }

        public float getCursorX() {
            return cursorX;
        }

        public float getCursorY() {
            return cursorY;
        }

        public float getCursorZ() {
            return cursorZ;
        }

        public Boolean getInside() {
            return inside;
        }

        public int getHand() {
            return hand;
        }

        public int getSequence() {
            return sequence;
        }

        public boolean isSequenceZero() {
            return sequence == 0;
        }

        public long getWindow() {
            return window;
        }

        public int getIndex() {
            return index;
        }

        public long getArrivalMs() {
            return arrivalMs;
        }

        public int getRotationSeq() {
            return rotationSeq;
        }

        public int getFlyingSeq() {
            return flyingSeq;
        }

        public double getEyeBaseX() {
            return eyeBaseX;
        }

        public double getEyeBaseY() {
            return eyeBaseY;
        }

        public double getEyeBaseZ() {
            return eyeBaseZ;
        }

        public float getPreYaw() {
            return preYaw;
        }

        public float getPrePitch() {
            return prePitch;
        }

        public float getPostYaw() {
            return postYaw;
        }

        public float getPostPitch() {
            return postPitch;
        }

        public int getSlotBefore() {
            return slotBefore;
        }

        public int getSlotAtClick() {
            return slotAtClick;
        }

        public boolean isSwapBefore() {
            return swapBefore;
        }

        public boolean isAfterMove() {
            return afterMove;
        }

        public boolean isTeleportBefore() {
            return teleportBefore;
        }

        public boolean isAfterUse() {
            return afterUse;
        }

        public boolean isAfterAttack() {
            return afterAttack;
        }

        public boolean isSandwich() {
            return sandwich;
        }

        public boolean isDifferentHit() {
            return differentHit;
        }

        public boolean isOffWithoutMain() {
            return offWithoutMain;
        }

        public boolean isModern() {
            return modern;
        }

        public boolean isSlotAfter() {
            return slotAfter;
        }

        public boolean isSwapBack() {
            return swapBack;
        }

        public boolean isActionAfterSlot() {
            return actionAfterSlot;
        }

        public boolean isAttackAfter() {
            return attackAfter;
        }

        public boolean isPongAfter() {
            return pongAfter;
        }

        public boolean isSwingAfter() {
            return swingAfter;
        }

        public boolean isUseItemAfter() {
            return useItemAfter;
        }

        public boolean isInventoryAfter() {
            return inventoryAfter;
        }

        public int getMovesInWindow() {
            return movesInWindow;
        }

        public boolean isTeleportInWindow() {
            return teleportInWindow;
        }

        public boolean isClosed() {
            return closed;
        }

        /**
         * Requires a modern stamp that has reached tick end, so its post rotation and window
         * fields are set.
         */
        public boolean isJudgeable() {
            return modern && closed;
        }

        /**
         * Faces 0/1, 2/3 and 4/5 lie on the Y, Z and X planes at 0 or 1. The normal axis must be
         * within epsilon of its plane and the other two within the unit square widened by epsilon.
         * For face 1 the cursor 0.3, 1.0, 0.7 passes; non-finite cursors and other faces fail.
         */
        public boolean isCursorOnFace(double epsilon) {
            if (!Float.isFinite(cursorX) || !Float.isFinite(cursorY) || !Float.isFinite(cursorZ)) {
                return false;
            }
            double normal;
            double plane;
            double a;
            double b;
            switch (face) {
                case 0, 1 -> {
                    normal = cursorY;
                    plane = face == 1 ? 1 : 0;
                    a = cursorX;
                    b = cursorZ;
                }
                case 2, 3 -> {
                    normal = cursorZ;
                    plane = face == 3 ? 1 : 0;
                    a = cursorX;
                    b = cursorY;
                }
                case 4, 5 -> {
                    normal = cursorX;
                    plane = face == 5 ? 1 : 0;
                    a = cursorY;
                    b = cursorZ;
                }
                default -> {
                    return false;
                }
            }
            return Math.abs(normal - plane) <= epsilon
                    && a >= -epsilon && a <= 1 + epsilon
                    && b >= -epsilon && b <= 1 + epsilon;
        }

        /**
         * Needs the two in-plane coordinates to equal 0.5f exactly. It still returns false when
         * the recorded eyes lie on that face's centre axis.
         */
        public boolean isExactFaceCentre(double[] eyeHeights) {
            float a;
            float b;
            switch (face) {
                case 0, 1 -> {
                    a = cursorX;
                    b = cursorZ;
                }
                case 2, 3 -> {
                    a = cursorX;
                    b = cursorY;
                }
                case 4, 5 -> {
                    a = cursorY;
                    b = cursorZ;
                }
                default -> {
                    return false;
                }
            }
            if (a != 0.5f || b != 0.5f) {
                return false;
            }
            return !eyesOnCentreAxis(eyeHeights);
        }

        /**
         * Non-finite bases count as on-axis, which makes isExactFaceCentre false. Y counts when
         * any listed eye height puts the eye at a half block.
         */
        private boolean eyesOnCentreAxis(double[] eyeHeights) {
            if (!Double.isFinite(eyeBaseX) || !Double.isFinite(eyeBaseY)
                    || !Double.isFinite(eyeBaseZ)) {
                return true;
            }
            boolean hx = halfBlock(eyeBaseX);
            boolean hz = halfBlock(eyeBaseZ);
            boolean hy = false;
            for (double eye : eyeHeights) {
                hy |= halfBlock(eyeBaseY + eye);
            }
            return switch (face) {
                case 0, 1 -> hx && hz;
                case 2, 3 -> hx && hy;
                case 4, 5 -> hy && hz;
                default -> false;
            };
        }

        /**
         * Tests whether the fractional part is within 1e-6 of 0.5: 10.5 passes, and -3.5 passes
         * because floor gives -4.
         */
        private static boolean halfBlock(double v) {
            return Math.abs(v - Math.floor(v) - 0.5) < 1e-6;
        }
    }

    /**
     * Casts from the stored feet position using both the tick-end and pre-use rotations against
     * the unit box of the clicked block.
     */
    public static double blockRay(UseStamp stamp, double[] eyeHeights, double reach) {
        double[] box = {stamp.x, stamp.y, stamp.z, stamp.x + 1, stamp.y + 1, stamp.z + 1};
        return boxRay(stamp.eyeBaseX, stamp.eyeBaseY, stamp.eyeBaseZ, eyeHeights,
                new float[][]{{stamp.postYaw, stamp.postPitch}, {stamp.preYaw, stamp.prePitch}},
                box, reach);
    }

    /**
     * Returns 0 for a non-finite feet position and -1 when no combination of eye height and
     * rotation enters the box within reach; otherwise the smallest entry distance.
     */
    public static double boxRay(double feetX, double feetY, double feetZ, double[] eyeHeights,
                                float[][] rotations, double[] box, double reach) {
        if (!Double.isFinite(feetX) || !Double.isFinite(feetY) || !Double.isFinite(feetZ)) {
            return 0;
        }
        double best = -1;
        for (double eye : eyeHeights) {
            for (float[] rot : rotations) {
                double[] look = HitboxMath.look(rot[0], rot[1]);
                double t = HitRaycast.rayBoxEntry(feetX, feetY + eye, feetZ,
                        look[0], look[1], look[2], box);
                if (t >= 0 && t <= reach && (best < 0 || t < best)) {
                    best = t;
                }
            }
        }
        return best;
    }

    /**
     * Returns the smallest miss over all eye heights and rotations, or Double.MAX_VALUE when
     * either array is empty; unlike boxRay it does not check the feet position first.
     */
    public static double boxMiss(double feetX, double feetY, double feetZ, double[] eyeHeights,
                                 float[][] rotations, double[] box, double reach) {
        double best = Double.MAX_VALUE;
        for (double eye : eyeHeights) {
            for (float[] rot : rotations) {
                double[] look = HitboxMath.look(rot[0], rot[1]);
                double m = HitboxMath.miss(feetX, feetY + eye, feetZ,
                        look[0], look[1], look[2], box, 0, reach);
                best = Math.min(best, m);
            }
        }
        return best;
    }
}
