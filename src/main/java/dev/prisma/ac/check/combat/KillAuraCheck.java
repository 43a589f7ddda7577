package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

/**
 * Kill-aura packet patterns within a single client tick:
 * (a) attack with no arm swing before the tick ends;
 * (b) attack sent after the movement packet;
 * (c) two distinct targets in the same tick.
 */
public final class KillAuraCheck extends Check {

    private boolean tickEndKnown;
    /**
     * MIN_VALUE means no attack yet in this tick.
     */
    private int attackedThisTick = Integer.MIN_VALUE;
    private boolean awaitingSwing;
    private boolean movedThisTick;
    private boolean oddThisTick;

    public KillAuraCheck(PlayerData data) {
        super(data, "Combat", "killaura");
    }

    @Override
    public void onPacketSignal(PacketSignal signal) {
        switch (signal.getType()) {
            case ATTACK -> onAttackPacket(signal.getValue());
            case SWING -> awaitingSwing = false;
            case MOVE -> movedThisTick = true;
            // Both tick-closing signals end the tick. Nothing is judged until the first one sets
            // tickEndKnown, so a partial first tick is never scored.
            case TICK_END, PACKET_TICK -> {
                if (awaitingSwing && judgeable()) {
                    // Attack still waiting for its swing when the tick closes.
                    increaseBuffer(1,
                            setting("maxBufferNoSwing", 3.0),
                            Lang.t("colpo senza swing del braccio",
                                   "hit without an arm swing"));
                } else if (attackedThisTick != Integer.MIN_VALUE
                        && !oddThisTick && judgeable()) {
                    // Regular attack tick: small reward.
                    decreaseBuffer(setting("reward", 0.05));
                }
                tickEndKnown = true;
                attackedThisTick = Integer.MIN_VALUE;
                awaitingSwing = false;
                movedThisTick = false;
                oddThisTick = false;
            }
            default -> {
            }
        }
    }

    private void onAttackPacket(int entityId) {
        if (judgeable()) {
            // Needs TICK_END support; without it the MOVE signal gives no fixed place in the tick.
            if (movedThisTick && data.supportsTickEnd()
                    && !data.getAutoCrystalCheck().isCrystal(entityId)) {
                // Attack after the movement packet; crystals are exempt.
                oddThisTick = true;
                increaseBuffer(1,
                        setting("maxBuffer", 2.0),
                        Lang.t("colpo dopo il movimento (aura post)",
                               "hit after the movement (post aura)"));
            }
            // Hitting the same entity twice is not flagged. The first target is also exempt when
            // it is a crystal.
            if (attackedThisTick != Integer.MIN_VALUE
                    && attackedThisTick != entityId
                    && data.isTickCertain()
                    && !data.getAutoCrystalCheck().isCrystal(attackedThisTick)) {
                // Two distinct targets in the same tick.
                oddThisTick = true;
                increaseBuffer(1,
                        setting("maxBuffer", 2.0),
                        Lang.t("due bersagli nello stesso tick",
                               "two targets in the same tick"));
            }
        }
        // Updated even when not judged, so a third target is compared with the second.
        attackedThisTick = entityId;
        awaitingSwing = true;
    }

    private boolean judgeable() {
        return isEnabled() && tickEndKnown && !data.recentlyTeleported()
                && !data.isInVehicle();
    }
}
