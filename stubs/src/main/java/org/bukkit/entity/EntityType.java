// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Location;

/** Entity kinds with their vanilla width and height, and the stand-in class that represents them. */
public enum EntityType {
    PLAYER(0.6, 1.8, Player.class),
    ZOMBIE(0.6, 1.95, Zombie.class),
    /**
     * SKELETON and CREEPER map to the shared Monster class, COW to Animals, and ARROW, OAK_BOAT
     * and MINECART to plain Entity, where Bukkit gives each its own interface (Skeleton, Creeper,
     * Cow and so on). So of(Monster.class) yields SKELETON.
     */
    SKELETON(0.6, 1.99, Monster.class),
    CREEPER(0.6, 1.7, Monster.class),
    SLIME(0.52, 0.52, Slime.class),
    PHANTOM(0.9, 0.5, Phantom.class),
    GHAST(4, 4, Ghast.class),
    HAPPY_GHAST(4, 4, LivingEntity.class),
    ENDER_DRAGON(16, 8, EnderDragon.class),
    COW(0.9, 1.4, Animals.class),
    PIG(0.9, 0.9, Pig.class),
    STRIDER(0.9, 1.7, Strider.class),
    HORSE(1.3964844, 1.6, AbstractHorse.class),
    DONKEY(1.3964844, 1.5, AbstractHorse.class),
    MULE(1.3964844, 1.6, AbstractHorse.class),
    LLAMA(0.9, 1.87, Llama.class),
    VILLAGER(0.6, 1.95, Villager.class),
    ALLAY(0.35, 0.6, Allay.class),
    ARMOR_STAND(0.5, 1.975, ArmorStand.class),
    ITEM(0.25, 0.25, Item.class),
    EXPERIENCE_ORB(0.5, 0.5, ExperienceOrb.class),
    END_CRYSTAL(2, 2, EnderCrystal.class),
    FISHING_BOBBER(0.25, 0.25, FishHook.class),
    FIREWORK_ROCKET(0.25, 0.25, Firework.class),
    ITEM_DISPLAY(0, 0, Display.class),
    TEXT_DISPLAY(0, 0, Display.class),
    BLOCK_DISPLAY(0, 0, Display.class),
    ARROW(0.5, 0.5, Entity.class),
    OAK_BOAT(1.375, 0.5625, Entity.class),
    MINECART(0.98, 0.7, Entity.class);

    private final double width, height;
    private final Class<? extends Entity> entityClass;

    EntityType(double width, double height, Class<? extends Entity> entityClass) {
        this.width = width;
        this.height = height;
        this.entityClass = entityClass;
    }

    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public Class<? extends Entity> getEntityClass() { return entityClass; }
    /** The key path, e.g. "armor_stand". */
    public String getName() { return name().toLowerCase(Locale.ROOT); }

    /** The first type represented by cls (World#spawn by class uses it). */
    public static EntityType of(Class<? extends Entity> cls) {
        for (EntityType t : values()) if (t.entityClass == cls) return t;
        throw new IllegalArgumentException("No entity type for " + cls.getName());
    }

    /** A new entity of this type at loc, not yet added to its world; players are made with their own constructor. */
    public Entity create(Location loc) {
        if (this == PLAYER) throw new IllegalArgumentException("Players are created with new Player(...)");
        try {
            return entityClass.getConstructor(EntityType.class, Location.class).newInstance(this, loc);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + this, e);
        }
    }
}
