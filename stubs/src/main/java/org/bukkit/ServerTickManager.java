// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

/** The tick rate and its frozen / stepping / sprinting states, as /tick sets them. */
public class ServerTickManager {
    private volatile float tickRate = 20f;
    private volatile boolean frozen;
    private volatile int stepTicks;
    private volatile int sprintTicks;

    public float getTickRate() { return tickRate; }
    /**
     * Any rate is stored as given here, while Bukkit applies no tick rate below 1 or above 10000.
     */
    public void setTickRate(float rate) { tickRate = rate; }
    public boolean isFrozen() { return frozen; }
    public void setFrozen(boolean frozen) { this.frozen = frozen; }
    public boolean isStepping() { return stepTicks > 0; }
    public boolean stepGameIfFrozen(int ticks) {
        if (!frozen) return false;
        stepTicks = ticks;
        return true;
    }
    public boolean isSprinting() { return sprintTicks > 0; }
    public boolean requestGameToSprint(int ticks) { sprintTicks = ticks; return true; }

    /** Called by the server after each tick: steps and sprints count down. */
    public void ticked() {
        if (stepTicks > 0) stepTicks--;
        if (sprintTicks > 0) sprintTicks--;
    }
}
