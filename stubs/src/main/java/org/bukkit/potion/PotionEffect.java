// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.potion;

/** An effect with its amplifier (0 = level I) and remaining duration in ticks. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // Bukkit rejects a null type here and also keeps ambient and particle flags; this stub
        // stores any type and has no such flags.
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier;
    }
    @Override public int hashCode() { return type.hashCode() * 31 * 31 + duration * 31 + amplifier; }
    @Override public String toString() { return type + ":" + duration + "t-x" + (amplifier + 1); }
}
