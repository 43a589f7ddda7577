/*
 * Reads a ridden vehicle's attributes, size and potion effects through the Bukkit API and packs
 * them into HorsePhysics.Mount states. Entities that are not both attributable and living give an
 * empty list. When the floats-while-ridden tag can't be read, two states are returned that differ
 * only in that flag; otherwise exactly one.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.physics.HorsePhysics;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Builds mount physics states from the vehicle's attributes and potion effects. */
public final class HorseSampler {

    /**
     * Shared across threads: once a tag lookup fails, every later call skips it and reports the
     * float behaviour as unknown.
     */
    private static volatile boolean tagApi = true;

    private HorseSampler() {
    }

    public static List<HorsePhysics.Mount> read(Entity vehicle) {
        // Capacity 2 matches the largest list read can return.
        List<HorsePhysics.Mount> out = new ArrayList<>(2);
        if (!(vehicle instanceof Attributable att) || !(vehicle instanceof LivingEntity living)) return out;
        // Each missing attribute falls back to a fixed default; a vehicle with no MOVEMENT_SPEED
        // attribute reads as 0.225.
        float speed = (float) value(att, Attribute.MOVEMENT_SPEED, 0.225);
        double jump = value(att, Attribute.JUMP_STRENGTH, 0.7);
        double gravity = value(att, Attribute.GRAVITY, 0.08);
        double step = value(att, Attribute.STEP_HEIGHT, 0.6);
        double water = value(att, Attribute.WATER_MOVEMENT_EFFICIENCY, 0.0);
        double movement = value(att, Attribute.MOVEMENT_EFFICIENCY, 0.0);
        float width = (float) vehicle.getWidth();
        float height = (float) vehicle.getHeight();
        // An amplifier of -1 means the effect is absent, since amplifier 0 is level I.
        int jumpBoost = amplifier(living, PotionEffectType.JUMP_BOOST);
        int levit = amplifier(living, PotionEffectType.LEVITATION);
        boolean slowFall = living.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        boolean dolphin = living.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE);
        boolean weaving = living.hasPotionEffect(PotionEffectType.WEAVING);
        Boolean floats = floats(vehicle.getType());
        // unknown floating behaviour: emit one state for each case
        boolean[] flags = floats == null ? new boolean[]{true, false} : new boolean[]{floats};
        for (boolean f : flags) {
            out.add(new HorsePhysics.Mount(speed, jump, gravity, step, width, height,
                    jumpBoost, levit, slowFall, dolphin, weaving, water, movement, f));
        }
        return out;
    }

    private static double value(Attributable att, Attribute attribute, double fallback) {
        AttributeInstance instance = att.getAttribute(attribute);
        return instance == null ? fallback : instance.getValue();
    }

    private static int amplifier(LivingEntity living, PotionEffectType type) {
        PotionEffect effect = living.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    /** Returns null when the can_float_while_ridden tag can't be read. */
    private static Boolean floats(EntityType type) {
        if (!tagApi) return null;
        try {
            Tag<EntityType> tag = Bukkit.getTag("entity_types", NamespacedKey.minecraft("can_float_while_ridden"),
                    EntityType.class);
            // A null tag means the float behaviour is unknown.
            return tag == null ? null : tag.isTagged(type);
        } catch (RuntimeException | LinkageError error) {
            // Any runtime or linkage failure turns tagApi off for the rest of the run, so the
            // lookup isn't retried on every call.
            tagApi = false;
            return null;
        }
    }
}
