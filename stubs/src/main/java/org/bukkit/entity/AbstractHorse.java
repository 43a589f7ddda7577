// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

/** Horses, donkeys, mules and llamas: tameable, with an inventory whose slot 0 is the saddle. */
public class AbstractHorse extends Animals implements Tameable, InventoryHolder {
    private final AbstractHorseInventory inventory = new AbstractHorseInventory(this, 2);
    private AnimalTamer owner;
    private boolean tamed;

    /** A new horse-like mount of the given type at loc. */
    public AbstractHorse(EntityType type, Location loc) { super(type, loc); }

    /** Vanilla means of the random horse stats. */
    @Override protected double baseValue(Attribute attribute) {
        // Every mount of any type gets exactly these values. Vanilla rolls each horse's speed and
        // jump strength when it spawns, so stats never vary here.
        if (attribute == Attribute.MOVEMENT_SPEED) return 0.225;
        if (attribute == Attribute.JUMP_STRENGTH) return 0.7;
        if (attribute == Attribute.STEP_HEIGHT) return 1.0;
        return super.baseValue(attribute);
    }

    @Override public AbstractHorseInventory getInventory() { return inventory; }

    @Override public boolean isTamed() { return tamed; }
    @Override public void setTamed(boolean tamed) { this.tamed = tamed; }
    @Override public AnimalTamer getOwner() { return owner; }
    @Override public void setOwner(AnimalTamer owner) {
        this.owner = owner;
        tamed = owner != null;
    }
}
