// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.entity.Leashable;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, potion effects, attributes, equipment and the living poses. */
public class LivingEntity extends Entity implements Attributable, Leashable, ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private EntityEquipment equipment;
    private double health;
    private boolean dead;
    private boolean gliding, swimming;
    private int riptideTicks;
    private ItemStack itemInUse;
    private Entity leashHolder;
    private boolean ai = true, collidable = true, removeWhenFarAway = true, canPickupItems;
    /** Set by the server: told of each damage taken, to send the new health. */
    public static volatile java.util.function.Consumer<LivingEntity> damageHook;

    /** A living entity of type at loc, at full health. */
    public LivingEntity(EntityType type, Location loc) { this(type, loc, java.util.UUID.randomUUID()); }
    /** Same, with a given UUID. */
    public LivingEntity(EntityType type, Location loc, java.util.UUID uuid) {
        super(type, loc, uuid);
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    /** Every living entity has every attribute, at the attribute's default unless a kind sets its own base. */
    @Override public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, baseValue(a)));
    }
    /** The base value this kind starts with. */
    protected double baseValue(Attribute attribute) { return attribute.getDefaultValue(); }

    public double getHealth() { return health; }
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + health + ")");
        this.health = health;
        if (health == 0) dead = true;
    }
    @Override public boolean isDead() { return dead || super.isDead(); }
    /** Brings a dead entity back at full health (respawn). */
    public void revive() {
        dead = false;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        effects.clear();
    }
    /** Takes amount from health (no armour or effects here); the server sends the new health. */
    public void damage(double amount) {
        if (isDead()) return;
        // Health only drops by amount. Unlike Bukkit, no EntityDamageEvent fires, and armour,
        // resistance, absorption and no-damage ticks are not applied.
        setHealth(Math.max(0, health - amount));
        java.util.function.Consumer<LivingEntity> hook = damageHook;
        if (hook != null) hook.accept(this);
    }
    /**
     * The damage source is ignored in this stub.
     */
    public void damage(double amount, DamageSource source) { damage(amount); }

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean addPotionEffect(PotionEffect effect) {
        // Replaces any effect of the same type outright and always reports success; vanilla merges
        // it with an existing effect, keeping the stronger or longer one.
        effects.put(effect.getType(), effect);
        return true;
    }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    /** Equipment of a mob; Player overrides it with its inventory. */
    public EntityEquipment getEquipment() {
        if (equipment == null) equipment = new EntityEquipment(null);
        return equipment;
    }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isRiptiding() { return riptideTicks > 0; }
    /** A riptide launch: the spin lasts the ticks given. */
    public void setRiptiding(int ticks) { riptideTicks = ticks; }
    /** On a ladder, vine or scaffolding. */
    public boolean isClimbing() {
        String n = getLocation().getBlock().getType().name();
        return n.equals("LADDER") || n.endsWith("VINES") || n.endsWith("VINES_PLANT") || n.equals("VINE") || n.equals("SCAFFOLDING");
    }
    /** The item being used (eaten, drawn, blocked with), null if none. */
    public ItemStack getItemInUse() { return itemInUse; }
    public void setItemInUse(ItemStack item) { itemInUse = item; }
    public boolean isHandRaised() { return itemInUse != null; }

    @Override public boolean isLeashed() { return leashHolder != null && leashHolder.isValid(); }
    public Entity getLeashHolder() {
        if (!isLeashed()) throw new IllegalStateException("Entity not leashed");
        return leashHolder;
    }
    public boolean setLeashHolder(Entity holder) {
        leashHolder = holder;
        return true;
    }

    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    public boolean getCanPickupItems() { return canPickupItems; }
    public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }

    /** Type size times the scale attribute. */
    @Override public double getWidth() { return super.getWidth() * getAttribute(Attribute.SCALE).getValue(); }
    @Override public double getHeight() { return super.getHeight() * getAttribute(Attribute.SCALE).getValue(); }
    /**
     * Always 0.85 of the height, which is vanilla's fallback. Mobs that have their own eye height
     * in vanilla are not special-cased here.
     */
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    @Override public Pose getPose() {
        if (isDead()) return Pose.DYING;
        if (gliding) return Pose.FALL_FLYING;
        if (isRiptiding()) return Pose.SPIN_ATTACK;
        if (swimming) return Pose.SWIMMING;
        return Pose.STANDING;
    }

    /** Also counts potion effects and a riptide spin down, dropping the effects that ran out. */
    @Override public void tick() {
        super.tick();
        if (riptideTicks > 0) riptideTicks--;
        for (Iterator<Map.Entry<PotionEffectType, PotionEffect>> it = effects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PotionEffectType, PotionEffect> e = it.next();
            PotionEffect p = e.getValue();
            if (p.getDuration() == -1) continue; // infinite
            if (p.getDuration() <= 1) it.remove();
            else e.setValue(new PotionEffect(p.getType(), p.getDuration() - 1, p.getAmplifier()));
        }
    }
}
