package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;

/**
 * Aim / Invalid – flags a pitch beyond the vertical limit.
 */
public final class AimInvalidCheck extends Check {

    private static final float PITCH_LIMIT = 90f;

    public AimInvalidCheck(PlayerData data) {
        super(data, "Aim", "invalid");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        if (!isEnabled()) return;

        // Yaw is unbounded; pitch cannot legitimately exceed a straight up or down look.
        final float pitch = update.getTo().getY();
        // The comparison is strict, so exactly ±90 passes. Each packet beyond the limit fails at
        // once, with no buffer.
        if (Math.abs(pitch) > PITCH_LIMIT) {
            fail("pitch=" + MathUtil.round(pitch, 3));
        }
    }
}
