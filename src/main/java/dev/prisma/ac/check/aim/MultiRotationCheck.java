/*
 * Counts rotation updates between tick-end signals, and at each tick end adds to the buffer when
 * two or more arrived or decays it otherwise. onRotation only accumulates; endTick snapshots and
 * resets the count. A tick is judged only for modern, non-Bedrock clients with tick-end support,
 * and only if it was not spoiled by a teleport, vehicle or spectator mode.
 */
package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

/**
 * Più rotazioni distinte nello stesso tick di gioco: un client moderno con fine tick ne manda
 * al più una.
 */
public final class MultiRotationCheck extends Check {

    /** rotazioni ricevute nel tick corrente. */
    private int rotationsThisTick;
    /** false se nel tick c'è stato un teletrasporto o un veicolo. */
    private boolean tickClean = true;

    // solo diagnostica
    private float firstYaw;
    private float firstPitch;
    private float lastYaw;
    private float lastPitch;

    public MultiRotationCheck(PlayerData data) {
        super(data, "Aim", "multirotation");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // Only the first rotation of the tick sets the start values, while the last ones are
        // overwritten each time; both are used only in the flag message.
        if (rotationsThisTick == 0) {
            firstYaw = update.getTo().getX();
            firstPitch = update.getTo().getY();
        }
        lastYaw = update.getTo().getX();
        lastPitch = update.getTo().getY();
        rotationsThisTick++;
        // A teleport or vehicle at any rotation spoils the whole tick, even if it has ended by
        // tick end.
        if (data.recentlyTeleported() || data.isInVehicle()) tickClean = false;
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        if (signal.getType() == PacketSignal.Type.TICK_END) endTick();
    }

    private void endTick() {
        // Snapshot and reset happen before any gate, so a disabled check or unsupported client
        // never carries counts into the next tick.
        int rotations = rotationsThisTick;
        boolean clean = tickClean;
        rotationsThisTick = 0;
        tickClean = true;
        if (!isEnabled() || !data.supportsTickEnd() || !data.isModernClient() || data.isBedrockClient()) return;
        if (clean && !data.recentlyTeleported() && !data.isInVehicle()
                && !data.isSpectator()
                && Clock.millis() - data.getContext().lastVehicleAt >= 1500L) {
            // Three rotations add the same 1.0 as two.
            if (rotations >= 2) {
                increaseBuffer(1.0, setting("maxBuffer", 2.0),
                        rotations + Lang.t(" rotazioni diverse nello stesso tick (", " different rotations in the same tick (")
                                + MathUtil.round(firstYaw, 2) + "/" + MathUtil.round(firstPitch, 2)
                                + " -> " + MathUtil.round(lastYaw, 2) + "/" + MathUtil.round(lastPitch, 2) + ")");
            } else {
                // A clean tick with zero or one rotation lowers the buffer by the decay setting,
                // 0.001 by default.
                decreaseBuffer(setting("decay", 0.001));
            }
        }
    }
}
