// Stand-in for the Paper API (see README): only what Prisma calls.
package io.papermc.paper.datacomponent.item;

/** The attack_range component: the item's reach and the margin added to targets' hitboxes. */
public record AttackRange(float maxReach, float hitboxMargin) {
}
