package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

/**
 * Walks on water.
 *
 * Flags a player who keeps claiming to be on the ground with water below and no block
 * supporting the feet for a streak of ticks. Vehicles, legitimate flight, gliding, riptide,
 * vertical effects, teleports and damage are excluded.
 */
public final class JesusCheck extends Check {

    private int streak;

    public JesusCheck(PlayerData data) {
        super(data, "Movement", "jesus");
    }

    @Override
    public void onMovement(MovementUpdate update) {
        if (!isEnabled()) return;

        // States that legitimately explain unusual movement over water.
        if (data.isInVehicle() || data.canFlyLegitimately() || data.isGliding()
                || data.getContext().riptiding || data.hasVerticalEffect()
                || data.recentlyTeleported() || data.recentlyDamaged()) {
            // Every excused tick breaks the streak and lowers the buffer by 0.5.
            streak = 0;
            decreaseBuffer(0.5);
            return;
        }

        // Water below with nothing solid under the feet, and the player claiming it as support.
        boolean standingOnWater = data.isClaimedGround()
                && !data.getContext().supportedByBlock
                && data.getContext().waterBelow;
        // Any tick that is not standing on water also breaks the streak.
        if (!standingOnWater) {
            streak = 0;
            decreaseBuffer(0.5);
            return;
        }
        // With the default of 5, the fifth consecutive tick flags. The streak then restarts, so
        // another flag needs five more ticks.
        if (++streak < (int) setting("minStreak", 5)) return;
        streak = 0;
        // Each flag adds 2.0, capped at 4.0 by default.
        increaseBuffer(2.0, setting("maxBuffer", 4.0),
                Lang.t("dice di essere appoggiato sull'acqua, v=", "claims to be standing on water, v=")
                        + MathUtil.round(update.getDeltaXZ(), 3));
    }
}
