// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.attribute;

/** An entity attribute with its vanilla default and bounds; constants so Registry.ATTRIBUTE finds them by field name. */
public final class Attribute {
    /**
     * Unlike Bukkit's Attribute, which implements Keyed, this stub has no key. Registry.ATTRIBUTE
     * finds a constant by its lowercased field name, so each field name must match the game key.
     */
    public static final Attribute MAX_HEALTH = new Attribute("MAX_HEALTH", 20, 1, 1024);
    public static final Attribute MOVEMENT_SPEED = new Attribute("MOVEMENT_SPEED", 0.7, 0, 1024);
    public static final Attribute SNEAKING_SPEED = new Attribute("SNEAKING_SPEED", 0.3, 0, 1);
    public static final Attribute JUMP_STRENGTH = new Attribute("JUMP_STRENGTH", 0.42, 0, 32);
    public static final Attribute GRAVITY = new Attribute("GRAVITY", 0.08, -1, 1);
    public static final Attribute STEP_HEIGHT = new Attribute("STEP_HEIGHT", 0.6, 0, 10);
    public static final Attribute SCALE = new Attribute("SCALE", 1, 0.0625, 16);
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("BLOCK_INTERACTION_RANGE", 4.5, 0, 64);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("ENTITY_INTERACTION_RANGE", 3, 0, 64);
    public static final Attribute WATER_MOVEMENT_EFFICIENCY = new Attribute("WATER_MOVEMENT_EFFICIENCY", 0, 0, 1);
    public static final Attribute MOVEMENT_EFFICIENCY = new Attribute("MOVEMENT_EFFICIENCY", 0, 0, 1);
    public static final Attribute ATTACK_SPEED = new Attribute("ATTACK_SPEED", 4, 0, 1024);
    public static final Attribute ATTACK_DAMAGE = new Attribute("ATTACK_DAMAGE", 2, 0, 2048);
    public static final Attribute ATTACK_KNOCKBACK = new Attribute("ATTACK_KNOCKBACK", 0, 0, 5);
    public static final Attribute WAYPOINT_TRANSMIT_RANGE = new Attribute("WAYPOINT_TRANSMIT_RANGE", 0, 0, 6.0E7);
    public static final Attribute WAYPOINT_RECEIVE_RANGE = new Attribute("WAYPOINT_RECEIVE_RANGE", 0, 0, 6.0E7);

    private final String name;
    private final double defaultValue, min, max;

    private Attribute(String name, double defaultValue, double min, double max) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double getDefaultValue() { return defaultValue; }
    /** The value clamped to this attribute's range. */
    public double clamp(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
    @Override public String toString() { return name; }
}
