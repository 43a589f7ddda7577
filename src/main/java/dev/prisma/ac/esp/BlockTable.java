package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A per-version lookup of block flags, built from the block registry of a client version.
 *
 * <p>Each global block state id gets a set of flags:
 * <ul>
 *   <li>{@link #OCCLUDING} - the block is a see-blocking cube.</li>
 *   <li>{@link #ORE}, {@link #CONTAINER}, {@link #RARE} - the block is in one of the supplied sets; together these
 *       form {@link #HIDE}.</li>
 *   <li>{@link #BASE} - an occluding block from {@link #DEFAULT_BASE}.</li>
 * </ul>
 * Flags are computed once per client version in a single pass over {@code WrappedBlockState.getByGlobalId}.
 */
public final class BlockTable {

    /**
     * Bit flags share one byte per state and can be ORed. BASE is only ever set together with
     * OCCLUDING.
     */
    public static final byte OCCLUDING = 1;
    public static final byte ORE = 1 << 1;
    public static final byte CONTAINER = 1 << 2;
    public static final byte RARE = 1 << 3;
    public static final byte BASE = 1 << 4;

    /** Flags of blocks that may be hidden: ores, containers and rare blocks. */
    public static final byte HIDE = (byte) (ORE | CONTAINER | RARE);

    /**
     * Indexed by global state id and sized to the highest id found, so an id beyond the end reads
     * as flags 0.
     */
    private final byte[] flags;
    private final int stone;
    private final int deepslate;
    private final int netherrack;
    private final int endStone;
    private final int[] fakes;
    /** Per block name -> OR of flags across all its states (namespace stripped). */
    private final Map<String, Byte> byName;

    private BlockTable(byte[] flags, int stone, int deepslate, int netherrack, int endStone, int[] fakes, Map<String, Byte> byName) {
        this.flags = flags;
        this.stone = stone;
        this.deepslate = deepslate;
        this.netherrack = netherrack;
        this.endStone = endStone;
        this.fakes = fakes;
        this.byName = byName;
    }

    /** Base terrain blocks; their occluding states get the {@link #BASE} flag. */
    public static final Set<String> DEFAULT_BASE = Set.of(
            "stone", "deepslate", "tuff", "andesite", "diorite", "granite", "calcite",
            "netherrack", "basalt", "blackstone", "end_stone");

    /**
     * Classify every block state of {@code version} using {@code occluding} (cube occlusion), plus the supplied sets.
     */
    public static BlockTable build(ClientVersion version, Predicate<String> occluding, Collection<String> ores, Collection<String> containers,
                                   Collection<String> rare, Collection<String> fakeNames) {
        // Supplied names are matched the way nameOf builds them: trimmed, lower-case and without
        // namespace, so "minecraft:Diamond_Ore" matches "diamond_ore".
        final Set<String> oreSet = normalize(ores);
        final Set<String> containerSet = normalize(containers);
        final Set<String> rareSet = normalize(rare);
        // The occlusion result is kept per block name, so the predicate runs once per block rather
        // than once per state.
        final Map<String, Boolean> occlusionCache = new HashMap<>();
        final Map<String, Byte> byName = new HashMap<>();
        int max = -1;
        // Scratch buffer that caps the scan. It is cut down to max + 1 entries afterwards.
        byte[] flags = new byte[70000];
        int misses = 0;
        for (int id = 0; id < flags.length; id++) {
            WrappedBlockState state;
            try {
                state = WrappedBlockState.getByGlobalId(version, id, false);
            } catch (Throwable ignored) {
                state = null;
            }
            // A lookup that throws, returns nothing or returns a state with another id counts as a
            // miss. If no state is ever found the scan covers all 70000 ids.
            if (state == null || state.getGlobalId() != id) {
                // Stop after a long run of unknown ids once at least one state was found.
                if (++misses > 2000 && max >= 0) {
                    break;
                }
                continue;
            }
            misses = 0;
            max = id;
            String name = nameOf(state);
            // If the predicate throws, the heuristic answer is used and cached for that name too.
            boolean occ = occlusionCache.computeIfAbsent(name, n -> {
                try {
                    return occluding.test(n);
                } catch (Throwable ignored) {
                    return Heuristics.occluding(n);
                }
            });
            byte f = 0;
            if (occ) f |= OCCLUDING;
            if (oreSet.contains(name)) f |= ORE;
            if (containerSet.contains(name)) f |= CONTAINER;
            if (rareSet.contains(name)) f |= RARE;
            // A base name only gets BASE when it also occludes.
            if (DEFAULT_BASE.contains(name) && occ) f |= BASE;
            flags[id] = f;
            // byName holds the OR of every state's flags. One occluding state is enough to make
            // the name read as occluding.
            byName.merge(name, f, (a, b) -> (byte) (a | b));
        }
        // If nothing was found, max stays -1 and the table is empty, so every lookup returns 0.
        byte[] exact = new byte[max + 1];
        System.arraycopy(flags, 0, exact, 0, max + 1);
        List<Integer> fakeIds = new ArrayList<>();
        for (String n : normalize(fakeNames)) {
            int id = defaultId(version, n);
            // Unknown names give -1 and are dropped. Id 0 is also excluded.
            if (id > 0) fakeIds.add(id);
        }
        int[] fakes = fakeIds.stream().mapToInt(Integer::intValue).toArray();
        return new BlockTable(exact, defaultId(version, "stone"), defaultId(version, "deepslate"), defaultId(version, "netherrack"),
                defaultId(version, "end_stone"), fakes, byName);
    }

    /**
     * Returns -1 when the name is unknown or any lookup fails.
     */
    private static int defaultId(ClientVersion version, String name) {
        try {
            StateType type = StateTypes.getByName(name);
            return type == null ? -1 : WrappedBlockState.getDefaultState(version, type).getGlobalId();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static String nameOf(WrappedBlockState state) {
        String n = String.valueOf(state.getType().getName()).toLowerCase(Locale.ROOT);
        int c = n.indexOf(':');
        return c >= 0 ? n.substring(c + 1) : n;
    }

    private static Set<String> normalize(Collection<String> names) {
        Set<String> out = new HashSet<>();
        if (names == null) return out;
        for (String n : names) {
            if (n == null) continue;
            String s = n.trim().toLowerCase(Locale.ROOT);
            int c = s.indexOf(':');
            if (c >= 0) s = s.substring(c + 1);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    public int size() {
        return flags.length;
    }

    public byte flags(int id) {
        return id >= 0 && id < flags.length ? flags[id] : 0;
    }

    public boolean covers(int id) {
        // Any flag except BASE counts. Because BASE always comes with OCCLUDING, this holds for
        // every non-zero entry.
        return (flags(id) & (OCCLUDING | ORE | CONTAINER | RARE)) != 0;
    }

    public boolean hideable(int id) {
        return (flags(id) & HIDE) != 0;
    }

    public byte flagsByName(String name) {
        // Only lower-cased here, not stripped of a namespace. Callers must pass the bare name, or
        // the lookup returns 0.
        Byte f = byName.get(name.toLowerCase(Locale.ROOT));
        return f == null ? 0 : f;
    }

    /** The filler block id for a given environment (1 nether, 2 end) and height. */
    public int defaultFiller(int env, int y) {
        // Nether and End use their own filler whatever y is. In the overworld, y below 0 gives
        // deepslate. Each falls through when its id is unknown, and stone itself may be -1.
        if (env == 1 && netherrack > 0) return netherrack;
        if (env == 2 && endStone > 0) return endStone;
        if (y < 0 && deepslate > 0) return deepslate;
        return stone;
    }

    public int[] fakes() {
        return fakes;
    }

    /**
     * Name-based cube-occlusion fallback, used when the supplied occlusion predicate fails. It treats a block as
     * occluding unless its name matches a known see-through/partial pattern.
     */
    public static final class Heuristics {

        private Heuristics() {
        }

        private static final String[] TRANSPARENT = {
                "air", "water", "lava", "glass", "pane", "leaves", "ice", "slab", "stairs", "fence", "wall", "door", "trapdoor",
                "bars", "chest", "spawner", "carpet", "snow", "farmland", "path", "barrier", "beacon", "hopper", "cauldron",
                "anvil", "bed", "bell", "lantern", "torch", "sign", "banner", "head", "skull", "pot", "sapling", "flower",
                "grass", "fern", "mushroom", "crop", "wheat", "carrots", "potatoes", "beetroots", "vine", "ladder", "rail",
                "plate", "button", "lever", "cobweb", "scaffolding", "honey_block", "slime", "piston_head", "candle", "chain",
                "rod", "conduit", "powder_snow", "amethyst_cluster", "bud", "dripstone", "roots", "azalea", "kelp", "seagrass",
                "coral", "sculk_sensor", "sculk_shrieker", "sculk_vein", "shulker_box", "vault", "trial_spawner",
                "end_portal_frame", "cake", "brewing_stand", "enchanting_table", "lectern", "grindstone", "stonecutter",
                "campfire", "composter", "daylight_detector", "repeater", "comparator", "redstone_wire", "tripwire", "flower_pot",
                "frame", "moss_carpet", "big_dripleaf", "small_dripleaf", "pickle", "turtle_egg", "sniffer_egg",
                "decorated_pot", "crafter", "heavy_core", "creaking_heart", "leaf_litter", "bush", "cactus", "bamboo",
                "sugar_cane", "chorus", "dragon_egg", "egg", "structure_void", "moving_piston", "fire", "portal",
                "end_gateway", "bubble_column", "tinted_glass", "mangrove_roots", "hanging", "pale_moss_carpet",
                "resin_clump", "firefly_bush", "dried_ghast", "copper_grate", "shelf", "lightning_rod", "golem"};

        private static final Set<String> SOLID = Set.of("grass_block", "mushroom_stem", "red_mushroom_block",
                "brown_mushroom_block", "snow_block", "packed_ice", "blue_ice", "chain_command_block", "wall_torch_unused");

        public static boolean occluding(String name) {
            // SOLID is checked first because the substring test below would misclassify these:
            // "grass" hits grass_block, "ice" hits packed_ice, and "chain" hits
            // chain_command_block.
            if (SOLID.contains(name)) return true;
            // Exact match only. As a substring, "light" would also hit names such as
            // light_blue_wool.
            if (name.equals("light")) return false;
            for (String t : TRANSPARENT) {
                // Any substring match makes a block see-through, so a new entry affects every name
                // that contains it.
                if (name.contains(t)) return false;
            }
            return true;
        }
    }
}
