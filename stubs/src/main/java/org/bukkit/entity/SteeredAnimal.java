// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/** An animal a rider steers with a saddle and a boost item on a stick (pig, strider). */
abstract class SteeredAnimal extends Animals implements Steerable {
    SteeredAnimal(EntityType type, org.bukkit.Location loc) { super(type, loc); }

    private boolean saddled;
    private int boostTicks, currentBoostTicks;

    @Override public boolean hasSaddle() { return saddled; }
    @Override public void setSaddle(boolean saddled) { this.saddled = saddled; }
    @Override public int getBoostTicks() { return boostTicks; }
    @Override public void setBoostTicks(int ticks) { boostTicks = ticks; currentBoostTicks = 0; }
    @Override public int getCurrentBoostTicks() { return currentBoostTicks; }
    @Override public void setCurrentBoostTicks(int ticks) { currentBoostTicks = ticks; }

    /** A running boost advances one tick and ends at its length. */
    @Override public void tick() {
        super.tick();
        if (boostTicks > 0 && ++currentBoostTicks > boostTicks) { boostTicks = 0; currentBoostTicks = 0; }
    }
}
