package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * Controls a vehicle without holding the item needed to steer it.
 */
public final class NoSaddleCheck extends Check {

    /** Bits of the hotbar slots in the mask of the slots holding the item. */
    private static final int HOTBAR = 511;

    /** Bit of the off hand in the mask of the slots holding the item. */
    private static final int OFF_HAND = 512;

    /** A move waits for a slot change in the same tick before it is judged. */
    private boolean pending;
    /** The pending move was excused by a change to a slot holding the item. */
    private boolean excused;

    public NoSaddleCheck(PlayerData data) {
        super(data, "Movement", "nosaddle");
    }

    public void onVehicleMove() {
        if (!isEnabled()) {
            pending = false;
            excused = false;
            return;
        }
        // Judge the move left pending from before.
        settle(excused || heldByPackets());
        MovementContext context = data.getContext();
        long now = Clock.millis();
        if (context.vehicleControl != 0
                || now - context.vehicleMountedAt < 1000L
                || now - context.vehicleControlAt < 500L
                || data.recentlyTeleported()) {
            decreaseBuffer(0.5);
            return;
        }
        if (heldByPackets()) {
            decreaseBuffer(0.5);
            return;
        }
        // An item in the off hand was already accepted by heldByPackets. With no item in the
        // hotbar either, the move fails at once.
        if ((context.vehicleStickSlots & HOTBAR) != 0) {
            // The item is in the hotbar: a slot change may still excuse the move.
            pending = true;
            excused = false;
            return;
        }
        fail();
    }

    public void onSlotChange(int slot) {
        if (!pending) {
            return;
        }
        // Only the first change to a slot holding the item excuses the move. A change to a slot
        // without it, or any further change, fails it at once.
        if (!excused && holds(data.getContext().vehicleStickSlots, slot)) {
            excused = true;
            return;
        }
        settle(false);
    }

    public void onTickEnd() {
        // An unexcused move stays pending until the next vehicle move or slot change.
        if (pending && excused) {
            settle(true);
        }
    }

    private void settle(boolean exempt) {
        if (!pending) {
            return;
        }
        pending = false;
        excused = false;
        if (exempt) {
            decreaseBuffer(0.5);
        } else {
            fail();
        }
    }

    /** The slot selected by the packets holds the item. */
    private boolean heldByPackets() {
        return holds(data.getContext().vehicleStickSlots, data.getTickTape().currentSlot());
    }

    /** The item is in the off hand or in the given hotbar slot. */
    static boolean holds(int stickSlots, int heldSlot) {
        // Bits 0-8 are the hotbar slots and bit 9 the off hand. A slot outside 0-8 counts only
        // through the off hand.
        return (stickSlots & OFF_HAND) != 0
                || (heldSlot >= 0 && heldSlot <= 8 && (stickSlots & 1 << heldSlot) != 0);
    }

    private void fail() {
        MovementContext context = data.getContext();
        // Each failure adds 1 to the buffer, capped at 10 by default.
        increaseBuffer(1.0, setting("maxBuffer", 10.0),
                Lang.t("guida ", "riding ") + context.vehicleTypeName.toLowerCase() + Lang.t(" senza ", " without ")
                        + context.vehicleMissing);
    }
}
