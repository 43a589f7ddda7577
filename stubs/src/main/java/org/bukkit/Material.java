// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

import org.bukkit.block.data.BlockData;

/**
 * Block and item types: the ones Prisma names, the world's ground, and a few of each family the
 * tags and name checks look at. The properties are worked out from the name.
 */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DEEPSLATE, DIRT, GRASS_BLOCK, DIRT_PATH,
    FARMLAND, BEDROCK, OBSIDIAN, GLASS, BLACK_STAINED_GLASS, LIGHT_GRAY_STAINED_GLASS, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    LIME_STAINED_GLASS_PANE, PURPLE_STAINED_GLASS_PANE, IRON_BARS, OAK_PLANKS, OAK_LOG, OAK_LEAVES, OAK_SLAB, STONE_SLAB,
    OAK_STAIRS, STONE_STAIRS, COBBLESTONE_WALL, OAK_FENCE, OAK_FENCE_GATE, OAK_DOOR, IRON_DOOR, OAK_TRAPDOOR,
    IRON_TRAPDOOR, WHITE_WOOL, WHITE_CARPET, MOSS_CARPET, PALE_MOSS_CARPET, RED_BED, SHULKER_BOX, LIME_CONCRETE,
    RED_CONCRETE, BOOKSHELF, HAY_BLOCK, GLOWSTONE, MAGMA_BLOCK, SOUL_SAND, SOUL_SOIL, SLIME_BLOCK,
    HONEY_BLOCK, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE, SNOW, POWDER_SNOW, CACTUS,
    COBWEB, LADDER, VINE, SCAFFOLDING, KELP, KELP_PLANT, SEAGRASS, TALL_SEAGRASS,
    SEA_PICKLE, LILY_PAD, BAMBOO, SWEET_BERRY_BUSH, CAVE_VINES, CAVE_VINES_PLANT, TWISTING_VINES, WEEPING_VINES,
    BIG_DRIPLEAF, POINTED_DRIPSTONE, MANGROVE_ROOTS, CHORUS_PLANT, CHORUS_FLOWER, WITHER_ROSE, SCULK_VEIN, SCULK_SENSOR,
    CALIBRATED_SCULK_SENSOR, SCULK_SHRIEKER, WATER, LAVA, BUBBLE_COLUMN, FIRE, SOUL_FIRE, CAMPFIRE,
    SOUL_CAMPFIRE, NETHER_PORTAL, END_PORTAL, END_PORTAL_FRAME, END_GATEWAY, CHEST, TRAPPED_CHEST, ENDER_CHEST,
    BARREL, SPAWNER, VAULT, HOPPER, CAULDRON, LECTERN, BELL, ENCHANTING_TABLE,
    STONECUTTER, DAYLIGHT_DETECTOR, PISTON, STICKY_PISTON, PISTON_HEAD, MOVING_PISTON, TNT, BARRIER,
    LIGHT, STRUCTURE_VOID, BEACON, CONDUIT, RESPAWN_ANCHOR, LIGHTNING_ROD, TARGET, COMMAND_BLOCK,
    REPEATER, COMPARATOR, LEVER, TRIPWIRE, TRIPWIRE_HOOK, OAK_SIGN, PLAYER_HEAD, SKELETON_SKULL,
    BLUE_BANNER, GREEN_BANNER, COAL_ORE, IRON_ORE, GOLD_ORE, DIAMOND_ORE, EMERALD_ORE, LAPIS_ORE,
    REDSTONE_ORE, COPPER_ORE, DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, DEEPSLATE_LAPIS_ORE,
    DEEPSLATE_REDSTONE_ORE, DEEPSLATE_COPPER_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS, NETHERRACK, PAPER, BOOK,
    WRITABLE_BOOK, KNOWLEDGE_BOOK, CLOCK, COMPASS, ENDER_EYE, ENDER_PEARL, ARROW, BOW,
    CROSSBOW, TRIDENT, SHIELD, ELYTRA, LEATHER_BOOTS, IRON_AXE, WOODEN_AXE, NETHERITE_AXE,
    IRON_SWORD, DIAMOND_SWORD, MACE, FISHING_ROD, NAME_TAG, NETHER_STAR, SLIME_BALL, SPIDER_EYE,
    SPYGLASS, TOTEM_OF_UNDYING, EXPERIENCE_BOTTLE, SNOWBALL, EGG, FIREWORK_ROCKET, MINECART, TNT_MINECART,
    ARMOR_STAND, ITEM_FRAME, PAINTING, SADDLE, FEATHER, COAL, DIAMOND, EMERALD,
    REDSTONE, GOLD_INGOT, IRON_INGOT, NETHERITE_INGOT, BUCKET, WATER_BUCKET, LAVA_BUCKET, MILK_BUCKET,
    POWDER_SNOW_BUCKET, CARROT_ON_A_STICK, WARPED_FUNGUS_ON_A_STICK, END_CRYSTAL,
    FURNACE, BLAST_FURNACE, SMOKER, DISPENSER, DROPPER, TRIAL_SPAWNER, SUSPICIOUS_SAND, SUSPICIOUS_GRAVEL,
    SAND, GRAVEL, COBBLESTONE, STONE_BUTTON, IRON_PICKAXE, DIAMOND_PICKAXE, GRAY_DYE, LIME_DYE, LIGHT_BLUE_DYE, RED_DYE,
    YELLOW_DYE, OAK_BOAT, BREAD, APPLE, GOLDEN_APPLE, COOKED_BEEF;

    private static final Set<String> ITEM_ONLY = Set.of("PAPER", "BOOK", "CLOCK", "COMPASS", "ENDER_EYE", "ENDER_PEARL",
            "ARROW", "BOW", "CROSSBOW", "TRIDENT", "SHIELD", "ELYTRA", "MACE", "FISHING_ROD", "NAME_TAG", "NETHER_STAR",
            "SLIME_BALL", "SPIDER_EYE", "SPYGLASS", "TOTEM_OF_UNDYING", "EXPERIENCE_BOTTLE", "SNOWBALL", "EGG",
            "FIREWORK_ROCKET", "MINECART", "TNT_MINECART", "ARMOR_STAND", "ITEM_FRAME", "PAINTING", "SADDLE", "FEATHER",
            "COAL", "DIAMOND", "EMERALD", "REDSTONE", "BUCKET", "END_CRYSTAL", "OAK_BOAT", "BREAD", "APPLE", "GOLDEN_APPLE", "COOKED_BEEF");
    private static final Set<String> BLOCK_ONLY = Set.of("CAVE_AIR", "VOID_AIR", "WATER", "LAVA", "BUBBLE_COLUMN", "FIRE",
            "SOUL_FIRE", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "PISTON_HEAD", "MOVING_PISTON", "KELP_PLANT",
            "TALL_SEAGRASS", "CAVE_VINES_PLANT", "CAVE_VINES", "TRIPWIRE", "POWDER_SNOW", "SWEET_BERRY_BUSH", "FROSTED_ICE");
    private static final Set<String> NOT_SOLID = Set.of("WATER", "LAVA", "BUBBLE_COLUMN", "FIRE", "SOUL_FIRE",
            "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY", "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS", "VINE",
            "LADDER", "COBWEB", "SWEET_BERRY_BUSH", "CAVE_VINES", "CAVE_VINES_PLANT", "TWISTING_VINES", "WEEPING_VINES",
            "WITHER_ROSE", "SCULK_VEIN", "LEVER", "TRIPWIRE", "TRIPWIRE_HOOK", "LIGHT", "STRUCTURE_VOID", "POWDER_SNOW",
            "BLUE_BANNER", "GREEN_BANNER", "STONE_BUTTON", "SNOW", "REPEATER", "COMPARATOR", "MOVING_PISTON");
    /** Solid blocks that are not full opaque cubes. */
    private static final String[] SEE_THROUGH = {"GLASS", "LEAVES", "_SLAB", "_STAIRS", "_WALL", "FENCE", "DOOR",
            "IRON_BARS", "CARPET", "_BED", "SHULKER_BOX", "CHEST", "ICE", "SLIME_BLOCK", "HONEY_BLOCK", "CACTUS",
            "SCAFFOLDING", "SPAWNER", "VAULT", "HOPPER", "CAULDRON", "LECTERN", "BELL", "ENCHANTING_TABLE", "STONECUTTER",
            "DAYLIGHT_DETECTOR", "PISTON", "END_PORTAL_FRAME", "BARRIER", "BEACON", "CONDUIT", "LIGHTNING_ROD",
            "DIRT_PATH", "FARMLAND", "SIGN", "HEAD", "SKULL", "SEA_PICKLE", "LILY_PAD", "BAMBOO", "BIG_DRIPLEAF",
            "POINTED_DRIPSTONE", "MANGROVE_ROOTS", "CHORUS", "SCULK_SENSOR", "SCULK_SHRIEKER", "CAMPFIRE", "SOUL_SAND"};

    /**
     * No LEGACY_ constants exist in this enum, so this is always false, while Bukkit's Material
     * has legacy constants for which it is true.
     */
    public boolean isLegacy() { return name().startsWith("LEGACY_"); }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isBlock() { return !ITEM_ONLY.contains(name()) && !isToolLike(); }
    public boolean isItem() { return this == AIR || !isAir() && !BLOCK_ONLY.contains(name()); }
    public boolean isSolid() { return isBlock() && !isAir() && !NOT_SOLID.contains(name()); }
    public boolean isOccluding() {
        if (!isSolid()) return false;
        for (String part : SEE_THROUGH) if (name().contains(part)) return false;
        return true;
    }

    /** Durability of damageable items, 0 for the rest. */
    public short getMaxDurability() {
        String n = name();
        if (n.startsWith("WOODEN_")) return 59;
        // IRON_INGOT and NETHERITE_INGOT pass isToolLike, so they get 250 and 2031 here, while
        // Bukkit gives 0 for items that cannot be damaged.
        if (n.startsWith("IRON_") && isToolLike()) return 250;
        if (n.startsWith("DIAMOND_") && isToolLike()) return 1561;
        if (n.startsWith("NETHERITE_") && isToolLike()) return 2031;
        if (n.startsWith("LEATHER_")) return 65;
        switch (n) {
            case "TRIDENT": return 250;
            case "SHIELD": return 336;
            case "ELYTRA": return 432;
            case "BOW": return 384;
            case "CROSSBOW": return 465;
            case "MACE": return 500;
            case "FISHING_ROD": return 64;
            case "CARROT_ON_A_STICK": return 25;
            case "WARPED_FUNGUS_ON_A_STICK": return 100;
            default: return 0;
        }
    }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return BlockData.create(this);
    }

    /** By name, case-insensitive, with an optional minecraft: prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name fails here with NullPointerException, while Bukkit's matchMaterial rejects
        // it with IllegalArgumentException.
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private boolean isToolLike() {
        String n = name();
        return n.endsWith("_DYE") || n.endsWith("_INGOT") || n.endsWith("_AXE") || n.endsWith("_SWORD")
                || n.endsWith("_PICKAXE") || n.endsWith("_BOOTS") || n.endsWith("_BUCKET") || n.endsWith("_BOOK") || n.endsWith("_ON_A_STICK");
    }
}
