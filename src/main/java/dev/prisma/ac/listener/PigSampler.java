package dev.prisma.ac.listener;

import dev.prisma.ac.physics.HorsePhysics;
import dev.prisma.ac.physics.PigPhysics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Steerable;

/**
 * Reads one tick's worth of a Bukkit pig for
 * {@link dev.prisma.ac.physics.PigPhysics}: the base horse conditions
 * from {@link HorseSampler} with the per-boost steering speeds swapped
 * in, plus the boost-phantom bookkeeping.
 *
 * <p>The boost phantom: while a pig is seen boosting, the length of
 * that boost is remembered and nothing is granted.  Once it is seen
 * not boosting, the length of the last remembered boost is reported,
 * so the flying check can allow for a boost the samples did not
 * catch.</p>
 */
public final class PigSampler {

    private PigSampler() {}

    public static boolean isPig(Entity vehicle) {
        return vehicle instanceof Steerable
                && PigPhysics.isPig(vehicle.getType().name());
    }

    /**
     * Samples the pig {@code vehicle} as a list of walking riders: each
     * base mount from {@link HorseSampler} steered at each speed the
     * pig's boost state allows.  Empty when the vehicle is not a pig,
     * has no base mounts or has no movement attribute.
     */
    public static List<HorsePhysics.Mount> read(Entity vehicle) {
        // Room for six mounts up front; more speeds or base mounts simply grow the list.
        List<HorsePhysics.Mount> out = new ArrayList<>(6);
        if (!isPig(vehicle)) return out;
        List<HorsePhysics.Mount> base = HorseSampler.read(vehicle);
        double speed = movementSpeed(vehicle);
        // A NaN speed means no movement attribute. Returning empty keeps NaN out of the steering
        // speeds.
        if (base.isEmpty() || Double.isNaN(speed)) return out;

        Steerable pig = (Steerable) vehicle;
        // Speeds form the outer loop and base mounts the inner one, so the result is grouped by
        // speed in base order. For example, 2 speeds and 3 base mounts give 6 mounts.
        for (float s : PigPhysics.speeds(speed, pig.getCurrentBoostTicks(),
                pig.getBoostTicks())) {
            for (HorsePhysics.Mount m : base) out.add(m.steered(s));
        }
        return out;
    }

    /**
     * The vehicle's current movement-speed attribute, or NaN when it
     * has none.
     */
    public static double movementSpeed(Entity vehicle) {
        if (!(vehicle instanceof Attributable)) return Double.NaN;
        AttributeInstance instance = ((Attributable) vehicle)
                .getAttribute(Attribute.MOVEMENT_SPEED);
        return instance == null ? Double.NaN : instance.getValue();
    }

    /**
     * Observes the pig's boost state right now.
     *
     * <p>Boosting now remembers the boost length and grants nothing.
     * Not boosting now grants the length of the last remembered boost,
     * or nothing when none was seen.</p>
     *
     * @return the boost phantom to add to the flying check's grant, in
     *         boost ticks; 0 when the vehicle is not a pig.
     */
    public static int phantomTotal(Entity vehicle) {
        if (!isPig(vehicle)) return 0;
        return lastBoost((Steerable) vehicle);
    }

    /**
     * The phantom bookkeeping for one boost observation.
     *
     * @param animal a {@link Steerable} (the caller checked).
     */
    static int lastBoost(Steerable animal) {
        // A positive boost length is taken as boosting now.
        int total = animal.getBoostTicks();
        if (total > 0) {
            // Overwrites any earlier length, so only the newest boost per animal is kept.
            LAST.put(animal.getUniqueId(), total);
            return 0;
        }
        // The entry is not removed once reported. Every later non-boosting observation grants the
        // same length again until a new boost replaces it or it is evicted.
        Integer last = LAST.get(animal.getUniqueId());
        return last == null ? 0 : last;
    }

    /** How many animals' last boosts are kept; the least recently used go first. */
    private static final int REMEMBERED = 4096;

    /**
     * Shared by pigs and striders, keyed by entity UUID. Access order (the true flag) makes both
     * get and put refresh an entry. removeEldestEntry drops the least recently touched one once
     * size passes 4096. The synchronized wrapper matters because even get reorders an
     * access-ordered LinkedHashMap.
     */
    private static final Map<UUID, Integer> LAST =
            Collections.synchronizedMap(
                    new LinkedHashMap<UUID, Integer>(64, 0.75f, true) {
                        @Override
                        protected boolean removeEldestEntry(
                                Map.Entry<UUID, Integer> eldest) {
                            return size() > REMEMBERED;
                        }
                    });
}
