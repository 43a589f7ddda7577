// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.attribute;

public interface Attributable {
    /** The instance, or null if this holder lacks the attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
