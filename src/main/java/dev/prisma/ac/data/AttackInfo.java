/*
 * Holds the measurements taken for one attack. Distances, line of sight, ping, a visibility label
 * and a blocker are fixed at construction, while hitbox-miss values and the critical flag are
 * filled in later through setters.
 */
package dev.prisma.ac.data;

public final class AttackInfo {
    private final double distance;
    private final double rawDistance;
    private final boolean lineOfSight;
    private final int ping;
    private final String visibility;
    private final String blocker;

    /**
     * Derives the visibility label from line of sight, so this form never produces "UNKNOWN", and
     * leaves the blocker empty.
     */
    public AttackInfo(double distance, double rawDistance, boolean lineOfSight, int ping) {
        this(distance, rawDistance, lineOfSight, ping,
                lineOfSight ? "VISIBLE" : "BLOCKED", "");
    }

    public AttackInfo(double distance, double rawDistance, boolean lineOfSight, int ping,
                      String visibility, String blocker) {
        this.distance = distance;
        this.rawDistance = rawDistance;
        this.lineOfSight = lineOfSight;
        this.ping = ping;
        this.visibility = visibility;
        // A null blocker is stored as an empty string, so getBlocker never returns null.
        this.blocker = blocker == null ? "" : blocker;
    }

    public boolean isVisibilityKnown() {
        // Only the exact string "UNKNOWN" counts as unknown, so a null visibility reads as known.
        return !"UNKNOWN".equals(visibility);
    }

    public String getBlocker() {
        return blocker;
    }

    public double getRawDistance() {
        return rawDistance;
    }

    public double getDistance() {
        return distance;
    }

    public boolean hasLineOfSight() {
        return lineOfSight;
    }

    public int getPing() {
        return ping;
    }

    /**
     * Both misses stay at -1 until setHitboxMiss is called.
     */
    private double hitboxMiss = -1.0D;
    private double hitboxMissVanilla = -1.0D;
    /**
     * Stays null until setCritical is called, so readers must handle three states.
     */
    private Boolean critical;

    public double getHitboxMiss() {
        return hitboxMiss;
    }

    public double getHitboxMissVanilla() {
        return hitboxMissVanilla;
    }

    public void setHitboxMiss(double miss, double missVanilla) {
        this.hitboxMiss = miss;
        this.hitboxMissVanilla = missVanilla;
    }

    public Boolean getCritical() {
        return critical;
    }

    public void setCritical(Boolean critical) {
        this.critical = critical;
    }
}
