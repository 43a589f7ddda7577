// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Something in a world: id, UUID, type, position, velocity, riders and the vehicle it sits on. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Called with the entity and its old location after each teleport; the stand-in server sets it. */
    public static volatile BiConsumer<Entity, Location> teleportHook;

    private final int id = nextEntityId();
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean removed;
    private boolean onGround;
    private float fallDistance;
    private int fireTicks;
    private int ticksLived;
    private String customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean invisible;
    private boolean silent;
    private boolean persistent = true;
    private org.bukkit.persistence.PersistentDataContainer data;

    /** An entity of type at loc (its world), with a random UUID; the caller adds it to the world. */
    public Entity(EntityType type, Location loc) { this(type, loc, UUID.randomUUID()); }
    /** Same, with a given UUID. */
    public Entity(EntityType type, Location loc, UUID uuid) {
        this.type = type;
        this.location = loc.clone();
        this.uuid = uuid;
        this.onGround = true;
    }

    /** The next free entity id (also behind UnsafeValues#nextEntityId). */
    public static int nextEntityId() { return NEXT_ID.getAndIncrement(); }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public String getName() { return customName != null ? customName : type.getName(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    /** Copies the location into into and returns it. */
    public Location getLocation(Location into) {
        if (into == null) return null;
        into.setWorld(location.getWorld());
        into.setX(location.getX());
        into.setY(location.getY());
        into.setZ(location.getZ());
        into.setYaw(location.getYaw());
        into.setPitch(location.getPitch());
        return into;
    }
    public double getX() { return location.getX(); }
    public double getY() { return location.getY(); }
    public double getZ() { return location.getZ(); }

    /** Moves the entity (not through events); the stand-in server uses it for client moves. */
    public void setLocation(Location loc) { location = loc.clone(); }
    public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }

    /** Moves the entity there, leaving its vehicle; false if it carries passengers or is removed. */
    public boolean teleport(Location to) {
        if (removed || !passengers.isEmpty()) return false;
        leaveVehicle();
        Location from = location;
        location = to.clone();
        if (location.getWorld() == null) location.setWorld(from.getWorld());
        if (location.getWorld() != from.getWorld()) {
            from.getWorld().removeEntity(this);
            location.getWorld().addEntity(this);
        }
        fallDistance = 0;
        BiConsumer<Entity, Location> hook = teleportHook;
        if (hook != null) hook.accept(this, from);
        return true;
    }

    public Vector getVelocity() { return velocity.clone(); }
    /**
     * No finiteness check is made here. CraftBukkit rejects a NaN or infinite velocity with an
     * exception.
     */
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

    /** Width and height from the type. */
    public double getWidth() { return type.getWidth(); }
    public double getHeight() { return type.getHeight(); }
    /** The box around the feet position, getWidth() wide and getHeight() tall. */
    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(getX() - w, getY(), getZ() - w, getX() + w, getY() + getHeight(), getZ() + w);
    }

    /** Valid entities of the same world whose boxes overlap this box grown by x, y, z. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox area = getBoundingBox().expand(x, y, z);
        List<Entity> out = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            if (e != this && e.isValid() && e.getBoundingBox().overlaps(area)) out.add(e);
        }
        return out;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    /** Seats the passenger (leaving its old vehicle); the first passenger is the one in front. */
    public boolean addPassenger(Entity passenger) {
        // Riding itself gives false here, where CraftBukkit throws IllegalArgumentException.
        if (passenger == this || passengers.contains(passenger)) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        passenger.vehicle = null;
        return true;
    }
    public boolean eject() {
        boolean had = !passengers.isEmpty();
        for (Entity p : getPassengers()) removePassenger(p);
        return had;
    }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }
    public boolean leaveVehicle() { return vehicle != null && vehicle.removePassenger(this); }

    /** Removes the entity from its world. */
    public void remove() {
        removed = true;
        eject();
        leaveVehicle();
        getWorld().removeEntity(this);
    }
    public boolean isValid() { return !removed && !isDead(); }
    public boolean isDead() { return removed; }

    public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getTicksLived() { return ticksLived; }
    /** The block at the feet is water (or waterlogged). */
    public boolean isInWater() {
        // Only the block at the feet counts here. A real server sets this flag from the entity's
        // box touching water.
        org.bukkit.block.data.BlockData d = location.getBlock().getBlockData();
        return d.getMaterial() == org.bukkit.Material.WATER || d.getMaterial() == org.bukkit.Material.BUBBLE_COLUMN
                || d instanceof org.bukkit.block.data.Waterlogged w && w.isWaterlogged();
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    /**
     * Only DYING or STANDING come back here. On a real server the pose follows what the entity is
     * doing, such as sneaking or swimming.
     */
    public Pose getPose() { return isDead() ? Pose.DYING : Pose.STANDING; }

    public org.bukkit.persistence.PersistentDataContainer getPersistentDataContainer() {
        if (data == null) data = new org.bukkit.persistence.PersistentDataContainer();
        return data;
    }

    /** One server tick: ages the entity and burns down fire; the stand-in server calls it. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    @Override public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ", " + type + " at " + location + "}"; }
}
