// Stand-in for the Paper API (see README): only what Prisma calls.
package io.papermc.paper.datacomponent.item;

/** The use_effects component: how much using the item slows its holder (vanilla 0.2). */
public record UseEffects(float speedMultiplier) {
}
