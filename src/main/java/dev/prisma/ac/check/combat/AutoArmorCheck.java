package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * autoarmor.
 *
 * <p>Case P - an armour slot click after a movement packet, within the tick.
 *
 * <p>Case B - an armour slot click while walking with movement keys held for
 * at least {@code keyTicks} ticks.
 *
 * <p>Case A - an armour slot click in a tick right after a rotation update,
 * followed by another rotation update in the click tick.
 */
public final class AutoArmorCheck extends Check {

    /** Set once a TICK_END signal has been seen. */
    private boolean tickEndKnown;

    /** Whether a movement packet was already processed since the last tick edge. */
    private boolean movedThisTick;

    /**
     * Client tick of the last rotation update; Case A needs it to be exactly the tick before the
     * click.
     */
    private long lastRotationTick = Long.MIN_VALUE;

    /** Armour clicks waiting for the rotation update of their tick (Case A). */
    private long armedTick = Long.MIN_VALUE;
    private int armedClicks;
    private String armedPiece = "";

    /** The tick the current input state started, and that state. */
    private long inputTick = Long.MIN_VALUE;
    private float lastForward;
    private float lastSideways;
    private boolean lastJump;

    /** When the buffer last decayed. */
    private long lastDecayAt;

    public AutoArmorCheck(final PlayerData data) {
        super(data, "Inventory", "autoarmor");
    }

    public void onInput(final float forward, final float sideways, final boolean jump) {
        // Moved only when the input changes, so tick minus inputTick is how long the current keys
        // have been held.
        if (this.inputTick == Long.MIN_VALUE || forward != this.lastForward || sideways != this.lastSideways || jump != this.lastJump) {
            this.inputTick = this.data.getClientTick();
            this.lastForward = forward;
            this.lastSideways = sideways;
            this.lastJump = jump;
        }
    }

    @Override
    public void onPacketSignal(final PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.MOVE) {
            movedThisTick = true;
        } else if (signal.getType() == PacketSignal.Type.TICK_END) {
            tickEndKnown = true;
            // A move after this point belongs to the next tick.
            movedThisTick = false;

            // An armour click not followed by a rotation update within its tick cannot be
            // judged anymore: stay neutral.
            if (this.armedTick != Long.MIN_VALUE && this.data.getClientTick() > this.armedTick) {
                this.armedTick = Long.MIN_VALUE;
                this.armedClicks = 0;
            }
        }
    }

    @Override
    public void onRotation(final RotationUpdate update) {
        final long tick = this.data.getClientTick();
        // Scores every armed click of this tick at once, weightA each.
        if (this.armedTick == tick && this.armedClicks > 0 && judgeable()) {
            decay();
            increaseBuffer(setting("weightA", 1.0) * this.armedClicks, setting("maxBuffer", 2.0),
                    "A: " + this.armedPiece
                    + Lang.t(" indossato con la visuale che gira nel tick prima e in quello del click",
                    " equipped while the view was turning in the tick before and in the click tick"));
        }
        // Any rotation disarms, whether or not it scored.
        this.armedTick = Long.MIN_VALUE;
        this.armedClicks = 0;
        this.lastRotationTick = tick;
    }

    public void onWindowClick(final int windowId, final int armorSlot) {
        // Only window 0, the player's own inventory, with slots 5 to 8 as helmet to boots.
        if (windowId != 0 || armorSlot < 5 || armorSlot > 8 || !judgeable()) {
            return;
        }
        decay();
        final long tick = this.data.getClientTick();
        final String piece = piece(armorSlot);
        final double max = setting("maxBuffer", 2.0);
        // Cases are exclusive: P wins over B, B over arming for A. The reward is given only when
        // none applies.
        if (this.movedThisTick) {
            increaseBuffer(setting("weightP", 1.5), max,
                    "P: " + piece + Lang.t(" indossato dopo il movimento, dentro il tick",
                    " equipped after the movement, within the tick"));
            return;
        }
        final MovementContext c = this.data.getContext();
        final boolean keys = c.inputKnown && (c.inputForward != 0.0F || c.inputSideways != 0.0F || c.inputJump);
        // -1 until any input is seen, which fails any non-negative keyTicks.
        final long held = this.inputTick == Long.MIN_VALUE ? -1L : tick - this.inputTick;
        if (keys && held >= (long) setting("keyTicks", 2.0) && this.data.isMovingHorizontally() && !this.data.recentlyPushed()
                && !this.data.isGliding() && !c.inWaterNowOrRecently()) {
            increaseBuffer(setting("weightB", 1.0), max,
                    "B: " + piece
                    + Lang.t(" indossato camminando (tasti premuti da ", " equipped while walking (keys held for ")
                    + held + " tick)");
            return;
        }
        // A rotation in the previous tick: wait for the rotation of this tick (Case A).
        if (this.lastRotationTick == tick - 1L) {
            // Clicks armed in an earlier tick do not carry over.
            if (this.armedTick != tick) {
                this.armedClicks = 0;
            }
            this.armedTick = tick;
            this.armedClicks++;
            this.armedPiece = piece;
            return;
        }
        decreaseBuffer(setting("reward", 0.25));
    }

    private boolean judgeable() {
        final MovementContext c = this.data.getContext();
        return isEnabled() && this.tickEndKnown && this.data.supportsTickEnd() && this.data.isModernClient()
                && !this.data.recentlyTeleported() && !this.data.isInVehicle() && !c.creative
                && this.data.getUuid().getMostSignificantBits() != 0L;
    }

    /** Lowers the buffer in proportion to the time since the last decay. */
    private void decay() {
        final long now = Clock.millis();
        // The first call only records the time, and a clock going backwards decays nothing. Ten
        // seconds at 0.02 per second removes 0.2.
        if (this.lastDecayAt != 0L && now > this.lastDecayAt) {
            decreaseBuffer((now - this.lastDecayAt) / 1000.0 * setting("decayPerSecond", 0.02));
        }
        this.lastDecayAt = now;
    }

    private static String piece(final int slot) {
        switch (slot) {
            case 5:
                return Lang.t("elmo", "helmet");
            case 6:
                return Lang.t("pettorale", "chestplate");
            case 7:
                return Lang.t("gambali", "leggings");
            // Only slot 8 reaches here after the range test in onWindowClick.
            default:
                return Lang.t("stivali", "boots");
        }
    }

}
