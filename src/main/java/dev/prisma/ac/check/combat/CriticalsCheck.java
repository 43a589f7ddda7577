package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;

/**
 * Criticals.
 *
 * A) Critico senza un salto reale: salita e caduta troppo piccole.
 * B) Critico da fermo su un blocco dichiarando di essere in aria.
 * C) Posizioni mandate prima del colpo nello stesso tick.
 */
public final class CriticalsCheck extends Check {

    public CriticalsCheck(PlayerData data) {
        super(data, "Combat", "criticals");
    }

    private double bufferC;

    /** C: posizioni mandate dal client prima del colpo nello stesso tick. Ritorna true -> CANCELLA il pacchetto. */
    public boolean onAttackPacket(int targetId) {
        if (!isEnabled() || !data.isModernClient() || !data.supportsTickEnd()) return false;
        int positions = data.getPositionMovesThisTick();
        // Attacks with no earlier position in the tick slowly decay the buffer, by 0.05 each.
        if (positions <= 0) { bufferC = Math.max(0, bufferC - setting("rewardC", 0.05)); return false; }

        long now = dev.prisma.ac.util.Clock.millis();
        if (data.recentlyTeleported() || data.isInVehicle()
                || now - data.getContext().lastVehicleAt < 1500) return false;

        bufferC++;
        String why = "C: " + positions + (positions == 1 ? dev.prisma.ac.gui.Lang.t(" posizione mandata", " position sent") : dev.prisma.ac.gui.Lang.t(" posizioni mandate", " positions sent")) + dev.prisma.ac.gui.Lang.t(" prima del colpo nello stesso tick", " before the hit in the same tick");
        data.debug("&7criticals buffer C: " + dev.prisma.ac.math.MathUtil.round(bufferC, 2) + " " + why);
        // With maxBufferC 2 and no clean attacks in between, the third flagged attack fails.
        if (bufferC > setting("maxBufferC", 2.0)) {
            bufferC = 0;
            fail(why);
        }
        // The packet is cancelled on every flagged attack whenever cancel is at least 0.5, even
        // while the buffer is below the fail limit.
        return setting("cancel", 1.0) >= 0.5;
    }

    @Override
    public void onAttackContext(AttackInfo info) {
        // A null critical flag is treated as "no critical".
        if (!isEnabled() || info.getCritical() == null || !info.getCritical()) return;
        MovementContext ctx = data.getContext();
        if (data.recentlyTeleported() || data.isInVehicle() || data.isInLiquid()
                || ctx.onClimbable || ctx.inWeb || dev.prisma.ac.util.Clock.millis() - ctx.ceilingAt < 500) return;

        // B: critico da fermo su un blocco dichiarando di essere in aria
        if (data.getStandingNotClaimedTicks() >= 2) {
            increaseBuffer(1, setting("maxBuffer", 3.0),
                    dev.prisma.ac.gui.Lang.t("B: critico da fermo su un blocco dichiarando di essere in aria", "B: standing critical on a block while claiming to be in the air"));
            return;
        }
        // A: solo entro 3 s dallo stacco da terra
        if (data.getMillisSinceTakeoff() > 3000) return;
        double rise = data.getAirRise();
        double drop = data.getDropBelowTakeoff();
        // The jump is flagged only when both the rise and the drop below takeoff are small. Either
        // one large enough makes it a real jump.
        if (rise < setting("minRise", 0.2) && drop < setting("minDrop", 0.05)) {
            increaseBuffer(1, setting("maxBuffer", 3.0),
                    dev.prisma.ac.gui.Lang.t("A: critico con un salto di ", "A: critical with a jump of ") + dev.prisma.ac.math.MathUtil.round(rise, 3) + dev.prisma.ac.gui.Lang.t(" blocchi", " blocks"));
        } else {
            decreaseBuffer(setting("reward", 0.5));
        }
    }
}
