// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.function.Predicate;

/** A named group of values; the block tags here are decided from the material's name. */
public interface Tag<T> {
    Tag<Material> LEAVES = blocks("leaves", n -> n.endsWith("_LEAVES"));
    Tag<Material> SLABS = blocks("slabs", n -> n.endsWith("_SLAB"));
    Tag<Material> STAIRS = blocks("stairs", n -> n.endsWith("_STAIRS"));
    Tag<Material> WALLS = blocks("walls", n -> n.endsWith("_WALL"));
    Tag<Material> BEDS = blocks("beds", n -> n.endsWith("_BED"));
    Tag<Material> WOOL_CARPETS = blocks("wool_carpets", n -> n.endsWith("_CARPET") && !n.contains("MOSS"));
    Tag<Material> SHULKER_BOXES = blocks("shulker_boxes", n -> n.endsWith("SHULKER_BOX"));
    Tag<Material> FENCES = blocks("fences", n -> n.endsWith("_FENCE"));
    Tag<Material> FENCE_GATES = blocks("fence_gates", n -> n.endsWith("_FENCE_GATE"));
    /** Every block tag above, for lookups by key. */
    Tag<?>[] BLOCK_TAGS = {LEAVES, SLABS, STAIRS, WALLS, BEDS, WOOL_CARPETS, SHULKER_BOXES, FENCES, FENCE_GATES};

    boolean isTagged(T value);

    NamespacedKey getKey();

    private static Tag<Material> blocks(String key, Predicate<String> byName) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Tag<>() {
            // Membership here comes only from the material's name suffix, unlike Bukkit, where
            // block tags are loaded from the server's data and datapacks can change them.
            @Override public boolean isTagged(Material m) { return m != null && byName.test(m.name()); }
            @Override public NamespacedKey getKey() { return k; }
            @Override public String toString() { return "Tag{" + k + "}"; }
        };
    }
}
