/*
 * Flags a large yaw jump followed at once by a nearly still rotation, and also an attack that
 * lands right after such a jump. Each rotation's absolute yaw delta and a scaffold-reset flag are
 * stored for the next call. A jump only counts if its own rotation was not a scaffold reset.
 */
package dev.prisma.ac.check.aim;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.math.MathUtil;

public final class AimSnapCheck extends Check {

    private float previousDeltaYaw;
    private float previousDeltaPitch;
    private boolean previousReset;

    public AimSnapCheck(PlayerData data) {
        super(data, "Aim", "snap");
    }

    @Override
    public void onRotation(RotationUpdate update) {
        // rotazione di reset da scaffold: il salto che segue non è uno snap
        boolean reset = setting("scaffoldGate", 1) >= 0.5
            && ScaffoldReset.matches(update, data.getSensitivity().getQuantum(),
                setting("scaffoldMinTurn", 3), setting("scaffoldMinPitch", 44));
        // anche da disabilitato si tiene traccia dell'ultimo delta
        if (!isEnabled()) {
            previousDeltaYaw = Math.abs(update.getDeltaYaw());
            previousDeltaPitch = Math.abs(update.getDeltaPitch());
            previousReset = reset;
            return;
        }

        float deltaYaw = Math.abs(update.getDeltaYaw());
        float deltaPitch = Math.abs(update.getDeltaPitch());

        // Out of scope the deltas are still stored, so the next rotation is compared against this
        // one and not against an older jump.
        if (isOutOfScope(1000) || data.viewTurnedByServer() || data.isInVehicle()) {
            previousDeltaYaw = deltaYaw;
            previousDeltaPitch = deltaPitch;
            previousReset = reset;
            return;
        }

        double snapThreshold = setting("snapThreshold", 30.0);
        double freezeThreshold = setting("freezeThreshold", 0.35);
        // grande salto di yaw seguito da una rotazione quasi ferma
        boolean bigJump = previousDeltaYaw > snapThreshold && !previousReset;
        // Example with defaults: a previous yaw delta of 45 followed by 0.2 yaw and 0.1 pitch
        // raises the buffer by 1, while a following 5 degree turn instead lowers it by 0.5.
        boolean frozen = deltaYaw < freezeThreshold && deltaPitch < freezeThreshold;

        if (bigJump && frozen) {
            increaseBuffer(1, setting("maxBuffer", 3),
                "jump=" + MathUtil.round(previousDeltaYaw, 2) + " then=" + MathUtil.round(deltaYaw, 3));
        } else if (previousDeltaYaw > snapThreshold && !previousReset) {
            decreaseBuffer(0.5);
        }

        previousDeltaYaw = deltaYaw;
        previousDeltaPitch = deltaPitch;
        previousReset = reset;
    }

    @Override
    public void onAttack() {
        if (!isEnabled()) return;
        // attacco subito dopo un grande salto di yaw
        if (previousDeltaYaw > setting("snapThreshold", 30.0) && !previousReset) {
            // previousDeltaYaw holds the latest rotation's delta, so the attack only counts if
            // that same rotation was the jump. It adds half the weight of a jump followed by a
            // freeze.
            increaseBuffer(0.5, setting("maxBuffer", 3), "attack-on-snap");
        }
    }

}
