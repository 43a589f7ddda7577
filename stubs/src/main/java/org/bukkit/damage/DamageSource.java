// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.damage;

/** What dealt a damage. */
public final class DamageSource {
    private final DamageType type;

    private DamageSource(DamageType type) { this.type = type; }

    public static Builder builder(DamageType type) { return new Builder(type); }

    public DamageType getDamageType() { return type; }

    public static final class Builder {
        private final DamageType type;

        private Builder(DamageType type) { this.type = type; }

        public DamageSource build() { return new DamageSource(type); }
    }
}
