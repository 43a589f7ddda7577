package dev.prisma.ac.check.combat;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;

/**
 * Judges how far the view missed the target's hitbox on each hit, and how often hits land just outside it.
 * See {@link AttackInfo#getHitboxMiss()}.
 */
public final class HitboxCheck extends Check {

    /**
     * Counters for one sample window, cleared whenever a window closes.
     */
    private int sampled;
    private int nearMisses;

    public HitboxCheck(PlayerData data) {
        super(data, "Combat", "hitbox");
    }

    @Override
    public void onAttackContext(AttackInfo info) {
        if (info.getHitboxMiss() >= 0) judge(info.getHitboxMiss(), info.getHitboxMissVanilla());
    }

    public void judge(double miss, double exact) {
        if (!isEnabled() || miss < 0 || data.recentlyTeleported() || data.isInVehicle()) return;

        // A: a hit with the view clearly outside the hitbox
        if (miss > setting("maxMiss", 0.08)) {
            // larger misses weigh more, up to 3
            double weight = 1 + Math.min(2, miss * 5);
            increaseBuffer(weight, setting("maxBuffer", 4), Lang.t("A: sguardo fuori dalla hitbox di ", "A: aim outside the hitbox by ") + MathUtil.round(miss, 3) + Lang.t(" blocchi", " blocks"));
        } else {
            decreaseBuffer(setting("reward", 0.25));
        }

        // B: the share of hits just outside the exact hitbox over a sample window
        sampled++;
        // Uses the vanilla-exact miss with its own threshold, separate from A.
        if (exact > setting("nearMissDistance", 0.03)) nearMisses++;

        int window = (int) setting("sampleHits", 20);
        // Windows do not overlap. A window of 1 or less judges every hit alone. Example: 6 near
        // misses out of 20 gives 0.3, which is enough at the default ratio.
        if (sampled >= window) {
            double ratio = (double) nearMisses / sampled;
            if (ratio >= setting("nearMissRatio", 0.3)) {
                increaseBuffer(2, setting("maxBuffer", 4),
                    "B: " + Math.round(ratio * 100) + Lang.t("% dei colpi appena fuori dalla hitbox", "% of hits just outside the hitbox"));
            }
            sampled = 0;
            nearMisses = 0;
        }
    }
}
