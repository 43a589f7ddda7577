/*
 * Flags rapid target switching by comparing each attack with the previous one. On every attack it
 * takes the horizontal direction (yaw) and distance from the player's eye to the target's
 * displayed center. When two attacks on different entities fall within switchTicks ticks and both
 * have known geometry, it checks the turn between them. That turn is the angular gap between the
 * two centers minus the apparent half-width of each target. Gaps of at least switchAngle raise a
 * score, and the check fails once the score passes maxBuffer. MOVE, TICK_END and PACKET_TICK
 * signals keep a per-tick eye snapshot. A PACKET_TICK with value 0 drops the last attack as a
 * reference.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

public final class SwitchAuraCheck extends Check {

    /**
     * semidiagonale di riserva quando le dimensioni del bersaglio non sono note
     */
    private static final double HALF_DIAGONAL = 0.43;

    /**
     * ultimo colpo registrato
     */
    private int lastId = Integer.MIN_VALUE;
    /**
     * These starting values never reach a comparison, because lastKnown stays false until an
     * attack with known geometry has been stored.
     */
    private long lastTick = Long.MIN_VALUE;
    private double lastYaw;
    private double lastDistance;
    private double lastHalf = HALF_DIAGONAL;
    private boolean lastKnown;

    /**
     * Rises by one per wide switch, drops by switchDecay on any other attack without going below
     * zero, and is zeroed when the check fails.
     */
    private double score;

    /**
     * Set by the first MOVE of a tick and cleared at tick end, so later moves in the same tick
     * don't shift the eye used for attacks.
     */
    private boolean moveSeen;
    private double eyeX, eyeZ;

    public SwitchAuraCheck(PlayerData data) {
        super(data, "Combat", "switchaura");
    }

    @Override
    public void onPacketSignal(PacketSignal s) {
        switch (s.getType()) {
            case ATTACK -> onAttack(s.getValue());
            case MOVE -> {
                if (!moveSeen) {
                    moveSeen = true;
                    eyeX = data.getLastX();
                    eyeZ = data.getLastZ();
                }
            }
            case TICK_END -> moveSeen = false;
            case PACKET_TICK -> {
                moveSeen = false;
                /* con valore 0 l'ultimo colpo non vale più come riferimento */
                if (s.getValue() == 0) {
                    lastKnown = false;
                }
            }
            default -> {
            }
        }
    }

    private void onAttack(int id) {
        long tick = data.getClientTick();
        /* posizione dell'occhio: quella della prima move di questo tick se già
         * arrivata, altrimenti l'ultima posizione nota */
        double ex = moveSeen ? eyeX : data.getLastX();
        double ez = moveSeen ? eyeZ : data.getLastZ();

        ClientEntityView view = data.getEntityView();
        // The center is only asked for while the view is acking, and the box size only when a
        // center exists; both are needed for known geometry.
        double[] c = view.isAcking() ? view.displayCenter(id) : null;
        double[] dims = c == null ? null : view.boxDims(id);
        boolean known = c != null && dims != null && data.isTickViewSettled();
        // Half the diagonal of a square footprint: a width of 0.6 gives 0.6 × 1.414 / 2 ≈ 0.42.
        double half = dims == null ? HALF_DIAGONAL : dims[0] * Math.sqrt(2) / 2;
        double yaw = 0.0;
        double dist = 0.0;
        if (known) {
            double dx = c[0] - ex, dz = c[2] - ez;
            dist = Math.sqrt(dx * dx + dz * dz);
            // A target straight along +z gives 0°; a target at dx = -1, dz = 0 gives atan2(1, 0) =
            // 90°.
            yaw = Math.toDegrees(Math.atan2(-dx, dz));
        }

        if (judgeable() && known && lastKnown && id != lastId && tick != lastTick
                && tick - lastTick <= (long) setting("switchTicks", 2.0)) {
            double minDist = setting("minDistance", 1.50);
            if (dist >= minDist && lastDistance >= minDist) {
                /* separazione angolare tra i centri meno la semiampiezza apparente
                 * dei due bersagli */
                double halfPart = Math.toDegrees(Math.atan2(half, dist));
                // A half-width of 0.42 at distance 3 spans about 8°, so with two such targets and
                // a 90° separation the gap is about 74, which passes the default 60.
                double lastHalfPart = Math.toDegrees(Math.atan2(lastHalf, lastDistance));
                double sep = Math.abs(MathUtil.wrapDegrees((float) (yaw - lastYaw)));
                double gap = sep - halfPart - lastHalfPart;
                if (gap >= setting("switchAngle", 60.0)) {
                    score++;
                    data.debug("&7switchaura " + Math.round(gap) + Lang.t(" gradi, punteggio ", " degrees, score ")
                            + MathUtil.round(score, 2));
                    if (score > setting("maxBuffer", 2.0)) {
                        score = 0.0;
                        fail(Lang.t("cambio bersaglio di ", "target switch of ") + Math.round(gap)
                                + Lang.t(" gradi in ", " degrees in ") + (tick - lastTick) + " tick");
                    }
                } else {
                    score = Math.max(0.0, score - setting("switchDecay", 0.1));
                }
            }
        } else {
            // Also reached on the first attack, on a repeat of the same target, in the same tick,
            // or after too many ticks.
            score = Math.max(0.0, score - setting("switchDecay", 0.1));
        }

        // Every attack becomes the new reference, even one with unknown geometry, which then
        // blocks the comparison for the next attack.
        lastId = id;
        lastTick = tick;
        lastKnown = known;
        lastYaw = yaw;
        lastDistance = dist;
        lastHalf = half;
    }

    private boolean judgeable() {
        return isEnabled()
                && data.hasTickClock()
                && data.getUuid().getMostSignificantBits() != 0L
                && !data.recentlyTeleported()
                && !data.isInVehicle();
    }
}
