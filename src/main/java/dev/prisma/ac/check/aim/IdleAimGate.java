package dev.prisma.ac.check.aim;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;

/**
 * Il gating condiviso dal ramo IdleAim: fuori dal combattimento e senza veicoli, teletrasporti,
 * rotazioni del server, camera cinematica, spettatore, planata, riptide o morte.
 */
public final class IdleAimGate {

    private IdleAimGate() {}

    /** Questa finestra va giudicata? */
    public static boolean judged(PlayerData data, long combatWindowMs) {
        if (data.isInCombat(combatWindowMs) || data.isBedrockClient()) return false;
        MovementContext ctx = data.getContext();
        // A vehicle also blocks judging for one second after it was last seen.
        if (data.isInVehicle() || MovementContext.recent(ctx.lastVehicleAt, 1000L)) return false;
        if (data.recentlyTeleported()) return false;
        if (data.viewTurnedByServer()) return false;
        if (data.getCinematic().isCinematic()) return false;
        // Spectator mode keeps blocking for two seconds after it ends.
        if (data.isSpectator() || data.wasSpectatorRecently(2000L)) return false;
        if (data.isGliding() || ctx.riptiding) return false;
        return !ctx.dead;
    }
}
