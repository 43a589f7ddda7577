// Stand-in for the Paper API (see README): only what Prisma calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.AttackRange;
import io.papermc.paper.datacomponent.item.UseEffects;

/** The component kinds Prisma reads. */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<UseEffects> USE_EFFECTS = valued("use_effects");
    public static final DataComponentType.Valued<AttackRange> ATTACK_RANGE = valued("attack_range");

    private DataComponentTypes() {
    }

    private static <T> DataComponentType.Valued<T> valued(String key) {
        return new DataComponentType.Valued<>() {
            @Override public String toString() { return "minecraft:" + key; }
        };
    }
}
