// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

/**
 * Bukkit's Pose also has values such as CROAKING.
 */
public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING }
