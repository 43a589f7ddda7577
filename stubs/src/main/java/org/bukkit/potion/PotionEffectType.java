// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.potion;

import java.util.Locale;

/** The effect kinds Prisma reads; constants compared by identity. */
public final class PotionEffectType {
    /**
     * Only these eight types exist in this stub, while Bukkit defines every vanilla effect.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("DOLPHINS_GRACE");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType WEAVING = new PotionEffectType("WEAVING");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    /** By key or name ("jump_boost", "minecraft:jump_boost"); null if unknown. */
    public static PotionEffectType getByName(String name) {
        String n = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "");
        for (PotionEffectType t : new PotionEffectType[] {SPEED, SLOWNESS, JUMP_BOOST, LEVITATION, SLOW_FALLING,
                DOLPHINS_GRACE, BLINDNESS, WEAVING}) if (t.name.equals(n)) return t;
        return null;
    }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
