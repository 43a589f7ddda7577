package dev.prisma.ac.platform;

/**
 * Live view of one player.
 */
public interface PlayerHandle {

    boolean isOnline();

    boolean isDead();

    /** Whether the player holds the bypass permission. */
    boolean hasBypass();

    /**
     * One query covers both game modes, so callers cannot tell creative from spectator through it.
     */
    boolean isCreativeOrSpectator();

    /**
     * This is the current flight state. canFly() reports only whether flight is allowed.
     */
    boolean isFlying();

    boolean isGliding();

    boolean isInsideVehicle();

    /** Whether the player is allowed to fly; {@link #isFlying} reports the current state. */
    boolean canFly();

    int ping();

    double[] location();

    float width();

    float height();

    boolean teleport(double x, double y, double z, float yaw, float pitch);

    /** Whether the position sits inside the world border. */
    boolean insideBorder(double x, double z);

    void setVelocity(double x, double y, double z);

    void leaveVehicle();

    void closeInventory();

    float fallDistance();

    /**
     * Pairs with fallDistance(), which reads the value this sets.
     */
    void setFallDistance(float distance);

    /** Whether a Totem of Undying sits in the offhand. */
    boolean offhandTotem();

    /**
     * Stashes the offhand totem and returns the slot for a later {@link #restoreTotem}.
     */
    int stashOffhandTotem();

    /** Consumes the stashed totem. */
    void consumeTotem(int slot);

    /** Puts the stashed totem back. */
    void restoreTotem(int slot);

    /** Number of occupied crafting-grid slots of the open inventory. */
    int craftingGridItems();

    /** Name of the item the player is currently using. */
    String itemInUse();
}
