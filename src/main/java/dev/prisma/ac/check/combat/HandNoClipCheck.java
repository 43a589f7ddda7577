package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

/**
 * Hand Clipping - Detects attacking and interacting through solid blocks.
 */
public final class HandNoClipCheck extends Check {

    public HandNoClipCheck(PlayerData data) { super(data, "Combat", "handnoclip"); }

    /** Whether through-wall interactions should be cancelled. */
    public boolean cancelsThroughWalls() { return isEnabled() && setting("cancel", 1) >= 0.5; }

    /**
     * A - Attack through a solid block: flags attacks without line of sight to the target.
     *
     * @param info     The attack context with visibility, distance, and blocker type.
     */
    @Override
    public void onAttackContext(AttackInfo info) {
        // A disabled check neither flags nor rewards.
        if (!isEnabled()) return;

        // Post-teleport / vehicle / unknown visibility exemption
        if (data.recentlyTeleported() || data.isInVehicle() || !info.isVisibilityKnown()) return;

        // Skip point-blank attacks
        if (info.getDistance() < setting("minDistance", 0.5)) return;

        // With the default maxBuffer of 1, a single hit through a block fills the buffer.
        if (!info.hasLineOfSight()) {
            increaseBuffer(1.0, setting("maxBuffer", 1),
                    Lang.t("A: colpo attraverso ", "A: hit through ") + info.getBlocker().toLowerCase() + Lang.t(" a ", " at ") + MathUtil.round(info.getDistance(), 2) + Lang.t(" blocchi", " blocks"));
        } else {
            // Legitimate hit - steady reward so buffer can recover
            decreaseBuffer(setting("reward", 0.1));
        }
    }

    /**
     * B - Block interaction through a solid block: flags when the interaction was blocked.
     */
    public void onBlockInteract(boolean blocked, String target, String blocker, double distance) {
        if (!isEnabled()) return;
        // Unlike A, there is no visibility or minimum-distance exemption here.
        if (data.recentlyTeleported() || data.isInVehicle()) return;

        if (blocked) {
            increaseBuffer(1.0, setting("maxBuffer", 1),
                    "B: " + target.toLowerCase() + Lang.t(" usato attraverso ", " used through ") + blocker.toLowerCase() + Lang.t(" a ", " at ") + MathUtil.round(distance, 2) + Lang.t(" blocchi", " blocks"));
        } else {
            // With the default reward of 0.1, ten clean interactions offset one flagged one.
            decreaseBuffer(setting("reward", 0.1));
        }
    }
}
