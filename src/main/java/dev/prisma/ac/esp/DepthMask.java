package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import com.github.retrooper.packetevents.protocol.world.chunk.TileEntity;
import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;
import com.github.retrooper.packetevents.protocol.world.chunk.palette.DataPalette;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.protocol.world.states.type.StateType;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rebuilds whole chunk sections below a floor height as filler with scattered ore ids, and
 * collects the tile entities that sit inside the rebuilt sections.
 */
public final class DepthMask {

    /**
     * Sentinel for "no floor". apply returns an empty Result for it.
     */
    public static final int NONE = Integer.MIN_VALUE;

    private DepthMask() {}

    public static int floorFor(double y, int layerY, int below) {
        return floorFor(y, layerY, below, 0.0);
    }

    /**
     * Example: y=40.7, layerY=64, below=8, extra=0 gives 40-8=32, which stays 32. y=-3.2 gives
     * -4-8=-12, which floorDiv rounds down to -16. The result is never above layerY.
     */
    public static int floorFor(double y, int layerY, int below, double extra) {
        int floor = (int) Math.min(layerY, Math.floor(y - extra) - below);
        return Math.floorDiv(floor, 16) * 16;
    }

    public static final class Palette {
        final int[] stone, deep;
        Palette(int[] stone, int[] deep) { this.stone = stone; this.deep = deep; }
    }

    private static final Set<String> NOT_IN_ROCK = Set.of(
            "ancient_debris", "nether_gold_ore", "nether_quartz_ore", "gilded_blackstone");

    public static Palette palette(ClientVersion version, Collection<String> names) {
        List<Integer> stone = new ArrayList<>();
        List<Integer> deep = new ArrayList<>();
        for (String raw : names) {
            // Case and a "minecraft:" prefix are ignored, so "Minecraft:Diamond_Ore" and
            // "diamond_ore" match.
            String name = raw.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
            if (NOT_IN_ROCK.contains(name)) continue;
            StateType type = StateTypes.getByName(name);
            if (type == null) continue;
            int id = WrappedBlockState.getDefaultState(version, type).getGlobalId();
            // Only positive ids are kept, because apply treats a pick of zero or less as "no
            // fake".
            if (id <= 0) continue;
            (name.startsWith("deepslate_") ? deep : stone).add(id);
        }
        // If only one group has names, both heights share it. If both are empty, pick always
        // returns -1 and only filler is written.
        if (deep.isEmpty()) deep.addAll(stone);
        if (stone.isEmpty()) stone.addAll(deep);
        return new Palette(stone.stream().mapToInt(Integer::intValue).toArray(),
                deep.stream().mapToInt(Integer::intValue).toArray());
    }

    public static final class Result {
        public int maskedSections;
        public int maskedTop = NONE;
        public long maskedBits;

        public final List<TileEntity> removedTiles = new ArrayList<>();
    }

    public static Result apply(BaseChunk[] sections, int minY, int chunkX, int chunkZ, int floorY,
                               TileEntity[] tiles, BlockTable table,
                               ChunkObfuscator.Settings settings, Palette palette) {
        Result result = new Result();
        if (floorY == NONE) return result;

        int baseX = chunkX << 4, baseZ = chunkZ << 4;
        int topSection = -1;
        // topSection is the highest section lying wholly at or below floorY. With minY=-64 and
        // floorY=0, section 3 (-16..-1) is included and section 4 is not. It stays -1 when nothing
        // fits.
        for (int i = 0; i < sections.length; i++) {
            if (minY + i * 16 + 16 > floorY) break;
            topSection = i;
        }

        for (int i = 0; i <= topSection; i++) {
            int sectionY = minY + i * 16;
            BaseChunk old = sections[i];
            if (old == null || old.isEmpty()) continue;
            DataPalette biomes = old instanceof Chunk_v1_18 c ? c.getBiomeData() : null;
            // The rebuilt section reuses the old biome data, so sections without 1.18 biome data
            // are left untouched.
            if (biomes == null) continue;

            DataPalette blocks = DataPalette.createForChunk();
            for (int ly = 0; ly < 16; ly++) {
                int y = sectionY + ly;
                int filler = table.defaultFiller(settings.env, y);
                // the topmost masked layer stays plain filler
                boolean plain = i == topSection && ly == 15;
                // Heights below 0 draw from the deepslate list.
                int[] choices = palette == null ? null : (y < 0 ? palette.deep : palette.stone);
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        int id = filler;
                        if (!plain) {
                            int fake = choices == null
                                    ? ChunkObfuscator.fakeFor(baseX + x, y, baseZ + z, table, settings)
                                    : pick(baseX + x, y, baseZ + z, choices, settings);
                            if (fake > 0) id = fake;
                        }
                        blocks.set(x, ly, z, id);
                    }
                }
            }
            sections[i] = new Chunk_v1_18(4096, 0, blocks, biomes);
            result.maskedSections++;
            // Bit i marks section i for isMasked. Sections past 63 all land on bit 63.
            result.maskedBits |= 1L << Math.min(63, i);
            // This ends as the exclusive top of the highest rebuilt section.
            result.maskedTop = sectionY + 16;
        }

        if (result.maskedSections > 0 && tiles != null) {
            for (TileEntity tile : tiles) {
                if (tile == null) continue;
                // Tiles are listed only for sections that were actually rebuilt, not for skipped
                // null or empty ones.
                if (isMasked(result.maskedBits, minY, tile.getY())) {
                    result.removedTiles.add(tile);
                }
            }
        }
        return result;
    }

    public static boolean isMasked(long bits, int minY, int y) {
        // The arithmetic shift makes any y below minY a negative index, which is rejected.
        int index = (y - minY) >> 4;
        return bits != 0 && index >= 0 && index < 64 && (bits & (1L << index)) != 0;
    }

    /**
     * The result depends only on coordinates, salt and density, so a block gets the same fake on
     * every send. Returns -1 when choices is empty, when density <= 0, or when the draw misses.
     */
    static int pick(int x, int y, int z, int[] choices, ChunkObfuscator.Settings settings) {
        if (choices.length == 0 || settings.density <= 0) return -1;
        long h = settings.salt ^ 0x5DEECE66DL;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= z * 0x165667B19E3779F9L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // The top 53 bits become a uniform value in [0,1), so roughly a density fraction of blocks
        // get a fake.
        double u = (h >>> 11 & (1L << 53) - 1) / (double) (1L << 53);
        if (u >= settings.density) return -1;
        return choices[(int) (((h >>> 3) % choices.length + choices.length) % choices.length)];
    }
}
