package dev.prisma.ac.listener;

import dev.prisma.ac.physics.HorsePhysics;
import dev.prisma.ac.physics.StriderPhysics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Steerable;

/**
 * Reads one tick's worth of a Bukkit strider for
 * {@link dev.prisma.ac.physics.StriderPhysics}.
 *
 * <p>A strider is Steerable, so {@link HorseSampler} already reads its
 * base mobility conditions.  The speed spread built on top of that is
 * strider-specific:</p>
 * <ul>
 *   <li>its base speed is the attribute read with the
 *       {@code minecraft:suffocating} modifier left out;</li>
 *   <li>its speed range is the warm/cold pair, since its temperature
 *       is not read here.</li>
 * </ul>
 * <p>The reported phantom is the same boost phantom as a pig's.</p>
 */
public final class StriderSampler {

    private StriderSampler() {}

    public static boolean isStrider(Entity vehicle) {
        return vehicle instanceof Steerable
                && StriderPhysics.isStrider(vehicle.getType().name());
    }

    /**
     * Samples the strider.  Empty when the vehicle is not a strider,
     * is itself riding another entity, or its base mounts or speeds
     * cannot be read.
     */
    public static List<HorsePhysics.Mount> read(Entity vehicle) {
        // A strider riding another entity yields no samples at all.
        if (!isStrider(vehicle) || vehicle.getVehicle() != null)
            return new ArrayList<>(0);
        List<HorsePhysics.Mount> base = HorseSampler.read(vehicle);
        double[] speed = speeds(vehicle);
        // speeds is null for an unhandled modifier operation; then nothing is sampled rather than
        // a partial guess.
        if (base.isEmpty() || speed == null) return new ArrayList<>(0);
        Steerable strider = (Steerable) vehicle;

        // speed[0] is the warm speed and speed[1] the cold one, in the order speeds returns them.
        return StriderPhysics.mounts(base, speed[0], speed[1],
                strider.getCurrentBoostTicks(),
                strider.getBoostTicks());
    }

    /**
     * The warm and cold movement speeds for the strider's current
     * non-suffocating modifier stack, or {@code null} when the vehicle
     * is not a free-standing strider, has no movement attribute, or a
     * modifier uses an operation not handled here.
     */
    public static double[] speeds(Entity vehicle) {
        if (!isStrider(vehicle) || vehicle.getVehicle() != null
                || !(vehicle instanceof Attributable)) return null;
        AttributeInstance instance = ((Attributable) vehicle)
                .getAttribute(Attribute.MOVEMENT_SPEED);
        if (instance == null) return null;
        Collection<AttributeModifier> modifiers = instance.getModifiers();
        // One extra slot for the cold malus appended below.
        List<Double> amounts = new ArrayList<>(modifiers.size() + 1);
        List<Integer> operations = new ArrayList<>(modifiers.size() + 1);
        for (AttributeModifier modifier : modifiers) {
            // The suffocating modifier is left out of both the warm and the cold stack.
            if (isSuffocating(modifier)) continue;
            int operation;
            // Codes 0, 1 and 2 are the operation numbers StriderPhysics.attribute takes. Any other
            // operation makes the whole result null, never a stack missing one modifier.
            switch (modifier.getOperation()) {
                case ADD_NUMBER: operation = 0; break;
                case ADD_SCALAR: operation = 1; break;
                case MULTIPLY_SCALAR_1: operation = 2; break;
                default: return null;
            }
            amounts.add(modifier.getAmount());
            operations.add(operation);
        }
        // Recomputed from the base value rather than getValue, so the skipped suffocating modifier
        // has no effect.
        double warm = StriderPhysics.attribute(instance.getBaseValue(),
                doubles(amounts), ints(operations));
        // The cold stack is the warm stack with an ADD_SCALAR -0.34
        // speed malus appended.
        amounts.add(-0.3400000035762787);
        operations.add(1);
        double cold = StriderPhysics.attribute(instance.getBaseValue(),
                doubles(amounts), ints(operations));
        return new double[]{warm, cold};
    }

    /**
     * The boost phantom for the strider; 0 when the vehicle is not a
     * strider.
     */
    public static int phantomTotal(Entity vehicle) {
        // Uses the pig's bookkeeping and its UUID-keyed map, so a strider's phantom follows the
        // same rules.
        return isStrider(vehicle)
                ? PigSampler.lastBoost((Steerable) vehicle) : 0;
    }

    /**
     * Matched on the minecraft:suffocating key. If reading the key throws a RuntimeException or
     * LinkageError, the modifier counts as not suffocating and stays in the stack.
     */
    private static boolean isSuffocating(AttributeModifier modifier) {
        try {
            return modifier.getKey() != null
                    && "minecraft".equals(modifier.getKey().getNamespace())
                    && "suffocating".equals(modifier.getKey().getKey());
        }
        catch (RuntimeException | LinkageError missing) {
            return false;
        }
    }

    /**
     * Unboxes in order; only primitives were added, so no element is null.
     */
    private static double[] doubles(List<Double> values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }

    private static int[] ints(List<Integer> values) {
        int[] out = new int[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
